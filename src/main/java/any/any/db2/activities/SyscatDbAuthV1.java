/*
 * Supplies an unfiltered query over syscat.dbauth, so every database-level grant row is requested,
 * along with the table its results belong to. `getCommands` returns that query for any release.
 * `execute` never runs SQL itself. It reuses the message stored under `CTXT_MESSAGE_DATA`, or
 * creates one and has `InitMessageTask` initialise it from this table, then passes the message to
 * `ReadDB2OutputFileTask` to fill. The table and query mirror `SyscatColAuthV1` apart from the
 * column list and the missing WHERE clause.
 */
package any.any.db2.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ReadDB2OutputFileTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

public class SyscatDbAuthV1 implements Activity {
	private static final String[] COMPATIBLE_RELEASES = {"7", "8"};
	private static final String EMPTY 			= "";
	private static final CollectorV2.CollectorTable TABLE 	= new CollectorV2.CollectorTable("DB2_SYSCAT_DB_AUTH_V3");
	private static final String SQL_QUERY 			= 
		"SELECT * FROM syscat.dbauth";
	
	static {
		// The table has sixteen columns: INSTANCE and DB_ALIAS, then grantor, grantee, grantee
		// type and thirteen authority flags named after syscat.dbauth fields.
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("INSTANCE", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("DB_ALIAS", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTOR", Types.VARCHAR, 256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTEE", Types.VARCHAR, 256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTEETYPE", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("DBADMAUTH", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("CREATETABAUTH", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("BINDADDAUTH", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("CONNECTAUTH", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("NOFENCEAUTH", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("IMPLSCHEMAAUTH", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("LOADAUTH", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("EXTERNALROUTINEAUTH", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("QUIESCECONNECTAUTH", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("LIBRARYADMAUTH", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SECURITYADMAUTH", Types.VARCHAR, 16, EMPTY));
	}
	
	public SyscatDbAuthV1() {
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
		// When a message is already in the context, rows are added to it instead of to a new one.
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
