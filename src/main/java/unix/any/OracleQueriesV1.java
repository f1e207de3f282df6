/*
 * Builds and runs one SQL*Plus script per Oracle SID, so that each compatible activity's queries
 * write their output to their own spool file. The static block collects the incident log table,
 * then every non-null activity table, and the constructor binds the incidents message to that
 * first table. init asks the base class which activities suit each SID. For each SID with usable
 * attributes it writes a script: SQL*Plus settings, then one SPOOL/query/SPOOL OFF block per
 * non-empty command. It runs the script through executeQuery and then deletes the file. Spool file
 * names are built from the working directory, the activity's table name and the SID.
 */
package unix.any;

import any.common.CollectorException;
import any.common.Logger;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.db.UnixOraCollector;
import com.ibm.jacx.tasks.InitMessageTask;
import com.ibm.scm.client.sync.SynchronizableCollector;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unix.any.oracle.activities.ArchiveFilesV1;
import unix.any.oracle.activities.ArchiveV1;
import unix.any.oracle.activities.AuditOptionV1;
import unix.any.oracle.activities.BsqFilesV1;
import unix.any.oracle.activities.ColPrivsV1;
import unix.any.oracle.activities.ConfigFilesV1;
import unix.any.oracle.activities.ControlFilesV2;
import unix.any.oracle.activities.DataFilesV2;
import unix.any.oracle.activities.InstanceFilesV2;
import unix.any.oracle.activities.ParameterV1;
import unix.any.oracle.activities.ProfileSettingsV1;
import unix.any.oracle.activities.PwFileUsersV1;
import unix.any.oracle.activities.PwdFunctionsV1;
import unix.any.oracle.activities.RedoFilesV1;
import unix.any.oracle.activities.RolePrivsV1;
import unix.any.oracle.activities.RolePwdRequiredV1;
import unix.any.oracle.activities.RollbackFilesV1;
import unix.any.oracle.activities.SqlplusProductProfileV1;
import unix.any.oracle.activities.StandardUsersV2;
import unix.any.oracle.activities.SynonymV1;
import unix.any.oracle.activities.SysPrivsV1;
import unix.any.oracle.activities.TabPrivsV1;
import unix.any.oracle.activities.TemporaryFilesV1;
import unix.any.oracle.activities.UserProfileV1;
import unix.any.oracle.activities.UserPwdExternalV2;
import unix.any.oracle.activities.UtlPrivsV1;
import unix.any.oracle.activities.UtlpwdFilesV1;
import unix.any.oracle.activities.VersionV1;

/**
	Oracle queries collector to allow collection of basic Oracle configuration details

*/
public class OracleQueriesV1 extends UnixOraCollector implements SynchronizableCollector
{
    /**
     * getReleaseNumber returns this value as the collector's release number.
     */
    private static final int RELEASE = 11;

    private Logger log;
    /**
     * Debug messages get this prefix with no separator, so a line reads like
     * "OracleQueriesV1.init()execDir = /tmp/".
     */
    private static final String M_INIT = "OracleQueriesV1.init()";
    
    private static final String DESCRIPTION = "AB: The collector sends structured queries to running Oracle instances and checks for keywords in 'listener.ora' and 'sqlnet.ora' files.";

    private static final String R_8_0_4 = "8.0.4";
    /**
     * This prefix opens the script only when the SID's release string starts with "8.0.4". TERMOUT
     * is turned off before the connect and back on by SEQUENCE_TEMPLATE.
     */
    private static final String PREFIX_CONNECT_INTERNAL = "SET TERMOUT OFF;\nCONNECT INTERNAL;\n";
    private static final String EMPTY = "";
    private static final String UNDERSCORE = "_";
    private static final String BLANK = " ";
    private static final String SPOOL = "SPOOL";
    private static final String SPOOL_OFF = "SPOOL OFF";
    private static final String SEMICOLON_LF = ";\n";
    private static final String EXIT_SEMICOLON = "exit;";
    /**
     * The generated script is a new file in execDir named by the fully qualified class name, a
     * unique number and this suffix, e.g. "unix.any.OracleQueriesV11234567890.i_sql".
     */
    private static final String SQL_INIT_FILE_SUFFIX = ".i_sql";
    private static final String RW = "rw";

