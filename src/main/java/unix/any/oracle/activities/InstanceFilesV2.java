/*
 * Locates an instance's init and spfile parameter files on disk and reports their permissions and
 * ownership. No SQL is involved, so getCommands returns null. execute reuses or initialises the
 * shared message, then hands two name patterns and the target column to ReadOraFilesTask, which
 * adds the file rows. After that, UnixFilePermsTask reads the paths from FILE_NAME to fill the
 * mode, owner and group columns. Each task's settings travel through context attributes that are
 * set just before its call and removed after it.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ReadOraFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;
import com.ibm.jacx.tasks.UnixFilePermsTask;

import java.sql.Types;

public class InstanceFilesV2 implements Activity {

    private static final String[] COMPATIBLE_RELEASES = new String[]{"8.0.4", "8.1", "9.2", "10", "11"};
    private static final String EMPTY = "";
    private static final String FILE_NAME = "FILE_NAME";
    // Patterny init a spfile souboru se jmenem instance a bez nej.
    private static final String[][] SID_FILE_PATTERNS = new String[][]{
            {"init{0}.ora", "init.ora"}, //NON-NLS-1$, NON-NLS-2$
            {"spfile{0}.ora", "spfile.ora"} //NON-NLS-1$, NON-NLS-2$
    };

    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_SID_FILES_V2");

    static {
        TABLE.addColumn(new Column("SID", Types.VARCHAR, 64, EMPTY)); //NON-NLS-1$
        // FILE_TYPE sits between SID and FILE_NAME, so here FILE_NAME is the third column, unlike
        // in the other file tables.
        TABLE.addColumn(new Column("FILE_TYPE", Types.VARCHAR, 16, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column(FILE_NAME, Types.VARCHAR, 256, EMPTY)); //NON-NLS-1$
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
        return null;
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

        // Nalezne soubory init.ora a spfile.ora
        cc.setAttribute("CTXT_ORA_FILE_COLUMN)", FILE_NAME);
        // Two pattern rows, one for init and one for spfile, each pairing a name that contains the
        // {0} placeholder with a fixed name without it.
        cc.setAttribute("CTXT_ORA_FILE_PATTERNS", SID_FILE_PATTERNS);
        ReadOraFilesTask.getInstance().process(msg, cc);
        // Both file-search settings are removed so that the permission step and any later tasks
        // start without them.
        cc.removeAttribute("CTXT_ORA_FILE_COLUMN)");
        cc.removeAttribute("CTXT_ORA_FILE_PATTERNS");

        // Nalezne prava a vlastnika.
        cc.setAttribute("CTXT_COLUMN_FILE_NAMES", FILE_NAME);
        // Besides the five permission and ownership columns, this list also names FILE_NAME, the
        // same column the paths are read from.
        cc.setAttribute("CTXT_LIST_ATTRIBUTES", new String[]{"MOD_OWNER", "MOD_GROUP", "MOD_OTHER", "OWNER", "GROUP", "FILE_NAME"});
        UnixFilePermsTask.getInstance().process(msg, cc);
        cc.removeAttribute("CTXT_COLUMN_FILE_NAMES");
        cc.removeAttribute("CTXT_LIST_ATTRIBUTES");

        return msg;
    }
}
