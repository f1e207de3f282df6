/*
 * Collects the non-null archive log destination and format parameters of an Oracle instance, plus
 * permission and ownership columns for the values found. getCommands supplies the single
 * v$parameter query, which OracleQueriesV1 spools per SID. execute then runs a fixed chain of
 * tasks on one shared Message: ReadOraLstFilesTask, then FindOraArchivesTask given the VALUE
 * column, then UnixFilePermsTask given VALUE as the file-name column and the five permission
 * columns.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.FindOraArchivesTask;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;
import com.ibm.jacx.tasks.UnixFilePermsTask;

import java.sql.Types;

/**
	SQL activity to collect the archive log destinations of an Oracle instance and their permissions

*/
public class ArchiveFilesV1 extends InstanceActivity
{
    /**
	Compatible releases
    */
    private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10", "11"};

    private static final String EMPTY = "";
    /**
     * Used both as the parameter column handed to FindOraArchivesTask and as the file-name column
     * handed to UnixFilePermsTask.
     */
    private static final String VALUE = "VALUE";

    /**
	Define output table for this activity
    */
    private static final CollectorTable TABLE;

    /* Init table */
    static {

	// The five columns after VALUE are the ones listed in CTXT_LIST_ATTRIBUTES in execute, in the
	// same order.
	TABLE = new CollectorTable("UNX_ORA_ARCHIVE_FILES_V1");
	TABLE.addColumn(new Column("SID", Types.VARCHAR, 64, EMPTY));
	TABLE.addColumn(new Column("VALUE", Types.VARCHAR, 256, EMPTY));
	TABLE.addColumn(new Column("MOD_OWNER", Types.VARCHAR, 4, EMPTY));
	TABLE.addColumn(new Column("MOD_GROUP", Types.VARCHAR, 4, EMPTY));
	TABLE.addColumn(new Column("MOD_OTHER", Types.VARCHAR, 4, EMPTY));
	TABLE.addColumn(new Column("OWNER", Types.VARCHAR, 64, EMPTY));
	TABLE.addColumn(new Column("GROUP", Types.VARCHAR, 64, EMPTY));
    }

    /**
	SQL command to execute
    */
    private static final String SQL_QUERY =
	"SELECT name, value\n" +
	"FROM v$parameter\n" +
	"WHERE ((UPPER(name) like 'LOG_ARCHIVE_DEST%' AND UPPER(name) not like 'LOG_ARCHIVE_DEST_STATE_%')\n" +
	"OR UPPER(name)='LOG_ARCHIVE_FORMAT')\n" +
	"AND value is not NULL";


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
	// A message that an earlier step already placed in the context is reused and extended. A new
	// message is created and initialized for this table only when none exists.
	Message message = (Message) context.getAttribute("CTXT_MESSAGE_DATA");

	if (message == null)
	    {
		message = new Message(TABLE.getTableName());
		context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
		InitMessageTask.getInstance().process(message, context);
		context.removeAttribute("CTXT_COLLECTOR_TABLE");
	    }

	context.setAttribute("CTXT_TABLE_NAME", TABLE.getTableName());

	// The stop check comes after the table name is set, so a stopped run still returns an
	// initialized, possibly empty, message.
	if (isStopped(context))
	    return message;

	// Runs first; the archive and permission tasks then receive the same message.
	ReadOraLstFilesTask.getInstance().process(message, context);

	context.setAttribute("CTXT_VPARAM_VALUE", VALUE);
	FindOraArchivesTask.getInstance().process(message, context);
	context.setAttribute("CTXT_COLUMN_FILE_NAMES", VALUE);
	context.setAttribute("CTXT_LIST_ATTRIBUTES", new String[]{"MOD_OWNER", "MOD_GROUP",
							  "MOD_OTHER", "OWNER",
							  "GROUP"});
	UnixFilePermsTask.getInstance().process(message, context);
	// Only these two attributes are removed here. CTXT_VPARAM_VALUE and CTXT_TABLE_NAME stay set
	// in the context after execute returns.
	context.removeAttribute("CTXT_COLUMN_FILE_NAMES");
	context.removeAttribute("CTXT_LIST_ATTRIBUTES");

	return message;
    }
}
