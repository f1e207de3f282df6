/*
 * Builds one row of database-manager configuration values for the current instance, copied
 * straight from the `CTXT_DB2_INST_ATTS` map rather than produced by a command, which is why
 * `getCommands` returns null. The message is reused from `CTXT_MESSAGE_DATA` or initialised from
 * this class's table.
 */
package any.any.db2.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;
import java.util.HashMap;

public class GetDbmCfgV1 implements Activity {
	private static final String[] COMPATIBLE_RELEASES = {"7", "8"};
	private static final String EMPTY 			= "";
	private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("DB2_DBM_CFG_V3");
	
	static {
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("INSTANCE", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("CATALOG_NOAUTH", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("AUTHENTICATION", Types.VARCHAR, 256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SYSADM_GROUP", Types.VARCHAR, 16, EMPTY));	
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SYSCTRL_GROUP", Types.VARCHAR, 256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SYSMAINT_GROUP", Types.VARCHAR, 256, EMPTY));		
	}
	
	public GetDbmCfgV1() {
		super();
	}
	
	public String[] getCompatibleReleases() {
		return COMPATIBLE_RELEASES;
	}

	public CollectorV2.CollectorTable getTable() {
		return TABLE;
	}

	public String[] getCommands(String release) {
		return null;
	}

	public void init(CollectorContext context) {}

	public Message execute(CollectorContext context) {
		Message message = (Message)context.getAttribute("CTXT_MESSAGE_DATA");
		/* check */
		if (message == null) {
			/* initialize */
			message = new Message(TABLE.getTableName());
			context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
		    InitMessageTask.getInstance().process(message, context);
		    context.removeAttribute("CTXT_COLLECTOR_TABLE");
		}
		// Precondition: the attribute map must be present; if it is missing, the first `get`
		// throws a NullPointerException.
		HashMap instAtts = (HashMap) context.getAttribute("CTXT_DB2_INST_ATTS");
    	// The record has one slot per column (six), and the indices below follow the column order.
    	// A key absent from the map leaves that cell null.
    	String[] record = new String[TABLE.getColumns().size()];
		record[0] = (String) instAtts.get("inst.name");
		record[1] = (String) instAtts.get("catalog.noauth");
		record[2] = (String) instAtts.get("authentication");
		record[3] = (String) instAtts.get("sysadm.group");
		record[4] = (String) instAtts.get("sysctrl.group");
		record[5] = (String) instAtts.get("sysmaint.group");
		message.getDataVector().add(record); 
		return message;
	}
}
