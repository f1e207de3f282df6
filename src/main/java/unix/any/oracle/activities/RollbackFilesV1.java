/*
 * Finds the data files of every tablespace that holds rollback segments, except SYSTEM, and
 * records each file's path and tablespace in UNX_ORA_ROLLBACK_FILES_V1 together with its Unix
 * ownership and permission bits. execute first fills the message through the reader task. It then
 * hands the same message to UnixFilePermsTask, naming FILE_NAME as the path column and listing the
 * five columns to fill. The attributes for that task exist in the context only while it runs.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;
import com.ibm.jacx.tasks.UnixFilePermsTask;
import java.sql.Types;

public class RollbackFilesV1 extends InstanceActivity {

	private static final String EMPTY = "";
	/**
	 * Shared by the column definition and the permissions task attribute, so both always refer to
	 * the same column name.
	 */
	private static final String FILE_NAME = "FILE_NAME";
	private static final CollectorTable TABLE = new CollectorTable("UNX_ORA_ROLLBACK_FILES_V1");
	private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10", "11"};
	/**
	 * UPPER makes the SYSTEM exclusion ignore case, so a tablespace named system or System is also
	 * left out. DISTINCT keeps the subquery to one entry per tablespace.
	 */
	private static final String SQL_QUERY = 
				"SELECT file_name, tablespace_name FROM dba_data_files WHERE tablespace_name IN\n" 
				+"(SELECT DISTINCT tablespace_name FROM dba_rollback_segs\n"
				+"WHERE UPPER(tablespace_name) <> 'SYSTEM')";
	
	static {
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(FILE_NAME, Types.VARCHAR, 256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("TABLESPACE_NAME", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("MOD_OWNER", Types.VARCHAR, 4, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("MOD_GROUP", Types.VARCHAR, 4, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("MOD_OTHER", Types.VARCHAR, 4, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("OWNER", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("GROUP", Types.VARCHAR, 64, EMPTY));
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

	public void init(CollectorContext ctx) {
		
	}

	public Message execute(CollectorContext ctx) {
		Message msg = (Message)ctx.getAttribute("CTXT_MESSAGE_DATA");
		if (msg == null) {
			msg = new Message(TABLE.getTableName());
			ctx.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
			InitMessageTask.getInstance().process(msg, ctx);
			ctx.removeAttribute("CTXT_COLLECTOR_TABLE");
		}
		ctx.setAttribute("CTXT_TABLE_NAME", TABLE.getTableName());
		// When the activity is stopped, neither the reader nor the permissions task runs.
		if (!(isStopped(ctx))) {
			ReadOraLstFilesTask.getInstance().process(msg, ctx);

			ctx.setAttribute("CTXT_COLUMN_FILE_NAMES", FILE_NAME);
			ctx.setAttribute("CTXT_LIST_ATTRIBUTES", new String[]{"MOD_OWNER", "MOD_GROUP", "MOD_OTHER", "OWNER", "GROUP"});
			UnixFilePermsTask.getInstance().process(msg, ctx);
			ctx.removeAttribute("CTXT_COLUMN_FILE_NAMES");
			ctx.removeAttribute("CTXT_LIST_ATTRIBUTES");
		}
		return msg;
	}

}
