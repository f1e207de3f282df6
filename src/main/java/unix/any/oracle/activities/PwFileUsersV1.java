/*
 * Lists the users in the v$pwfile_users view for an instance, with their SYSDBA and SYSOPER flags,
 * into UNX_ORA_PWFILE_USERS_V1. execute reuses the context's message or builds a new one. Unless
 * the activity is stopped, it then names the listing file after the table and runs the reader task
 * between setting and removing that attribute.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;
import java.sql.Types;

public class PwFileUsersV1 extends InstanceActivity {

	private static final String EMPTY = "";
	private static final CollectorTable TABLE = new CollectorTable("UNX_ORA_PWFILE_USERS_V1");
	private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10", "11"};
	/**
	 * The two COLUMN lines are SQL*Plus formatting commands that widen the flag columns to six and
	 * seven characters. They travel in the same command string as the SELECT.
	 */
	private static final String SQL_QUERY_1 =
				 "COLUMN sysdba FORMAT A6\n"
				 +"COLUMN sysoper FORMAT A7\n"
				 +"SELECT username, sysdba, sysoper\n"
				 +"FROM v$pwfile_users\n"
				 +"ORDER BY username";

	static {
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("USERNAME", Types.VARCHAR, 32, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SYSDBA", Types.VARCHAR, 8, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SYSOPER", Types.VARCHAR, 8, EMPTY));
	}
	
	public String[] getCompatibleReleases() {
		return COMPATIBLE_RELEASES;
	}
	public CollectorV2.CollectorTable getTable() {
		return TABLE;
	}
	public String[] getCommands() {
		return new String[]{SQL_QUERY_1};
	}
	public void init(CollectorContext ctx) {
	}

	public Message execute(CollectorContext ctx) {
		Message msg = (Message)ctx.getAttribute("CTXT_MESSAGE_DATA");
		if (msg == null) {
			msg = new Message(TABLE.getTableName());
			// The table is placed in the context only for the InitMessageTask call and is removed
			// at once, so it does not linger for whatever runs next with this context.
			ctx.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
			InitMessageTask.getInstance().process(msg, ctx);
			ctx.removeAttribute("CTXT_COLLECTOR_TABLE");
		}
		ctx.setAttribute("CTXT_TABLE_NAME", TABLE.getTableName());
		if (!(isStopped(ctx))) {
			
			//Read the output file named after this table
			ctx.setAttribute("CTXT_LST_FILE_NAME", TABLE.getTableName());
			ReadOraLstFilesTask.getInstance().process(msg, ctx);
			ctx.removeAttribute("CTXT_LST_FILE_NAME");
			
		} 
		return msg;
	}
}
