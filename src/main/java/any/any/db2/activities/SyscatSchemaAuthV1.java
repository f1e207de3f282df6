/*
 * Describes the schema privilege table and the fixed query that lists schema grants not held by
 * the schema's definer. Those grants go either to the PUBLIC group or carry a grant option on
 * alter, create or drop. getCommands returns that one query for every release and getTable returns
 * the nine-column layout. execute reuses or creates the context's Message before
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

public class SyscatSchemaAuthV1 implements Activity {
    private static final String[] COMPATIBLE_RELEASES = {"7", "8"};

    private static final String EMPTY = ""; //$NON-NLS-1$

    /**
     * Shared by every instance and built once in the static block. The column order sets the
     * output layout, and each column defaults to an empty string.
     */
    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable(
            "DB2_SYSCAT_SCHEMA_AUTH_V3"); //$NON-NLS-1$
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
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("SCHEMANAME", Types.VARCHAR, //$NON-NLS-1$
                256, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("ALTERINAUTH", Types.VARCHAR, //$NON-NLS-1$
                16, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("CREATEINAUTH", Types.VARCHAR, //$NON-NLS-1$
                16, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("DROPINAUTH", Types.VARCHAR, //$NON-NLS-1$
                16, EMPTY));
    }

    /**
     * Unlike the package and routine queries, the definer column is fixed here and no
     * release-based choice is made. The doubled quotes follow MessageFormat escaping, but the text
     * is returned unformatted. There is no order by clause, so row order is left to the database.
     */
    private static final String SQL_QUERY =
            "SELECT a.* FROM syscat.schemaauth a" + //$NON-NLS-1$
            " inner join syscat.schemata b" +  //$NON-NLS-1$
            " on b.schemaname = a.schemaname" +  //$NON-NLS-1$
            " WHERE a.grantee!=b.definer" +  //$NON-NLS-1$
            " and ((upper(a.grantee) = ''PUBLIC'' AND upper(a.granteetype) = ''G'')" + //$NON-NLS-1$
                " or (upper(a.alterinauth) = ''G''" +  //$NON-NLS-1$
                    " or upper(a.createinauth) = ''G''" +  //$NON-NLS-1$
                    " or upper(a.dropinauth) = ''G''))"; //$NON-NLS-1$

    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorV2.CollectorTable getTable() {
        return TABLE;
    }

    /**
     * releaseVersion is not read, so any value, including one without a dot, yields the same
     * query.
     */
    public String[] getCommands(String releaseVersion) {
        return new String[]{SQL_QUERY};
    }

    public void init(CollectorContext context) {
    }

    public Message execute(CollectorContext context) {
        // A Message already in the context is reused, and a new one is initialised only when none
        // is present.
        Message message = (Message) context.getAttribute("CTXT_MESSAGE_DATA"); //$NON-NLS-1$
        if (message == null) {
            message = new Message(TABLE.getTableName());
            // Visible only during InitMessageTask and removed right after, so
            // ReadDB2OutputFileTask runs without this attribute set.
            context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE); //$NON-NLS-1$
            InitMessageTask.getInstance().process(message, context);
            context.removeAttribute("CTXT_COLLECTOR_TABLE"); //$NON-NLS-1$
        }
        ReadDB2OutputFileTask.getInstance().process(message, context);
        return message;
    }
}
