/*
 * Lists, per instance, the users whose password field reads EXTERNAL, together with that value,
 * into UNX_ORA_USR_PW_EXT_V2. getCommands gives the query, and execute prepares the Message, names
 * its table in the context and hands it to ReadOraLstFilesTask to fill.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

public class UserPwdExternalV2 extends InstanceActivity {
	private static final String EMPTY = "";

	private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10", "11"};

	private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_USR_PW_EXT_V2");
	static {
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("USERNAME", Types.VARCHAR, 32, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("PASSWORD", Types.VARCHAR, 32, EMPTY));
	}

	/**
	 * UPPER makes the match case-insensitive, so "external" or "External" also qualify, and the
	 * rows come out sorted by username.
	 */
	private static final String SQL_QUERY =
		"SELECT username, password\n" +
		"FROM dba_users\n" +
		"WHERE UPPER(password) = 'EXTERNAL'\n" +
		"ORDER BY username";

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
		// With no Message in CTXT_MESSAGE_DATA, a fresh one is created and initialised from TABLE,
		// which is placed in CTXT_COLLECTOR_TABLE only while InitMessageTask runs.
		if (message == null) {
			message = new Message(TABLE.getTableName());
			ctx.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
			InitMessageTask.getInstance().process(message, ctx);
			ctx.removeAttribute("CTXT_COLLECTOR_TABLE");
		}

		ctx.setAttribute("CTXT_TABLE_NAME", TABLE.getTableName());

		if (isStopped(ctx)) {
			return message;
		}

		ReadOraLstFilesTask.getInstance().process(message, ctx);
		return message;
	}
}
