/*
 * Copies the role grants in dba_role_privs for an instance, with their admin and default flags,
 * into UNX_ORA_ROLE_PRIVS_V1. execute takes the context's message or initialises a new one for
 * this table. It then records the table name in the context and runs the reader task unless the
 * activity has been stopped.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;
import java.sql.Types;

public class RolePrivsV1 extends InstanceActivity {

	private static final String EMPTY = "";
	private static final CollectorTable TABLE = new CollectorTable("UNX_ORA_ROLE_PRIVS_V1");
	private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10", "11"};
	/**
	 * The COLUMN lines set SQL*Plus display widths of twelve characters for the two flag columns,
	 * while the table stores them in three.
	 */
	private static final String SQL_QUERY =
				"COLUMN admin_option FORMAT A12\n" 
				+"COLUMN default_role FORMAT A12\n"
				+"SELECT grantee, granted_role, admin_option, default_role FROM dba_role_privs";
	
	static {
		TABLE.addColumn(new CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("GRANTEE", Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("GRANTED_ROLE", Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("ADMIN_OPTION", Types.VARCHAR, 3, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("DEFAULT_ROLE", Types.VARCHAR, 3, EMPTY));

	
	}

	public String[] getCompatibleReleases() {
		return COMPATIBLE_RELEASES;
	}
    
	public CollectorTable getTable() {
		return TABLE;
	}
    
	public String[] getCommands() {
		return new String[]{SQL_QUERY};
	}

	/**
	 * Does nothing; all setup happens in execute on each call.
	 */
	public void init(CollectorContext ctx) {
		
	}

	public Message execute(CollectorContext ctx) {
		Message msg = (Message)ctx.getAttribute("CTXT_MESSAGE_DATA");
		if (msg == null) {
			msg = new Message(TABLE.getTableName());
			ctx.setAttribute("CTXT_COLLECTOR_TABLE",TABLE);
			InitMessageTask.getInstance().process(msg, ctx);
			ctx.removeAttribute("CTXT_COLLECTOR_TABLE");
		}
		ctx.setAttribute("CTXT_TABLE_NAME", TABLE.getTableName());
		if (!(isStopped(ctx))) {
			ReadOraLstFilesTask.getInstance().process(msg, ctx);
		}
		
		// The message is returned even when the activity is stopped, and then the reader task has
		// not run on it.
		return msg;
	}

}
