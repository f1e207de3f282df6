/*
 * Reports data files of permanent tablespaces, with their permissions and ownership. execute
 * reuses or initialises the shared message, records the table name, and returns early if the
 * inherited stop check reports true. Otherwise ReadOraLstFilesTask fills rows for the query from
 * getCommands, and UnixFilePermsTask reads each path from FILE_NAME to fill the mode, owner and
 * group columns. The permission task's context attributes exist only for the duration of its call.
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

public class DataFilesV2 extends InstanceActivity {

    private static final String[] COMPATIBLE_RELEASES = new String[]{"8.0.4", "8.1", "9.2", "10", "11"};
    private static final String EMPTY = "";
    private static final String FILE_NAME = "FILE_NAME";

    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_DATA_FILES_V2");
    /**
     * Joins tablespaces to their data files, drops TEMPORARY tablespaces, and drops every
     * tablespace listed in dba_rollback_segs except SYSTEM. For example, a tablespace UNDO1
     * holding rollback segments is excluded, while SYSTEM is kept even though it appears in that
     * view. The query selects six columns, and the table receives only some of them.
     */
    private static final String SQL_QUERY = "SELECT a.TABLESPACE_NAME, a.status, a.contents, b. file_id, b.file_name, b.bytes\n" +
            "FROM dba_tablespaces a, dba_data_files b\n" +
            "WHERE a.TABLESPACE_NAME = b.TABLESPACE_NAME AND a.CONTENTS NOT IN ('TEMPORARY')\n" +
            "AND b.TABLESPACE_NAME NOT IN (SELECT DISTINCT tablespace_name FROM dba_rollback_segs\n" +
            "WHERE UPPER(tablespace_name) <> 'SYSTEM')"; //NON-NLS-1$

    static {
        TABLE.addColumn(new Column("SID", Types.VARCHAR, 64, EMPTY)); //NON-NLS-1$
        // FILE_NAME is the second column and the one the permission task reads paths from.
        TABLE.addColumn(new Column(FILE_NAME, Types.VARCHAR, 256, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("TABLESPACE_NAME", Types.VARCHAR, 64, EMPTY)); //NON-NLS-1$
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
        // When stopped, neither the read nor the permission lookup runs.
        if (isStopped(cc)) {
            return msg;
        }
        ReadOraLstFilesTask.getInstance().process(msg, cc);

        // Ziskani vlastnika a skupiny.
        cc.setAttribute("CTXT_COLUMN_FILE_NAMES", FILE_NAME);
        // Names the five columns to fill; FILE_NAME is given separately as the source of the
        // paths.
        cc.setAttribute("CTXT_LIST_ATTRIBUTES", new String[]{"MOD_OWNER", "MOD_GROUP", "MOD_OTHER", "OWNER", "GROUP"});
        // Runs after ReadOraLstFilesTask because it needs rows whose FILE_NAME is already filled.
        // Its settings are removed afterwards so later tasks sharing the context do not inherit
        // them.
        UnixFilePermsTask.getInstance().process(msg, cc);
        cc.removeAttribute("CTXT_COLUMN_FILE_NAMES");
        cc.removeAttribute("CTXT_LIST_ATTRIBUTES");

        return msg;
    }
}
