/*
 * Collects, per Oracle instance, the local synonyms whose target owner and name match no row in
 * dba_objects, and shapes them into the UNX_ORA_SYNONYM_V1 table with the SID as its first column.
 * getCommands supplies the query. execute prepares a Message, publishes the table name through the
 * shared CollectorContext, and hands the message to ReadOraLstFilesTask to be filled from the
 * query's listing output.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

public class SynonymV1 extends InstanceActivity {
	private static final String EMPTY = "";

	private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10", "11"};

	private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_SYNONYM_V1");
	static {
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SYNONYM_NAME", Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("TABLE_OWNER", Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("TABLE_NAME", Types.VARCHAR, 30, EMPTY));
	}

	/**
	 * The (+) outer join keeps every synonym row, and "b.object_type is NULL" then leaves only the
	 * synonyms with no matching object. "db_link is NULL" drops synonyms that point through a
	 * database link.
	 */
	private static final String SQL_QUERY =
		"SELECT a.synonym_name, a.table_owner, a.table_name\n" +
		"FROM dba_synonyms a, dba_objects b\n" +
		"WHERE a.table_owner = b.owner(+) AND a.table_name = b.object_name(+)\n" +
		"AND a.db_link is NULL AND b.object_type is NULL";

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
		// A Message already stored under CTXT_MESSAGE_DATA is reused. Otherwise a new one is built
		// and initialised against TABLE, which is exposed under CTXT_COLLECTOR_TABLE only while
		// InitMessageTask runs.
		Message message = (Message)ctx.getAttribute("CTXT_MESSAGE_DATA");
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
