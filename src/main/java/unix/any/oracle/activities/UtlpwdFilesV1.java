/*
 * Reports, per instance, the permissions and ownership of the utlpwdmg.sql script found under a
 * path taken from the instance attributes. It runs no SQL, so getCommands returns null. execute
 * adds one row holding the SID and the script path, then lets UnixFilePermsTask fill the
 * permission and owner columns for the path in the VALUE column.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.InitMessageTask;
import com.ibm.jacx.tasks.UnixFilePermsTask;

import java.sql.Types;

/**
 * Implements Activity directly rather than extending InstanceActivity, so execute makes no
 * isStopped check.
 */
public class UtlpwdFilesV1 implements Activity {
	private static final String EMPTY = "";

	private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10", "11"};

	private static final String VALUE = "VALUE";

	private static final String PATH_UTLPWD_FILE = "/rdbms/admin/utlpwdmg.sql";

	private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_UTLPWD_FILE_V1");
	static {
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("VALUE", Types.VARCHAR, 256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("MOD_OWNER", Types.VARCHAR, 4, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("MOD_GROUP", Types.VARCHAR, 4, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("MOD_OTHER", Types.VARCHAR, 4, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("OWNER", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("GROUP", Types.VARCHAR, 64, EMPTY));
	}

	public String[] getCompatibleReleases() {
		return COMPATIBLE_RELEASES;
	}

	public CollectorV2.CollectorTable getTable() {
		return TABLE;
    }

	public String[] getCommands() {
		return null;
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

		// add file name to table
		String[] sidAtts = (String[])ctx.getAttribute("CTXT_ORA_SID_ATTS");
		// The path is element 1 of CTXT_ORA_SID_ATTS followed by PATH_UTLPWD_FILE, so "/opt/db"
		// gives "/opt/db/rdbms/admin/utlpwdmg.sql". The seven values follow the seven columns,
		// with nulls under the five permission and owner columns.
		message.getDataVector().add(new String[] {sidAtts[0], (new StringBuffer()).append(sidAtts[1]).append(PATH_UTLPWD_FILE).toString(),
			null, null, null, null, null});

		// get file perms and ownership
		ctx.setAttribute("CTXT_COLUMN_FILE_NAMES", VALUE);
		// The row is added whether or not the file exists, and these five names are exactly the
		// columns left null above.
		ctx.setAttribute("CTXT_LIST_ATTRIBUTES", new String[] {"MOD_OWNER", "MOD_GROUP", "MOD_OTHER", "OWNER", "GROUP"});
		UnixFilePermsTask.getInstance().process(message, ctx);
		ctx.removeAttribute("CTXT_COLUMN_FILE_NAMES");
		ctx.removeAttribute("CTXT_LIST_ATTRIBUTES");

		return message;
	}
}
