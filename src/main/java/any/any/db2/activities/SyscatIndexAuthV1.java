/*
 * Describes one collector table of index privilege rows and the single catalog query whose output
 * fills it, for releases 7 and 8. The framework takes the query text from getCommands and the
 * column layout from getTable. execute then builds or reuses the context's Message and hands it to
 * ReadDB2OutputFileTask. The static TABLE is built once in the static block and is shared by every
 * instance and every call.
 */
package any.any.db2.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ReadDB2OutputFileTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

public class SyscatIndexAuthV1 implements Activity {
    /**
     * Returned as is by getCompatibleReleases, so a caller that changes an element changes it for
     * every instance.
     */
    private static final String[] COMPATIBLE_RELEASES = {"7", "8"};

    private static final String EMPTY = ""; //$NON-NLS-1$

    /**
     * These are left as the MessageFormat placeholders {0} and {1} inside the SQL text, and
     * getCommands returns that text without filling them.
     */
    private static final String SYSADM_GROUP = "{0}"; //$NON-NLS-1$
    private static final String INST_OWNER = "{1}"; //$NON-NLS-1$

    /**
     * Column order and widths define the output row layout. INSTANCE and DB_ALIAS come before the
     * catalog columns, and every column defaults to an empty string.
     */
    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable(
            "DB2_SYSCAT_INDEX_AUTH_V3"); //$NON-NLS-1$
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
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("INDSCHEMA", Types.VARCHAR, //$NON-NLS-1$
                256, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("INDNAME", Types.VARCHAR, //$NON-NLS-1$
                256, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("CONTROLAUTH", Types.VARCHAR, //$NON-NLS-1$
                16, EMPTY));
    }

    /**
     * The doubled quotes are MessageFormat escapes, each standing for one SQL quote once
     * formatted. Rows kept are PUBLIC group grants, or grants on SYS-prefixed index schemas that
     * go to a group other than {0}, or to a user other than {1} or ROOT whose controlauth is not
     * N. upper() makes every comparison case-insensitive.
     */
    private static final String SQL_QUERY =
            "SELECT * FROM syscat.indexauth" + //$NON-NLS-1$
                " WHERE ((upper(grantee) = ''PUBLIC'')" + //$NON-NLS-1$
                    " AND (upper(granteetype) = ''G''))" + //$NON-NLS-1$
                " or ((upper(indschema) like ''SYS%'')" + //$NON-NLS-1$
                    " AND"+ //$NON-NLS-1$
                    " (((upper(granteetype) = ''G'')" + //$NON-NLS-1$
                        " AND (upper(grantee) not in (''" + SYSADM_GROUP + "'')))" + //$NON-NLS-1$ //$NON-NLS-2$
                    " OR ((upper(granteetype) = ''U'')" + //$NON-NLS-1$
                        " AND (upper(grantee) not in (''" + //$NON-NLS-1$
                            INST_OWNER + "'',''ROOT'')) AND" + //$NON-NLS-1$
                        " (upper(controlauth) != ''N'' ))))" + //$NON-NLS-1$
                " order by grantee"; //$NON-NLS-1$

    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorV2.CollectorTable getTable() {
        return TABLE;
    }

    /**
     * releaseVersion is ignored, so every supported release gets the same single query.
     */
    public String[] getCommands(String releaseVersion) {
        return new String[]{SQL_QUERY};
    }

    public void init(CollectorContext context) {
    }

    public Message execute(CollectorContext context) {
        // A Message already in the context is reused, so rows are added to it instead of starting
        // a new table message.
        Message message = (Message) context.getAttribute("CTXT_MESSAGE_DATA"); //$NON-NLS-1$
        if (message == null) {
            message = new Message(TABLE.getTableName());
            // The table is exposed under CTXT_COLLECTOR_TABLE only for the InitMessageTask call
            // and is removed right after, so later tasks do not see it.
            context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE); //$NON-NLS-1$
            InitMessageTask.getInstance().process(message, context);
            context.removeAttribute("CTXT_COLLECTOR_TABLE"); //$NON-NLS-1$
        }
        ReadDB2OutputFileTask.getInstance().process(message, context);
        return message;
    }
}
