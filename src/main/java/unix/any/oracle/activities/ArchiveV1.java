/*
 * Collects the database log mode and automatic archival setting of an Oracle instance from the
 * output of the SQL*Plus 'archive log list' command. execute reads that output with
 * ReadOraArchiveFileTask, then hands the text to KeyParserTask as CTXT_CMD_RESPONSE together with
 * the KEY_TO_COLUMN_NAME mapping. Finally it fills in the SID of any row that lacks one, and each
 * temporary context attribute is removed once its task has used it.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.ReadOraArchiveFileTask;
import com.ibm.jacx.tasks.InitMessageTask;
import com.ibm.jacx.tasks.KeyParserTask;

import java.sql.Types;
import java.util.Vector;

/**
	SQL activity to collect 'ARCHIVE LOG LIST' statement

*/
public class ArchiveV1 extends InstanceActivity
{
    /**
	Compatible releases
    */
    private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10", "11"};

    private static final String EMPTY = "";
    private static final String DATABASE_LOGMODE = "DATABASE_LOGMODE";
    private static final String AUTOMATIC_ARCHIVAL = "AUTOMATIC_ARCHIVAL";

    /**
	Define output table for this activity
    */
    private static final CollectorTable TABLE;

    /* Init table */
    static {

	TABLE = new CollectorTable("UNX_ORA_ARCHIVE_V1");

	// column definition
	TABLE.addColumn(new Column("SID", Types.VARCHAR, 64, EMPTY));
	TABLE.addColumn(new Column(DATABASE_LOGMODE, Types.VARCHAR, 64, EMPTY));
	TABLE.addColumn(new Column(AUTOMATIC_ARCHIVAL, Types.VARCHAR, 64, EMPTY));
    }

    /**
	SQL command to execute
    */
    private static final String SQL_QUERY = "archive log list";

    /**
     * Each pair gives a label from the command output and the column that receives its value. The
     * second entries are the column names declared in TABLE; the trailing comma adds no pair.
     */
    private static final String[][] KEY_TO_COLUMN_NAME =
    {
	{"Database log mode", DATABASE_LOGMODE},
	{"Automatic archival", AUTOMATIC_ARCHIVAL},

    };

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
	// The command has no trailing semicolon because OracleQueriesV1 appends one when it writes the
	// script.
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
	// A message already in the context is reused. A new one is created and initialized for this
	// table only when none exists.
	Message message = (Message) context.getAttribute("CTXT_MESSAGE_DATA");

	if (message == null)
	    {
		message = new Message(TABLE.getTableName());
		context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
		InitMessageTask.getInstance().process(message, context);
		context.removeAttribute("CTXT_COLLECTOR_TABLE");
	    }

	context.setAttribute("CTXT_TABLE_NAME", TABLE.getTableName());

	if (isStopped(context))
	    return message;

	ReadOraArchiveFileTask.getInstance().process(message, context);
	// Moves the text from CTXT_FILE_CONTENT into CTXT_CMD_RESPONSE, the attribute KeyParserTask
	// reads, and then clears the original.
	context.setAttribute("CTXT_CMD_RESPONSE",
			     context.getAttribute("CTXT_FILE_CONTENT"));
	context.removeAttribute("CTXT_FILE_CONTENT");
	context.setAttribute("CTXT_KEY_TO_COLUMN_NAME", KEY_TO_COLUMN_NAME);
	KeyParserTask.getInstance().process(message, context);
	context.removeAttribute("CTXT_KEY_TO_COLUMN_NAME");

	context.removeAttribute("CTXT_CMD_RESPONSE");

	//update SID
	String[] srvSidAtts = (String[]) context.getAttribute("CTXT_ORA_SID_ATTS");
	// Element 0 of the SID attributes is used as the SID value.
	String sid = srvSidAtts[0];

	Vector data = message.getDataVector();

	// Every row gets the SID only where its first cell is still null; this includes rows from
	// earlier steps when the message was reused. For SID ORCL, a row {null, "a", "b"} becomes
	// {"ORCL", "a", "b"}.
	for (int i=0; i<data.size(); i++)
	    {
		String[] row = (String[]) data.get(i);

		if (row[0] == null)
		    row[0] = sid;
	    }

	return message;
    }
}
