/*
 * Records, per instance, the profile assigned to each database user in dba_users into
 * UNX_ORA_USER_PROFILE_V1. execute sets up or reuses the Message, stores the table name in
 * CTXT_TABLE_NAME and then lets ReadOraLstFilesTask load the query's output.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

public class UserProfileV1 extends InstanceActivity {
	private static final String EMPTY = "";

	private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10", "11"};

	private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_USER_PROFILE_V1");
	static {
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("PROFILE", Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("USERNAME", Types.VARCHAR, 30, EMPTY));
	}

	/**
	 * With no WHERE clause, every user row in dba_users is listed.
	 */
	private static final String SQL_QUERY = "SELECT username, profile FROM dba_users";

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

		// Stopping after the context is set returns the message without reading any listing, so it
		// keeps only the rows it already held.
		if (isStopped(ctx)) {
			return message;
		}

		ReadOraLstFilesTask.getInstance().process(message, ctx);
		return message;
	}
}
