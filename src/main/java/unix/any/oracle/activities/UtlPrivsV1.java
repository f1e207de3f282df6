/*
 * Records, per instance, the grants on the SYS-owned UTL_FILE object in dba_tab_privs, one row per
 * grantee and privilege, into UNX_ORA_UTL_PRIVS_V1. The query comes from getCommands. execute
 * creates or reuses the Message, puts the table name in the context and runs ReadOraLstFilesTask
 * to fill it.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

public class UtlPrivsV1 extends InstanceActivity {
	private static final String EMPTY = "";

	private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10", "11"};

	private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_UTL_PRIVS_V1");
	static {
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTEE", Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("OWNER", Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("TABLE_NAME", Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("PRIVILEGE", Types.VARCHAR, 30, EMPTY));
	}

	/**
	 * Both the name and the owner must match these uppercase literals exactly, so a UTL_FILE
	 * object owned by any other schema is not listed.
	 */
	private static final String SQL_QUERY =
		"SELECT grantee, owner, table_name, privilege\n" +
		"FROM dba_tab_privs\n" +
		"WHERE table_name = 'UTL_FILE' AND owner = 'SYS'";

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

		// CTXT_TABLE_NAME is set before the stop check and is never removed, so it stays in the
		// context after execute returns.
		ctx.setAttribute("CTXT_TABLE_NAME", TABLE.getTableName());

		if (isStopped(ctx)) {
			return message;
		}

		ReadOraLstFilesTask.getInstance().process(message, ctx);
		return message;
	}
}
