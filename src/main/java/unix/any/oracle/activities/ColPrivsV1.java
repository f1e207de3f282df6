/*
 * Defines a per-instance table of column privilege grants and fills it with results tied to a
 * single SQL query. getCommands exposes the query. execute reuses or initialises the shared
 * message, records the table name in the context, and then passes the message to
 * ReadOraLstFilesTask unless the inherited stop check reports true.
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

import java.sql.Types;

public class ColPrivsV1 extends InstanceActivity {

    private static final String[] COMPATIBLE_RELEASES = new String[]{"8.0.4", "8.1", "9.2", "10", "11"};
    private static final String EMPTY = "";

    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_COL_PRIVS_V1");
    /**
     * DISTINCT keeps one row per grantee, grantor and owner combination, however many tables,
     * columns or privileges that combination covers.
     */
    private static final String SQL_QUERY = "SELECT distinct grantee, grantor, owner FROM dba_col_privs"; //NON-NLS-1$

    static {
        TABLE.addColumn(new Column("SID", Types.VARCHAR, 64, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("GRANTEE", Types.VARCHAR, 30, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("GRANTOR", Types.VARCHAR, 30, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("OWNER", Types.VARCHAR, 30, EMPTY)); //NON-NLS-1$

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

        // Set before the stop check and never removed, so the name stays in the context whichever
        // way execute returns.
        cc.setAttribute("CTXT_TABLE_NAME", TABLE.getTableName());
        // When stopped, the message is returned with whatever rows it already held, possibly only
        // what initialisation added.
        if (isStopped(cc)) {
            return msg;
        }

        // The rows come from this task; this class never runs the SQL from getCommands itself.
        ReadOraLstFilesTask.getInstance().process(msg, cc);

        return msg;
    }
}
