/*
 * Describes a table of pass-through privilege rows and the fixed query that selects only grants to
 * the PUBLIC group, ordered by grantee. getCommands supplies that query for every release and
 * getTable supplies the six-column layout. execute reuses or creates the context's Message before
 * ReadDB2OutputFileTask fills it.
 */
package any.any.db2.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ReadDB2OutputFileTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

public class SyscatPassthruAuthV1 implements Activity {
    private static final String[] COMPATIBLE_RELEASES = {"7", "8"};

    private static final String EMPTY = ""; //$NON-NLS-1$

    /**
     * Built once in the static block and shared by all instances. The first two columns identify
     * the instance and database alias, the rest mirror catalog columns, and all are VARCHAR with
     * empty defaults.
     */
    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable(
            "DB2_SYSCAT_PASSTHRU_AUTH_V3"); //$NON-NLS-1$
    static {
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("INSTANCE", Types.VARCHAR, //$NON-NLS-1$
                16, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("DB_ALIAS", Types.VARCHAR, //$NON-NLS-1$
                16, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTOR", Types.VARCHAR, //$NON-NLS-1$
                256, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTEE", Types.VARCHAR, //$NON-NLS-1$
                256, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTEETYPE", Types.VARCHAR, //$NON-NLS-1$
                16, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("SERVERNAME", Types.VARCHAR, //$NON-NLS-1$
                256, EMPTY));
    }

    /**
     * The doubled quotes follow MessageFormat escaping, yet getCommands returns this text
     * unformatted. upper() makes the PUBLIC and G matches case-insensitive.
     */
    private static final String SQL_QUERY =
            "SELECT * FROM syscat.passthruauth " + //$NON-NLS-1$
                " WHERE ((upper(grantee) = ''PUBLIC'' AND upper(granteetype) = ''G'') )" + //$NON-NLS-1$
                " order by grantee"; //$NON-NLS-1$

    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorV2.CollectorTable getTable() {
        return TABLE;
    }

    /**
     * releaseVersion is not read, so no version parsing can fail here.
     */
    public String[] getCommands(String releaseVersion) {
        return new String[]{SQL_QUERY};
    }

    public void init(CollectorContext context) {
    }

    public Message execute(CollectorContext context) {
        Message message = (Message) context.getAttribute("CTXT_MESSAGE_DATA"); //$NON-NLS-1$
        if (message == null) {
            message = new Message(TABLE.getTableName());
            // Set only around InitMessageTask and removed right after, so the attribute does not
            // outlive the initialisation of a new message.
            context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE); //$NON-NLS-1$
            InitMessageTask.getInstance().process(message, context);
            context.removeAttribute("CTXT_COLLECTOR_TABLE"); //$NON-NLS-1$
        }
        ReadDB2OutputFileTask.getInstance().process(message, context);
        return message;
    }
}
