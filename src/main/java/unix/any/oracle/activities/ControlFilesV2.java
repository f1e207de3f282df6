/*
 * Reports each control file named by the instance's CONTROL_FILES parameter, with its permissions
 * and ownership. execute reuses or initialises the shared message, records the table name, and
 * stops early if the inherited stop check reports true. Otherwise three tasks run in a fixed
 * order: ReadOraLstFilesTask fills rows for the query, ColumnTokenizerTask splits VALUE on commas,
 * and UnixFilePermsTask reads paths from VALUE to fill the permission and ownership columns. Each
 * task gets its settings through context attributes that are removed after its call.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.ColumnTokenizerTask;
import com.ibm.jacx.tasks.InitMessageTask;
import com.ibm.jacx.tasks.UnixFilePermsTask;

import java.sql.Types;

public class ControlFilesV2 extends InstanceActivity {

    private static final String[] COMPATIBLE_RELEASES = new String[]{"8.0.4", "8.1", "9.2", "10", "11"};
    private static final String EMPTY = "";
    private static final String VALUE = "VALUE";
    /**
     * Separator for the CONTROL_FILES value, which can name several files in one string.
     */
    private static final String COMMA = ",";

    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_CTRL_FILES_V2");
    /**
     * Selects the single CONTROL_FILES parameter; UPPER makes the name match case-insensitive.
     */
    private static final String SQL_QUERY = "SELECT value FROM v$parameter WHERE UPPER(name) = 'CONTROL_FILES'"; //NON-NLS-1$

    static {
        TABLE.addColumn(new Column("SID", Types.VARCHAR, 64, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column(VALUE, Types.VARCHAR, 256, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("MOD_OWNER", Types.VARCHAR, 4, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("MOD_GROUP", Types.VARCHAR, 4, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("MOD_OTHER", Types.VARCHAR, 4, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("OWNER", Types.VARCHAR, 64, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("GROUP", Types.VARCHAR, 64, EMPTY)); //NON-NLS-1$
    }

    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorTable getTable() {
        return TABLE;
    }

    public String[] getCommands() {
        return new String[]{SQL_QUERY};
    }

    public void init(CollectorContext cc) {
    }

    public Message execute(CollectorContext cc) {
        Message msg = (Message)cc.getAttribute("CTXT_MESSAGE_DATA");
        if (msg == null) {
            msg = new Message(TABLE.getTableName());
            cc.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
            InitMessageTask.getInstance().process(msg, cc);
            cc.removeAttribute("CTXT_COLLECTOR_TABLE");
        }

        cc.setAttribute("CTXT_TABLE_NAME", TABLE.getTableName());
        if (isStopped(cc)) {
            return msg;
        }
        // Fills VALUE with the parameter string as read, which may hold several comma-separated
        // paths.
        ReadOraLstFilesTask.getInstance().process(msg, cc);

        // Rozdeleni hodnoty podle carek na jednotlive soubory.
        cc.setAttribute("CTXT_COLUMN_NAME", VALUE);
        cc.setAttribute("CTXT_DELIMITER", COMMA);
        // Must run before the permission lookup, which reads file names from this same VALUE
        // column. Without the split it would be handed one combined string rather than separate
        // paths.
        ColumnTokenizerTask.getInstance().process(msg, cc);
        // Both tokenizer settings are removed so later tasks sharing the context do not inherit
        // them.
        cc.removeAttribute("CTXT_COLUMN_NAME");
        cc.removeAttribute("CTXT_DELIMITER");

        // Ziskani vlastnika a skupiny.
        cc.setAttribute("CTXT_COLUMN_FILE_NAMES", VALUE);
        // Names the five columns to fill; VALUE is given separately as the source of the paths.
        cc.setAttribute("CTXT_LIST_ATTRIBUTES", new String[]{"MOD_OWNER", "MOD_GROUP", "MOD_OTHER", "OWNER", "GROUP"});
        UnixFilePermsTask.getInstance().process(msg, cc);
        cc.removeAttribute("CTXT_COLUMN_FILE_NAMES");
        cc.removeAttribute("CTXT_LIST_ATTRIBUTES");

        return msg;
    }
}
