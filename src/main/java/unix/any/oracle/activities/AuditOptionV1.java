package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

/**
	SQL activity to collect audit checks

*/
public class AuditOptionV1 extends InstanceActivity
{
    /**
	Compatible releases
    */
    private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10", "11"};

    private static final String EMPTY = "";

    /**
	Define output table for this activity
    */
    private static final CollectorTable TABLE;

    /* Init table */
    static {

	// SID is the first column. The remaining widths follow the audit option data read from the
	// spool output.
	TABLE = new CollectorTable("UNX_ORA_AUDIT_OPTION_V1");

	// column definition
	TABLE.addColumn(new Column("SID", Types.VARCHAR, 64, EMPTY));
	TABLE.addColumn(new Column("USER_NAME", Types.VARCHAR, 30, EMPTY));
	TABLE.addColumn(new Column("PROXY_NAME", Types.VARCHAR, 30, EMPTY));
	TABLE.addColumn(new Column("AUDIT_OPTION", Types.VARCHAR, 40, EMPTY));
	TABLE.addColumn(new Column("SUCCESS", Types.VARCHAR, 10, EMPTY));
	TABLE.addColumn(new Column("FAILURE", Types.VARCHAR, 10, EMPTY));
    }

    /**
	SQL command to execute
    */
    private static final String SQL_QUERY =
	"SELECT * from dba_stmt_audit_opts";

    /**
	Implemented to return array of compatible releases
    */
    public String[] getCompatibleReleases()
    {
	return COMPATIBLE_RELEASES;
    }

    /**
	Return output table
    */
    public CollectorTable getTable()
    {
	return TABLE;
    }

    /**
	Generate command list, one only command for this activity
    */
    public String[] getCommands()
    {
	String commands[] = {SQL_QUERY};

	return commands;
    }

    /**
	Implement init method
    */
    public void init(CollectorContext context){}

    /**
	Execute activity
    */
    public Message execute(CollectorContext context)
    {
	// A message shared through the context is reused. A new one is created and initialised only
	// when none is present.
	Message message = (Message) context.getAttribute("CTXT_MESSAGE_DATA");

	if (message == null)
	    {
		message = new Message(TABLE.getTableName());
		context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
		InitMessageTask.getInstance().process(message, context);
		context.removeAttribute("CTXT_COLLECTOR_TABLE");
	    }

	context.setAttribute("CTXT_TABLE_NAME", TABLE.getTableName());

	// When stopped, the message is returned with no rows read.
	if (isStopped(context))
	    return message;

	// The only step is reading the spooled query output. No file or permission lookup follows.
	ReadOraLstFilesTask.getInstance().process(message, context);

	return message;
    }
}
