/*
 * Supplies a query for column privileges granted to PUBLIC with grantee type G, along with the
 * table its results belong to. `getCommands` hands the query out, and `execute` does not run it.
 * Instead, `execute` fills the message by passing it to `ReadDB2OutputFileTask`. The message is
 * taken from `CTXT_MESSAGE_DATA` when present, or else created and initialised from this class's
 * table.
 */
package any.any.db2.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ReadDB2OutputFileTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

public class SyscatColAuthV1 implements Activity {
	private static final String[] COMPATIBLE_RELEASES = {"7", "8"};
	private static final String EMPTY 			= "";
	private static final CollectorV2.CollectorTable TABLE 	= new CollectorV2.CollectorTable("DB2_SYSCAT_COL_AUTH_V3");
	/**
	 * Both sides are upper-cased, so grantee and grantee type match regardless of case.
	 */
	private static final String SQL_QUERY 			= 
		"SELECT * FROM syscat.colauth  WHERE (upper(grantee) = ''PUBLIC'' AND upper(granteetype) = ''G'')";
	
	static {
		// INSTANCE and DB_ALIAS come first, and the remaining column names follow the fields of
		// syscat.colauth.
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("INSTANCE", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("DB_ALIAS", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTOR", Types.VARCHAR, 256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTEE", Types.VARCHAR, 256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTEETYPE", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("TABSCHEMA", Types.VARCHAR, 256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("TABNAME", Types.VARCHAR, 256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("COLNAME", Types.VARCHAR, 256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("COLNO", Types.VARCHAR, 8, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("PRIVTYPE", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTABLE", Types.VARCHAR, 16, EMPTY));
	}
	
	public SyscatColAuthV1() {
		super();
	}
	
	public String[] getCompatibleReleases() {
		return COMPATIBLE_RELEASES;
	}

	public CollectorV2.CollectorTable getTable() {
		return TABLE;
	}

	/**
	 * The release argument is ignored, so releases 7 and 8 get the same query.
	 */
	public String[] getCommands(String release) {
		return new String[] {SQL_QUERY};
	}

	public void init(CollectorContext context) {}

	public Message execute(CollectorContext context) {
		Message message = (Message)context.getAttribute("CTXT_MESSAGE_DATA");
		if (message == null) {
			/* initialize */
			message = new Message(TABLE.getTableName());
			// The table attribute is set only for the single `InitMessageTask` call and removed
			// right after it.
			context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
		    InitMessageTask.getInstance().process(message, context);
		    context.removeAttribute("CTXT_COLLECTOR_TABLE");
		}
		/* complete */
		ReadDB2OutputFileTask.getInstance().process(message, context);
		return message;	
	}
}
