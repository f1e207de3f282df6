/*
 * Describes the package privilege table and builds its query. The query keeps grants not held by
 * the package's own owner column that go to PUBLIC, to other groups, or to users other than the
 * instance owner and ROOT who hold control or bind rights or a grant option. getCommands picks the
 * owner column by release, formats the first query part with it and appends the second. execute
 * fills a reused or new Message through the same two tasks as the other activities, and TABLE is
 * static and shared by every instance.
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

public class SyscatPackageAuthV1 implements Activity {
    private static final String[] COMPATIBLE_RELEASES = {"7", "8"};

    private static final String EMPTY = ""; //$NON-NLS-1$

    /**
     * These placeholders stay in SQL_QUERY2, which getCommands appends without formatting, so they
     * are not filled here.
     */
    private static final String SYSADM_GROUP = "{0}"; //$NON-NLS-1$
    private static final String INST_OWNER = "{1}"; //$NON-NLS-1$

    /**
     * Column names in syscat.packages that hold the package's owner. getCommands substitutes one
     * of them for {0} in SQL_QUERY1.
     */
    private static final String DEFINER = "definer"; //$NON-NLS-1$
    private static final String OWNER = "owner"; //$NON-NLS-1$
    private static final String DOT = "."; //$NON-NLS-1$

    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable(
            "DB2_SYSCAT_PACKAGE_AUTH_V3"); //$NON-NLS-1$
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
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("PKGSCHEMA", Types.VARCHAR, //$NON-NLS-1$
                256, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("PKGNAME", Types.VARCHAR, //$NON-NLS-1$
                16, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("CONTROLAUTH", Types.VARCHAR, //$NON-NLS-1$
                16, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("BINDAUTH", Types.VARCHAR, //$NON-NLS-1$
                16, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("EXECUTEAUTH", Types.VARCHAR, //$NON-NLS-1$
                16, EMPTY));
    }

    /**
     * Joins each grant to its package and drops grants made to the package's own owner. The text
     * ends with "and", so SQL_QUERY2 must follow it directly.
     */
    private static final String SQL_QUERY1 =
            "SELECT a.* FROM syscat.packageauth a" + //$NON-NLS-1$
                " inner join syscat.packages b" + //$NON-NLS-1$
                " on b.pkgschema=a.pkgschema and b.pkgname = a.pkgname" + //$NON-NLS-1$
                " WHERE a.grantee!= b.{0} and ";  //$NON-NLS-1$
    /**
     * This part is appended after formatting, so its doubled quotes and {0}/{1} placeholders stay
     * as written. The G tests on controlauth, bindauth and executeauth pick grants held with the
     * grant option.
     */
    private static final String SQL_QUERY2 =
            "((upper(a.grantee) = ''PUBLIC'' AND upper(a.granteetype) = ''G'')" +  //$NON-NLS-1$
                " or" + //$NON-NLS-1$
                " (upper(a.granteetype) = ''G'' AND upper(a.grantee) not in (''" + //$NON-NLS-1$
                    SYSADM_GROUP + "''))" + //$NON-NLS-1$
                " OR ((upper(a.granteetype) = ''U'' AND upper(a.grantee) not in (''" + //$NON-NLS-1$
                    INST_OWNER + "'',''ROOT'') ) AND" + //$NON-NLS-1$
                    " ((upper(a.controlauth) != ''N'') OR (upper(a.bindauth) != ''N'' )" + //$NON-NLS-1$
                        " or (upper(a.controlauth) = ''G'')" + //$NON-NLS-1$
                        " or (upper(a.bindauth) = ''G'')" + //$NON-NLS-1$
                        " or (upper(a.executeauth) = ''G'')" + //$NON-NLS-1$
                    ")" + //$NON-NLS-1$
                "))" + //$NON-NLS-1$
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
        // Takes the digits before the first dot as the major version. For example, 8.2 gives 8 and
        // selects definer, while 9.7 gives 9 and keeps owner. A version with no dot makes indexOf
        // return -1 and substring throw, and a non-numeric major makes parseInt throw
        // NumberFormatException.
        int ver = Integer.parseInt(releaseVersion.substring(0, releaseVersion.indexOf(DOT)));
        if (ver < 9) {
            definer = DEFINER;
        }
        // With {0} set to definer, this yields "... WHERE a.grantee!= b.definer and " followed by
        // the SQL_QUERY2 conditions.
        String query =
                MessageFormat.format(SQL_QUERY1, new String[] {definer}) +
                SQL_QUERY2;
        return new String[] { query };
    }

    public void init(CollectorContext context) {
    }

    public Message execute(CollectorContext context) {
        // A Message left in the context is reused. Otherwise a new one is created, named after the
        // table, and initialised while the table is briefly set as CTXT_COLLECTOR_TABLE.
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
