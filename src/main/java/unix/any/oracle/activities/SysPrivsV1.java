/*
 * Lists, per instance, every system privilege grant in dba_sys_privs with its grantee, privilege
 * and admin option, into UNX_ORA_SYS_PRIVS_V1. execute creates or reuses the Message, publishes
 * the table name in the context, and lets ReadOraLstFilesTask fill the rows from the query output.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

public class SysPrivsV1 extends InstanceActivity {
	private static final String EMPTY = "";

	private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10", "11"};

	private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_SYS_PRIVS_V1");
	static {
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTEE", Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("PRIVILEGE", Types.VARCHAR, 40, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("ADMIN_OPTION", Types.VARCHAR, 3, EMPTY));
	}

	/**
	 * The first line is a SQL*Plus COLUMN directive that widens admin_option to 12 characters in
	 * the listing, so this text only runs as a SQL*Plus script, not as one JDBC statement.
	 */
	private static final String SQL_QUERY =
		"COLUMN admin_option FORMAT A12\n" +
		"SELECT grantee, privilege, admin_option FROM dba_sys_privs";

	public String[] getCompatibleReleases() {
		return COMPATIBLE_RELEASES;
	}

	public CollectorV2.CollectorTable getTable() {
		return TABLE;
    }

	public String[] getCommands() {
		return new String[] {SQL_QUERY};
	}

	public void init(CollectorContext ctx) {
	}

	public Message execute(CollectorContext ctx) {
		Message message = (Message)ctx.getAttribute("CTXT_MESSAGE_DATA");
		if (message == null) {
			message = new Message(TABLE.getTableName());
			ctx.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
			InitMessageTask.getInstance().process(message, ctx);
			ctx.removeAttribute("CTXT_COLLECTOR_TABLE");
		}

		ctx.setAttribute("CTXT_TABLE_NAME", TABLE.getTableName());

		// When isStopped reports true, the message goes back initialised but with no rows read
		// from the listing.
		if (isStopped(ctx)) {
			return message;
		}

		ReadOraLstFilesTask.getInstance().process(message, ctx);
		return message;
	}
}
