/*
 * Defines a collector that groups a fixed list of DB2 activities and publishes their output
 * tables, with a command-log table always first, followed by each activity's non-null table in the
 * order the activities are listed. The static block builds that table array once per class load.
 * The `sysCommandsLog` message is built from the log table in `init`, then exposed in the context
 * as the incidents message, so activities such as `AuditDescribeV1` can append error rows to it.
 * All of this context setup happens before `super.init()` runs.
 */
package any.any;

import any.any.db2.activities.AuditDescribeV1;
import any.any.db2.activities.GetDbmCfgV1;
import any.any.db2.activities.SyscatColAuthV1;
import any.any.db2.activities.SyscatDbAuthV1;
import any.any.db2.activities.SyscatIndexAuthV1;
import any.any.db2.activities.SyscatPackageAuthV1;
import any.any.db2.activities.SyscatPassthruAuthV1;
import any.any.db2.activities.SyscatRoutineAuthV1;
import any.any.db2.activities.SyscatSchemaAuthV1;
import any.any.db2.activities.SyscatTabAuthV1;
import any.any.db2.activities.SyscatTbspaceAuthV1;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.db.DB2Collector;
import com.ibm.jacx.tasks.InitMessageTask;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DB2QueriesV3 extends DB2Collector {
	private static final int RELEASE = 5;
    private static final String COLLECTOR_MESSAGES_CATALOGUE	= "any.any.DB2QueriesV3Messages";
	private static final String DESCRIPTION = "HH: The collector sends structured queries to running DB2 instances and checks file permissions.";
	private static final String EMPTY = "";
	private static final String COMPATIBLE_OS[] = { "Windows", "AIX", "SUNOS", "LINUX" };
	
	/**
	 * The order of this array fixes the order of the activity tables in `TABLES`, after index 0.
	 */
	private static final Activity[] ACTIVITIES = {
												 new AuditDescribeV1(),
												 new GetDbmCfgV1(),
												 new SyscatColAuthV1(),
												 new SyscatDbAuthV1(),
												 new SyscatIndexAuthV1(),
												 new SyscatPassthruAuthV1(),
												 new SyscatPackageAuthV1(),
												 new SyscatRoutineAuthV1(),
												 new SyscatSchemaAuthV1(),
												 new SyscatTabAuthV1(),
												 new SyscatTbspaceAuthV1()
												 };
											  
	/**
	 * Index 0 always holds the command-log table; `sysCommandsLog` and `init` both rely on that
	 * position.
	 */
	private static final CollectorV2.CollectorTable TABLES[];
	
	static {
		ArrayList dataTables = new ArrayList();
		CollectorV2.CollectorTable table = null;
		table = new CollectorV2.CollectorTable("DB2_SYS_COMMANDS_LOG_V3");
		table.addColumn(new CollectorV2.CollectorTable.Column("TIMESTAMP", Types.VARCHAR, 64, EMPTY));
		table.addColumn(new CollectorV2.CollectorTable.Column("LEVEL", Types.VARCHAR, 64, EMPTY));
		table.addColumn(new CollectorV2.CollectorTable.Column("ACTOR", Types.VARCHAR, 128, EMPTY));
		table.addColumn(new CollectorV2.CollectorTable.Column("DETAILS", Types.VARCHAR, 512, EMPTY));
		dataTables.add(table);
		// Activities whose `getTable` returns null add no table, so `TABLES` has one entry for the
		// log plus one per activity that has a table.
		for (int i=0; i<ACTIVITIES.length; i++) {
			table= ACTIVITIES[i].getTable();
			if (table != null) {
				dataTables.add(table);
			}
		}
		/* copy */
		TABLES = new CollectorV2.CollectorTable[dataTables.size()];
		for (int i=0; i<TABLES.length; i++) {
			TABLES[i] = (CollectorV2.CollectorTable)dataTables.get(i);
		}
	}
	
    /**
     * Instance fields are initialised after the static block has run, so `TABLES[0]` is already
     * set here.
     */
    private Message sysCommandsLog = new Message(TABLES[0].getTableName());
	
	public DB2QueriesV3() {
		super();
	}
	
	public int getReleaseNumber() {
		return RELEASE;
	}
	
	public CollectorV2.CollectorTable[] getTables() {
		return TABLES;
	}
	
	public String getDescription() {
		return DESCRIPTION;
	}
	
	protected List getActivities() {
		return Arrays.asList(ACTIVITIES);
	}
	
	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}

	protected void init() throws IOException, LocalizedException {
		// The table attribute is set only for the single `InitMessageTask` call and removed right
		// after it.
		setAttribute("CTXT_COLLECTOR_TABLE", TABLES[0]);
        InitMessageTask.getInstance().process(sysCommandsLog, this);
        removeAttribute("CTXT_COLLECTOR_TABLE");
        // These attributes are set before `super.init()`, so they are already present for anything
        // it starts.
        setAttribute("CTXT_INCIDENTS_MESSAGE", sysCommandsLog);
        setAttribute("CTXT_COLLECTOR_MESSAGES_CATALOGUE", COLLECTOR_MESSAGES_CATALOGUE);
        super.init();
	}
}