    /**
     * The order here fixes the order of TABLES after the incident table. These instances are
     * static and so are shared by every collector object.
     */
    private static final Activity[] ACTIVITIES = {

	new ArchiveFilesV1(),
	new AuditOptionV1(),
	new BsqFilesV1(),
	new ConfigFilesV1(),
	new ControlFilesV2(),
	new DataFilesV2(),
	new InstanceFilesV2(),
	new RedoFilesV1(),
	new RollbackFilesV1(),
	new SqlplusProductProfileV1(),
	new TemporaryFilesV1(),
	new UserPwdExternalV2(),
	new UtlPrivsV1(),
	new UtlpwdFilesV1(),
	new VersionV1(),
	new ArchiveV1(),
	new ColPrivsV1(),
	new ParameterV1(),
	new ProfileSettingsV1(),
	new PwFileUsersV1(),
	new RolePrivsV1(),
	new RolePwdRequiredV1(),
	new StandardUsersV2(),
	new SysPrivsV1(),
	new TabPrivsV1(),
	new UserProfileV1(),
	new SynonymV1(),
	new PwdFunctionsV1()
    };

    // SQL*Plus settings placed before the spooled queries; the transaction is read only
    private static final String SEQUENCE_TEMPLATE =
    "SET TERMOUT ON;\n" +
    "SET LINESIZE 2000;\n" +
    "SET FEEDBACK OFF;\n" +
    "SET TRANSACTION READ ONLY;\n" +
    "SET NULL;\n" +
    "SET SERVEROUTPUT ON SIZE 999999;\n" +
    "SET TIMING ON;\n" ;
    

    /**
     * Index 0 holds the incident log table, followed by each non-null activity table in ACTIVITIES
     * order. The constructor and init rely on index 0 being the incident table.
     */
    private static final CollectorTable[] TABLES;

    /**
     * Rows for the incident table. init initializes this message and stores it as the
     * CTXT_INCIDENTS_MESSAGE attribute.
     */
    private Message incidents;

    static
    {
	ArrayList tables = new ArrayList();
	CollectorTable table = null;

	table = new CollectorTable("UNX_ORA_INCIDENT_LOG_V1");
	table.addColumn(new Column("TIMESTAMP", Types.VARCHAR, 64, EMPTY));
	table.addColumn(new Column("LEVEL", Types.VARCHAR, 64, EMPTY));
	table.addColumn(new Column("ACTOR", Types.VARCHAR, 128, EMPTY));
	table.addColumn(new Column("DETAILS", Types.VARCHAR, 512, EMPTY));
	tables.add(table);

	// Activities without a table get no entry, so indexes in TABLES, shifted by the incident
	// table, do not always line up with ACTIVITIES indexes.
	for (int i=0; i<ACTIVITIES.length; i++)
	    {
		CollectorTable activityTable = ACTIVITIES[i].getTable();
		
		if (activityTable == null)
		    continue;

		tables.add(activityTable);
	    }

	TABLES = new CollectorTable[tables.size()];

	for (int i = 0; i < TABLES.length; i++){
	    TABLES[i] = (CollectorTable)tables.get(i);
	}
   }

    /**
        Public constructor
    */
    public OracleQueriesV1()
    {
	super();
	log = new Logger(this);
	// The static block fills TABLES before any constructor runs, so index 0 is the incident table
	// here.
	incidents = new Message(TABLES[0].getTableName());
    }

    /**
        Get the collector's tables
    */
    public CollectorTable[] getTables()
    {
	return TABLES;
    }

    /**
        Get the collector's description
    */
    public String getDescription()
    {
	return DESCRIPTION;
    }

    /**
        Get the collector's version
    */
    public int getReleaseNumber()
    {
	return RELEASE;
    }

    protected List getActivities()
    {
	// Arrays.asList gives a fixed-size list view backed by the static ACTIVITIES array, so all
	// collector objects share the same activity instances.
	return Arrays.asList(ACTIVITIES);
    }

