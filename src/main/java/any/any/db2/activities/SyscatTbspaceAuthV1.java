/*
 * Supplies the SQL that lists selected tablespace grants from syscat.tbspaceauth joined to
 * syscat.tablespaces, and turns the collected output into a message for
 * DB2_SYSCAT_TBSPACE_AUTH_V3. getCommands builds the query for a given release, and execute fills
 * a message, reusing one already in the collector context.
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

public class SyscatTbspaceAuthV1
  implements Activity
{
  private static final String[] COMPATIBLE_RELEASES = { "7", "8" };

  private static final String EMPTY = "";
  private static final String DEFINER = "definer";
  private static final String OWNER = "owner";
  private static final String DOT = ".";

  private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("DB2_SYSCAT_TBSPACE_AUTH_V3");

  /**
   * {0} receives the tablespace owner column name, so grants held by a tablespace's own owner are
   * excluded.
   */
  private static final String SQL_QUERY1 = "SELECT a.* FROM syscat.tbspaceauth a inner join syscat.tablespaces b on b.tbspace = a.tbspace WHERE a.grantee!=b.{0} AND";

  /**
   * Keeps PUBLIC group grants and any USE privilege held with grant option G, ordered by grantee.
   * It is appended as is, so MessageFormat never reduces its doubled quotes.
   */
  private static final String SQL_QUERY2 = " (((upper(a.grantee) = ''PUBLIC'' AND upper(a.granteetype) = ''G'')) or (upper(a.useauth) = ''G'')) order by a.grantee";

  static
  {
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("INSTANCE",		Types.VARCHAR, 16, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("DB_ALIAS", 		Types.VARCHAR, 16, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTOR", 		Types.VARCHAR, 256, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTEE", 		Types.VARCHAR, 256, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTEETYPE", 	Types.VARCHAR, 16, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("TBSPACE", 	Types.VARCHAR, 32, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("USEAUTH", 		Types.VARCHAR, 8, ""));
  }

  public String[] getCompatibleReleases()
  {
    return COMPATIBLE_RELEASES;
  }

  public CollectorV2.CollectorTable getTable()
  {
    return TABLE;
  }

  public String[] getCommands(String release)
  {

    // "8.1" yields 8, which is below 9, so definer is used; "10.5" yields 10 and owner. A release
    // string without a dot makes substring throw.
    int version = Integer.parseInt(release.substring(0, release.indexOf(".")));

    // releases before 9 name the owning column "definer"
    String definer = OWNER;

    if(version < 9)
    {
      definer = DEFINER;
    }

    return new String[] { new StringBuffer(MessageFormat.format(SQL_QUERY1, new String[] { definer })).append(SQL_QUERY2).toString() };
  }

  public void init(CollectorContext context)
  {
  }

  public Message execute(CollectorContext context)
  {
    // Reuses a message held under CTXT_MESSAGE_DATA. Otherwise a new one is created, with TABLE
    // exposed to InitMessageTask only during that call.
    Message msg = (Message)context.getAttribute("CTXT_MESSAGE_DATA");
    if (msg == null)
    {
      msg = new Message(TABLE.getTableName());
      context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
      InitMessageTask.getInstance().process(msg, context);
      context.removeAttribute("CTXT_COLLECTOR_TABLE");
    }

    ReadDB2OutputFileTask.getInstance().process(msg, context);

    return msg;
  }
}
