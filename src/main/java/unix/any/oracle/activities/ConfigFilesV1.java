/*
 * Reports the files named by the instance's IFILE parameter, together with their permissions and
 * ownership. execute reuses or initialises the shared message, records the table name, and returns
 * early if the inherited stop check reports true. Otherwise ReadOraLstFilesTask fills rows for the
 * query from getCommands. UnixFilePermsTask then reads each path from the VALUE column and fills
 * the five permission and ownership columns. Each task's context attributes are set just before
 * its call and removed after it.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;
import com.ibm.jacx.tasks.UnixFilePermsTask;

import java.sql.Types;

public class ConfigFilesV1 extends InstanceActivity {

    private static final String[] COMPATIBLE_RELEASES = new String[]{"8.0.4", "8.1", "9.2", "10", "11"};
    private static final String EMPTY = "";
    private static final String VALUE = "VALUE";

    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_CONFIG_FILES_V1");
    /**
     * UPPER makes the match on the parameter name case-insensitive.
     */
    private static final String SQL_QUERY = "SELECT value FROM v$parameter WHERE UPPER(name) = 'IFILE'"; //NON-NLS-1$

    static {
        TABLE.addColumn(new Column("SID", Types.VARCHAR, 64, EMPTY)); //NON-NLS-1$
        // VALUE holds the file path and is the column the permission step reads, which is why its
        // name comes from a shared constant.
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
        // An early return skips both the read and the permission lookup.
        if (isStopped(cc)) {
            return msg;
        }

        ReadOraLstFilesTask.getInstance().process(msg, cc);

        // Ziskani vlastnika a skupiny.
        cc.setAttribute("CTXT_COLUMN_FILE_NAMES", VALUE);
        cc.setAttribute("CTXT_LIST_ATTRIBUTES", new String[]{"MOD_OWNER", "MOD_GROUP", "MOD_OTHER", "OWNER", "GROUP"});
        // Runs after ReadOraLstFilesTask because it needs rows whose VALUE column has already been
        // filled.
        UnixFilePermsTask.getInstance().process(msg, cc);
        cc.removeAttribute("CTXT_COLUMN_FILE_NAMES");
        cc.removeAttribute("CTXT_LIST_ATTRIBUTES");

        return msg;
    }
}
