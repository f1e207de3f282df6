/*
 * Describes the routine privilege table and builds its query, keeping grants not held by the
 * routine's own owner that go to the PUBLIC group or carry the execute grant option. getCommands
 * chooses the owner column by release, formats the first query part and appends the second.
 * execute reuses or creates the context's Message and passes it to ReadDB2OutputFileTask, and
 * TABLE is static and shared.
 */
package any.any.db2.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ReadDB2OutputFileTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;
import java.text.MessageFormat;

public class SyscatRoutineAuthV1 implements Activity {
    private static final String[] COMPATIBLE_RELEASES = {"7", "8"};

    private static final String EMPTY = ""; //$NON-NLS-1$

    /**
     * Owner column names in syscat.routines. getCommands puts one of them into SQL_QUERY1 in place
     * of {0}.
     */
    private static final String DEFINER = "definer"; //$NON-NLS-1$
    private static final String OWNER = "owner"; //$NON-NLS-1$
    private static final String DOT = "."; //$NON-NLS-1$

    /**
     * Column order here is the output layout, with INSTANCE and DB_ALIAS ahead of the routineauth
     * columns, each defaulting to an empty string.
     */
    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable(
            "DB2_SYSCAT_ROUTINE_AUTH_V3"); //$NON-NLS-1$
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
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("SCHEMA", Types.VARCHAR, //$NON-NLS-1$
                256, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("SPECIFICNAME", Types.VARCHAR, //$NON-NLS-1$
                256, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("TYPESCHEMA", Types.VARCHAR, //$NON-NLS-1$
                256, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("TYPENAME", Types.VARCHAR, //$NON-NLS-1$
                256, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("ROUTINETYPE", Types.VARCHAR, //$NON-NLS-1$
                16, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("EXECUTEAUTH", Types.VARCHAR, //$NON-NLS-1$
                16, EMPTY));
    }

    /**
     * The row-value NOT IN excludes a grant when its schema, specific name and grantee match a
     * routine together with that routine's owner column, which is the owner's own grant. The text
     * ends with "and", so SQL_QUERY2 must be appended directly after it.
     */
    private static final String SQL_QUERY1 =
            "SELECT a.* FROM syscat.routineauth a" + //$NON-NLS-1$
                " WHERE (a.schema, a.specificname, a.grantee) not in" + //$NON-NLS-1$
                " (select b.routineschema, b.specificname, b.{0} from syscat.routines b) and "; //$NON-NLS-1$
    /**
     * Appended after formatting, so its doubled quotes are not reduced. It keeps PUBLIC group
     * grants or grants whose executeauth is G, sorted by grantee.
     */
    private static final String SQL_QUERY2 =
            "(((upper(a.grantee) = ''PUBLIC'' AND upper(a.granteetype) = ''G'')" + //$NON-NLS-1$
            ") or (upper(a.executeauth) = ''G''))" + //$NON-NLS-1$
                " order by a.grantee"; //$NON-NLS-1$

    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorV2.CollectorTable getTable() {
        return TABLE;
    }

    public String[] getCommands(String releaseVersion) {
        // OWNER is used since Version 9 instead of DEFINER
        String definer = OWNER;
        // The major version is the text before the first dot. For example, 7.2 gives 7, which is
        // below 9, so definer is used, while 9.1 keeps owner. A missing dot or a non-numeric major
        // throws instead of returning a query.
        int ver = Integer.parseInt(releaseVersion.substring(0, releaseVersion.indexOf(DOT)));
        if (ver < 9) {
            definer = DEFINER;
        }
        String query =
                MessageFormat.format(SQL_QUERY1, new String[] {definer}) +
                SQL_QUERY2;
        return new String[] { query };
    }

    public void init(CollectorContext context) {
    }

    public Message execute(CollectorContext context) {
        // A Message already in the context is reused. Otherwise a new one is created and
        // initialised with TABLE exposed only for that call.
        Message message = (Message) context.getAttribute("CTXT_MESSAGE_DATA"); //$NON-NLS-1$
        if (message == null) {
            message = new Message(TABLE.getTableName());
            context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE); //$NON-NLS-1$
            InitMessageTask.getInstance().process(message, context);
            context.removeAttribute("CTXT_COLLECTOR_TABLE"); //$NON-NLS-1$
        }
        ReadDB2OutputFileTask.getInstance().process(message, context);
        return message;
    }
}
