/*
 * Runs `db2audit describe` for the current instance and turns its text output into at most one row
 * of TRUE/FALSE audit flags. Instance name, owner and shell come from the `CTXT_DB2_INST_ATTS`
 * map. The row goes into the message under `CTXT_MESSAGE_DATA`, or into a freshly initialised one
 * if that attribute is absent. An output line starting with "SQL" is handled as an error: it posts
 * an incident to the shared incidents message, marks the instance as failed and stops parsing. A
 * row is added only when at least one known output prefix was seen.
 */
package any.any.db2.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ExecDB2CmdTask;
import com.ibm.jacx.tasks.AddIncidentTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AuditDescribeV1 implements Activity {
	private static final String[] COMPATIBLE_RELEASES = {"7", "8"};
	private static final String EMPTY 				= "";
	private static final String BLANK 				= " ";
	private static final String DOT 				= ".";
	private static final String B_OPEN				= "[";
	private static final String B_CLOSE 			= "]";
	private static final String TRUE				= "TRUE";
	private static final String FALSE 				= "FALSE";
	private static final String INSTANCE 			= "INSTANCE";
	private static final String AUDIT_ACTIVE 		= "AUDIT_ACTIVE";
	private static final String AUDIT_ERRORS 		= "AUDIT_ERRORS";
	private static final String AUDIT_SUCCESS 		= "AUDIT_SUCCESS";
	private static final String AUDIT_AUDIT 		= "AUDIT_AUDIT";
	private static final String AUDIT_CHECKING 		= "AUDIT_CHECKING";
	private static final String AUDIT_OBJMAINT 		= "AUDIT_OBJMAINT";
	private static final String AUDIT_SECMAINT 		= "AUDIT_SECMAINT";
	private static final String AUDIT_SYSADMIN	 	= "AUDIT_SYSADMIN";
	private static final String AUDIT_VALIDATE 		= "AUDIT_VALIDATE";
	private static final String AUDIT_CONTEXT 		= "AUDIT_CONTEXT";
	private static final String AUDIT_SQLCA_RETURN 	= "AUDIT_SQLCA_RETURN";
	private static final String DB2AUDIT_DESCRIBE = "db2audit describe";
	private static final String SQL = "SQL";
	private static final String SQL1092N = "SQL1092N";
	private static final String DB2AUDIT_FAIL_MESSAGE 		= 
		"root must be in \"{0}\" administration group "
		+  "if user \"{1}\" has login shell \"{2}\".";
	
	private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("DB2_AUDIT_DESCRIBE_V3");
	/**
	 * Column order is INSTANCE first, then the audit columns in the same order as this map, so the
	 * prefix "Log errors: " (map entry 1) fills `record[2]`, the AUDIT_ERRORS column.
	 */
	private static final String[][] KEY_TO_COL_MAP;
	
	static {
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(INSTANCE,  Types.VARCHAR,  16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(AUDIT_ACTIVE,  Types.VARCHAR,  256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(AUDIT_ERRORS,  Types.VARCHAR,  256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(AUDIT_SUCCESS,  Types.VARCHAR,  256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(AUDIT_AUDIT,  Types.VARCHAR,  256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(AUDIT_CHECKING,  Types.VARCHAR,  256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(AUDIT_OBJMAINT,  Types.VARCHAR,  256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(AUDIT_SECMAINT,  Types.VARCHAR,  256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(AUDIT_SYSADMIN,  Types.VARCHAR,  256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(AUDIT_VALIDATE,  Types.VARCHAR,  256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(AUDIT_CONTEXT,  Types.VARCHAR,  256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(AUDIT_SQLCA_RETURN,  Types.VARCHAR,  256, EMPTY));
		/* output line prefix -> column; the column index is the map index + 1 */
		KEY_TO_COL_MAP = new String[][] {{"Audit active: ", AUDIT_ACTIVE},
				{"Log errors: ", AUDIT_ERRORS},
				{"Log success: ", AUDIT_SUCCESS},
				{"Log audit events: ", AUDIT_AUDIT},
				{"Log checking events: ", AUDIT_CHECKING},
				{"Log object maintenance events: ", AUDIT_OBJMAINT},
				{"Log security maintenance events: ", AUDIT_SECMAINT},
				{"Log system administrator events: ", AUDIT_SYSADMIN},
				{"Log validate events: ", AUDIT_VALIDATE},
				{"Log context events: ", AUDIT_CONTEXT},
				{"Return SQLCA on audit error: ", AUDIT_SQLCA_RETURN}
			};
		}
	
	public AuditDescribeV1() {
		super();
	}

	public String[] getCompatibleReleases() {
		return COMPATIBLE_RELEASES;
	}

	public CollectorV2.CollectorTable getTable() {
		return TABLE;
	}

	/**
	 * Returns no commands because `execute` runs its own command through `ExecDB2CmdTask`.
	 */
	public String[] getCommands(String release) {
		return null;
	}

	public void init(CollectorContext context) {}

	public Message execute(CollectorContext context) {
		// Precondition: the instance attribute map must be in the context; if it is missing, the
		// next line throws a NullPointerException.
		HashMap instAtts = (HashMap) context.getAttribute("CTXT_DB2_INST_ATTS");
		String instName = (String) instAtts.get("inst.name");
		String instOwner = (String) instAtts.get("inst.owner");
		String instShell = (String) instAtts.get("inst.shell");
		boolean hasReasonableOutput = false;
		Message message = (Message)context.getAttribute("CTXT_MESSAGE_DATA");
		/* check */
		if (message == null) {
			/* initialize */
			message = new Message(TABLE.getTableName());
			context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
		    InitMessageTask.getInstance().process(message, context);
		    context.removeAttribute("CTXT_COLLECTOR_TABLE");
		}
		// The command and its result list are passed through context attributes, and each is
		// removed as soon as it has been used.
		context.setAttribute("CTXT_EXEC_DB2CMD", DB2AUDIT_DESCRIBE);
		ExecDB2CmdTask.getInstance().process(message, context);
	    context.removeAttribute("CTXT_EXEC_DB2CMD");
	    ArrayList response = (ArrayList) context.getAttribute("CTXT_EXEC_DB2CMD_RESULT_LIST");
	    context.removeAttribute("CTXT_EXEC_DB2CMD_RESULT_LIST");
	    /* Data collection: */
    	String[] record = new String[((String[])message.getDataVector().get(0)).length];
	    for (Iterator it = response.iterator(); it.hasNext();) {
	    	// Lines are trimmed before matching, so leading spaces do not stop a prefix from
	    	// matching; blank lines become empty and are skipped below.
	    	String s = ((String)it.next()).trim();
	    	if (s.startsWith(SQL)) {
	    		String actor = this.getClass().getName();
				// For an instance named "db2inst1" the actor becomes "db2inst1 [AuditDescribeV1]".
				actor = instName + BLANK + B_OPEN + actor.substring(actor.lastIndexOf(DOT)+1, actor.length()) + B_CLOSE;
				String full_trace = s;
				// An SQL1092N line is replaced by a message built from the instance name, owner
				// and shell; any other SQL line is logged as it is.
				if (full_trace.startsWith(SQL1092N)) {
					full_trace = MessageFormat.format(DB2AUDIT_FAIL_MESSAGE, new Object[] {instName, instOwner, instShell});
				}
				String[] details = {"ERROR", actor, full_trace};
				context.setAttribute("CTXT_INCIDENT_DETAILS", details);
				AddIncidentTask.getInstance().process((Message)context.getAttribute("CTXT_INCIDENTS_MESSAGE"), context);
				context.removeAttribute("CTXT_INCIDENT_DETAILS");
				// Parsing stops at the first SQL line, but flags matched on earlier lines still
				// count, so a partial row can be added.
				context.setAttribute("CTXT_INSTANCE_FAILS", new Boolean(true));
	    		break;
	    	} else {
	    		if (s.length() > 0) {
	    			for (int i=0; i<KEY_TO_COL_MAP.length; i++) {
		    			if (s.startsWith(KEY_TO_COL_MAP[i][0])) {
		    				// Any line containing "TRUE" anywhere gives TRUE, and every other
		    				// value gives FALSE; for example "Log errors: FALSE" gives FALSE.
		    				String value = (s.indexOf(TRUE) > -1) ? TRUE : FALSE;
		    				record[i+1] = value;
		    				hasReasonableOutput = true;
		    				// The first prefix that matches wins, and later map entries are not
		    				// tried for that line.
		    				break;
		    			}	
		    		}
	    		}
	    	}
	    }
	    // Columns whose prefix never appeared stay null in the added row.
	    if (hasReasonableOutput) {
	    	/* complete */
	    	record[0] = instName;
	    	message.getDataVector().add(record);
	    }
		return message;
	}
}
