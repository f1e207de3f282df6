/*
 * Supplies the SQL that lists selected grants from the Db2 catalog views syscat.tabauth and
 * syscat.tables, and turns the collected output into a message for DB2_SYSCAT_TAB_AUTH_V3. The
 * static TABLE is built once and shared by every instance. getCommands fills in the owner column
 * name from the release string, and execute fills a message that may already be in the collector
 * context.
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

public class SyscatTabAuthV1
  implements Activity
{
  private static final String[] COMPATIBLE_RELEASES = { "7", "8" };

  private static final String EMPTY = "";
  private static final String DOT = ".";
  /**
   * SYSADM_GROUP and INST_OWNER hold the placeholder text {0} and {1} that appears in SQL_QUERY2.
   */
  private static final String SYSADM_GROUP = "{0}";
  private static final String INST_OWNER = "{1}";
  private static final String DEFINER = "definer";
  private static final String OWNER = "owner";

  private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("DB2_SYSCAT_TAB_AUTH_V3");

  /**
   * {0} receives the owner column name of syscat.tables, which excludes grants held by a table's
   * own owner; the trailing AND is what joins SQL_QUERY2 onto this text.
   */
  private static final String SQL_QUERY1 = "SELECT a.* FROM syscat.tabauth a inner join syscat.tables b on b.tabschema = a.tabschema and b.tabname = a.tabname WHERE a.grantee!=b.{0} AND";

  /**
   * Keeps three kinds of row, ordered by grantee: PUBLIC group grants; grants on tables in SYS
   * schemas whose names end in AUTH that give any privilege to a group outside {0} or to a user
   * other than {1} or ROOT; and any privilege held with grant option G. It is appended without
   * MessageFormat, so its doubled quotes and its {0} and {1} placeholders reach the returned
   * command unchanged.
   */
  private static final String SQL_QUERY2 = " ((upper(a.grantee) = ''PUBLIC'' AND upper(a.granteetype) = ''G'') or ((upper(a.tabschema) like ''SYS%'') AND (upper(a.tabname) like ''%AUTH'') AND (( upper(a.granteetype) = ''G'' AND upper(a.grantee) not in (''{0}'')) OR (upper(a.granteetype) = ''U'' AND upper(a.grantee) not in (upper(''{1}''),''ROOT''))) AND ( upper(a.controlauth) != ''N'' OR upper(a.alterauth) != ''N'' OR upper(a.deleteauth) != ''N'' OR upper(a.indexauth) != ''N'' OR upper(a.insertauth) != ''N'' OR upper(a.selectauth) != ''N'' OR upper(a.refauth)  != ''N'' OR upper(a.updateauth) != ''N'')) or (upper(a.controlauth) = ''G'' or upper(a.alterauth) = ''G'' or upper(a.deleteauth) = ''G'' or upper(a.indexauth) = ''G'' or upper(a.insertauth) = ''G'' or upper(a.selectauth) = ''G'' or upper(a.refauth) = ''G'' or upper(a.updateauth) = ''G'')) order by a.grantee";

  static
  {
    // Columns are added once, in this order, to the shared static TABLE; each is VARCHAR with an
    // empty default.
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("INSTANCE",		Types.VARCHAR, 16, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("DB_ALIAS", 		Types.VARCHAR, 16, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTOR", 		Types.VARCHAR, 256, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTEE", 		Types.VARCHAR, 256, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTEETYPE", 	Types.VARCHAR, 16, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("TABSCHEMA", 		Types.VARCHAR, 256, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("TABNAME", 		Types.VARCHAR, 256, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("CONTROLAUTH",	Types.VARCHAR, 16, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("ALTERAUTH", 		Types.VARCHAR, 16, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("DELETEAUTH", 	Types.VARCHAR, 16, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("INDEXAUTH", 		Types.VARCHAR, 16, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("INSERTAUTH", 	Types.VARCHAR, 16, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("SELECTAUTH", 	Types.VARCHAR, 16, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("REFAUTH", 		Types.VARCHAR, 16, ""));
    TABLE.addColumn(new CollectorV2.CollectorTable.Column("UPDATEAUTH", 	Types.VARCHAR, 16, ""));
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

    // Takes the digits before the first dot, so "8.2" gives 8 and the definer column, while "9.7"
    // gives 9 and owner. A release with no dot, or with a non-numeric major part, makes this line
    // throw.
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
    // Reuses a message already held under CTXT_MESSAGE_DATA. Otherwise a new one named after the
    // table is set up, with TABLE placed in the context only for the InitMessageTask call.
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
