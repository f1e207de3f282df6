package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.io.File;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * @see com.ibm.jacx.Activity
 */
public class VersionV1 implements Activity
{
	private static final String[] COMPATIBLE_RELEASES = new String[] {"8.0.4", "8.1", "9.2", "10", "11"};
	private static final String EMPTY = "";
	private static final String DOT = ".";
	private static final String FALSE = "false";
	private static final String TRUE = "true";
	private static final String PATH_USR_SAP = "/usr/sap/";
	private static final String ZERO = "0";
	private static final String BANNER = "BANNER";
	private static final String RELEASE = "release";
	private static final String ORACLE = "oracle";
	
    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_VERSION_V1");
    private static final String SQL_QUERY = "SELECT BANNER FROM v$version";

    static 
	{
        // Execute depends on this column order: index 0 is SID, 1 to 5 hold the dot-separated
        // version parts, 6 is PROCESSES and 7 is SAP.
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("LEVEL_1", Types.INTEGER, 4, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("LEVEL_2", Types.INTEGER, 4, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("LEVEL_3", Types.INTEGER, 4, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("LEVEL_4", Types.INTEGER, 4, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("LEVEL_5", Types.INTEGER, 4, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("PROCESSES", Types.INTEGER, 7, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("SAP", Types.VARCHAR, 5, EMPTY));
    }

	/**
	 * @see com.ibm.jacx.Activity#getCompatibleReleases()
	 */
	public String[] getCompatibleReleases()
	{
		return COMPATIBLE_RELEASES;
	}

	/**
	 * @see com.ibm.jacx.Activity#getTable()
	 */
	public CollectorV2.CollectorTable getTable()
	{
		return TABLE;
	}

	/**
	 * @see com.ibm.jacx.Activity#getCommands()
	 */
	public String[] getCommands()
	{
		return new String[] { SQL_QUERY };
	}

	/**
     * @see Activity#init(CollectorContext)
	 */
	public void init(CollectorContext context)
	{
	}

	/**
	 * Extract the release from 'v$version'.
	 * The first banner line starting with 'oracle' and containing 'release' is used.
	 * 
	 * @param context The collector context.
	 * @return The release, or null if none has been found.
	 */	
	private String getVersion(CollectorContext context)
	{
        Message message = new Message(TABLE.getTableName());
		Vector vector = new Vector();
		int index;
		String[] array;
		// Row 0 names the requested columns, and the task appends one row per result line after
		// it.
		vector.add(new String[] {"SID", BANNER});
		message.setDataVector(vector);
		// the result rows of 'SELECT BANNER FROM v$version' start at row 1
		ReadOraLstFilesTask.getInstance().process(message, context);
		for (int i=1; i<vector.size(); i++)
		{
			array = (String[]) vector.get(i);
			// the first token after 'release' is the version
			String sqlQueryResult = array[1].toLowerCase();
			index = -1;
			if (sqlQueryResult.startsWith(ORACLE) && (index=sqlQueryResult.indexOf(RELEASE)) > -1)
			{
				// The lowercased text after 'release' is split on whitespace. For example,
				// 'oracle9i enterprise edition release 9.2.0.1.0 - production' yields '9.2.0.1.0'.
				StringTokenizer tokenizer = new StringTokenizer(sqlQueryResult.substring(index+RELEASE.length(), sqlQueryResult.length()));
				if (tokenizer.hasMoreTokens())
					return tokenizer.nextToken();
			}
		}
		return null;
	}

	/**
	 * @see com.ibm.jacx.Activity#execute(CollectorContext)
	 */
	public Message execute(CollectorContext context)
	{
		int index;
		// If an earlier activity left a message in the context, it is reused and this row is added
		// to it.
		Message message = (Message) context.getAttribute("CTXT_MESSAGE_DATA");
		if (message == null)
		{
			message = new Message(TABLE.getTableName());
			// The table is put in the context only for the init call and removed right after it.
			context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
			// the 'message' is initialized with the current 'database id'
			InitMessageTask.getInstance().process(message, context);
			context.removeAttribute("CTXT_COLLECTOR_TABLE");
		}
		
		// the current database context
		String[] sidAtts = (String[]) context.getAttribute("CTXT_ORA_SID_ATTS");
		// The array is sized from the header row, so it has one slot per table column.
		String[] values = new String[((String[]) message.getDataVector().get(0)).length];
		values[0] = sidAtts[0];
		values[7] = new File(PATH_USR_SAP + sidAtts[0]).exists() ? TRUE : FALSE;
		String macroVersion = null;
		// Without sidAtts[7] the database is not queried, PROCESSES is '0', and the version comes
		// from sidAtts[6].
		if (sidAtts[7] == null)
		{
			values[6] = ZERO;
			// use the configured version
			macroVersion = sidAtts[6];
		}
		else
		{
			values[6] = sidAtts[7];
			// prefer the release reported by the database, fall back to the configured version
			if ((macroVersion=getVersion(context)) == null)
				macroVersion = sidAtts[6];
		}			
		index = 1;
		StringTokenizer tokenizer = new StringTokenizer(macroVersion, DOT);
		while (tokenizer.hasMoreTokens())
			values[index++] = tokenizer.nextToken();
		message.getDataVector().add(values);
		
		return message;
	}
}