    protected void init()
	throws java.io.IOException, CollectorException
    {
	// Base initialization runs first, before any SID lookup below.
	super.init();

	log.logCollectorEntryInformation();
	
	// Each SID name maps to an ArrayList of activities; the String and ArrayList casts further
	// down depend on these types.
	HashMap sidActivities = getCompatibleActivites();

	// CTXT_COLLECTOR_TABLE is set only around InitMessageTask, so it describes the incident table
	// for that call and does not stay set for later tasks.
	setAttribute("CTXT_COLLECTOR_TABLE", TABLES[0]);
	InitMessageTask.getInstance().process(incidents, this);
	removeAttribute("CTXT_COLLECTOR_TABLE");
	setAttribute("CTXT_INCIDENTS_MESSAGE", incidents);

	// Either directory value may be null; the temporary one is used whenever it is set.
	String sqlExecDir = (String) getAttribute("CTXT_DEFAULT_WORKING_DIR");
	String sqlExecTempDir = (String) getAttribute("CTXT_TEMPORARY_WORKING_DIR");

	// the temporary working directory is preferred when it is set
	String execDir = sqlExecTempDir == null ? sqlExecDir : sqlExecTempDir;
	log.debug(M_INIT + "sqlExecDir = " + sqlExecDir);
	log.debug(M_INIT + "sqlExecTempDir = " + sqlExecTempDir);
	log.debug(M_INIT + "execDir = " + execDir);

	Set sidKeySet = sidActivities.keySet();

	for(Iterator i=sidKeySet.iterator(); i.hasNext();)
	    {
		String sid = (String) i.next();
		log.debug(M_INIT+"Oracle SID: " + sid);
		// Index 7 must be non-null and index 6 is read as the release string. A null array or a
		// null index 7 skips the SID without writing a script.
		String sidAtts[] = getSidAttributes(sid);

		// skip SIDs whose attributes are missing
		if (sidAtts == null || sidAtts[7] == null)
		    continue;

		// Script layout: the optional connect prefix, the settings template, one SPOOL block per
		// command, then exit.
		StringBuffer sequence = new StringBuffer();
		
		// checking Oracle version
		if (sidAtts[6].startsWith(R_8_0_4))
		    sequence.append(PREFIX_CONNECT_INTERNAL);

		// main sequence template
		sequence.append(SEQUENCE_TEMPLATE);

		ArrayList activities = (ArrayList) sidActivities.get(sid);

		Iterator iter = activities.iterator();

		while(iter.hasNext())
		    {
			Activity activity = (Activity) iter.next();

			// Activities without a table are skipped, because the spool file name needs the table
			// name.
			if (activity.getTable() == null)
			    continue;

			String activity_name = activity.getClass().getName();
			// The last dot is kept, e.g. "unix.any.oracle.activities.ArchiveV1" becomes
			// ".ArchiveV1". This name is used only for logging.
			activity_name = activity_name.substring(activity_name.lastIndexOf('.'));
			log.debug(M_INIT + "Activity: " + activity_name);

			String activity_commands[] = activity.getCommands();

			if (activity_commands == null)
			    continue;

			for (int j=0; j<activity_commands.length; j++)
			    {
				// Null or blank commands produce no spool block. j still counts them, so a later
				// command keeps its positional suffix.
				if (activity_commands[j] == null || activity_commands[j].trim().length() <= 0)
				    continue;

				sequence.append(SPOOL);
				sequence.append(BLANK);
				sequence.append(execDir);
				// The suffix _j is added only when the activity has more than one command. With
				// execDir "/tmp/", table UNX_ORA_ARCHIVE_V1 and SID ORCL this gives "SPOOL
				// /tmp/UNX_ORA_ARCHIVE_V1_ORCL;". Command 1 of a two-command activity gives
				// "..._1_ORCL". No separator is added after execDir.
				sequence.append(activity.getTable().getTableName()+(activity_commands.length > 1 ? UNDERSCORE+j : EMPTY));
				sequence.append(UNDERSCORE);
				sequence.append(sid);
				sequence.append(SEMICOLON_LF);
				sequence.append(activity_commands[j]);
				sequence.append(SEMICOLON_LF);
				sequence.append(SPOOL_OFF);
				sequence.append(SEMICOLON_LF);
			    }
		    }

		// Ends the SQL*Plus session after the last spool block.
		sequence.append(EXIT_SEMICOLON);

		// Each SID gets a new file, never an existing file or link. The file is written, run and
		// deleted before the next SID is processed.
		File file = File.createTempFile(getClass().getName(), SQL_INIT_FILE_SUFFIX, new File(execDir));
		RandomAccessFile raFile = new RandomAccessFile(file, RW);
		// writeBytes keeps only the low byte of each character, so only plain ASCII script text is
		// written unchanged.
		raFile.writeBytes(sequence.toString());
		raFile.close();

		log.debug(M_INIT + "File content: \n" + sequence.toString());
		log.debug(M_INIT + "---the file is being executed:::");
		log.debug(M_INIT + "file: " + file.getAbsolutePath() + ", sidAtts: " + Arrays.asList(sidAtts));
		// Runs the script with this SID's attributes. The script file is deleted only after this
		// call returns.
		executeQuery(file.getAbsolutePath(), sidAtts);
		log.debug(M_INIT + ":::the file is executed---");

		file.delete();
	    }
    }
}
