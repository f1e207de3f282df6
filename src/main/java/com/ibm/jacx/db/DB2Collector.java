package com.ibm.jacx.db;

import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.SequenceCollector;
import com.ibm.jacx.tasks.AddIncidentTask;
import com.ibm.jacx.tasks.InitMessageTask;
import com.ibm.jacx.util.WinUtility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import win.utils.NoSuchKeyException;
import win.utils.RegistryException;

/**
 * Generic base DB2 Data Collector. The DB2Collector implementation uses DB2
 * provided command line tool db2ilist to discover local DB2 instances. There
 * may be more than one instance installed on client platform. Collector
 * executes its activities for each instance, gathers the resulting client
 * tables and returns them together with the incidents message.
 * <p>
 * Collector class provides infrastructure required by collector activities
 * (subclasses of abstract class Activity). Collector in this implementation
 * establishes collector specific working environment. It does this by
 * discovering DB2 instances and reading for successfully discovered instances:
 * user information, installation parameters, configuration parameters and
 * database directory entries. This context is required at runtime in order to
 * execute queries (tasks) on particular DB2 instance.
 * <p>
 * On collector activities execution in {@link #executeV2() executeV2} the
 * following CTXT_ attributes are used:
 * <ul>
 * <li>CTXT_MESSAGE_DATA
 * <li>CTXT_INSTANCE_FAILS
 * <li>CTXT_COLLECTOR_TABLE
 * <li>CTXT_DB2_INST_ATTS
 * <li>CTXT_DB2_RELEASE
 * <li>CTXT_DB2_OUTPUT_FILE_NAME
 * </ul>
 * Activities are processed with knowledge about their current execution
 * context i.e. instance and release they are processed for.
 */
public abstract class DB2Collector extends SequenceCollector
{	

	private static Logger log = Logger.getLogger( DB2Collector.class );

	private static final String M_TRACE_FREE_DISK_SPACE = "traceFreeDiskSpace() - "; //$NON-NLS-1$
	private static final String M_GET_DB2_INSTANCES = "getDB2Instances() - "; //$NON-NLS-1$
	private static final String M_GET_DB2_LEVEL = "getDB2Level() - "; //$NON-NLS-1$
	private static final String M_ADD_DB_LIST = "addDatabaseList() - "; //$NON-NLS-1$
	private static final String M_EXEC_DB2_CMD = "execDb2Cmd() - "; //$NON-NLS-1$
	private static final String M_GET_COMPATIBLE_ACTIVITIES = "getCompatibleActivites() - "; //$NON-NLS-1$
	private static final String M_INIT = "init() - "; //$NON-NLS-1$
	private static final String M_EXECUTE_V2 = "executeV2() - "; //$NON-NLS-1$
	private static final String MSG_INSTANCE_ACCESS_FAILURE = "access to DB2 instances failed or returned invalid results: "; //$NON-NLS-1$
	private static final String MSG_EXECUTION_ERROR = "Execution of collector instance has failed: "; //$NON-NLS-1$
	private static final String TMP = "tmp"; //$NON-NLS-1$
	private static final String SYSTEM_USR_DIR = System.getProperty( "user.dir" ); //$NON-NLS-1$
	private static final String SCRIPTS = "scripts"; //$NON-NLS-1$
	private static final String OS_NAME = System.getProperty( "os.name" ); //$NON-NLS-1$
	private static final String OS_WIN = "Windows"; //$NON-NLS-1$
	private static final String OS_AIX = "AIX"; //$NON-NLS-1$
	private static final String OS_SUN = "SunOS"; //$NON-NLS-1$
	private static final String OS_LIN = "Linux"; //$NON-NLS-1$

	private static final String[] COMPATIBLE_OS =
	{OS_WIN, OS_AIX, OS_SUN.toUpperCase(), OS_LIN.toUpperCase()};

	private static final HashMap DB2_SEARCH_PATH = new HashMap();

	static
	{
		DB2_SEARCH_PATH.put( OS_AIX, new String[]
		{
			"/usr/lpp", "/usr/opt"
		}); 
		DB2_SEARCH_PATH.put( OS_SUN, new String[]
		{
			"/opt/IBM/db2", "/usr/IBMdb2"
		}); 
		DB2_SEARCH_PATH.put( OS_LIN, new String[]
		{
			"/opt/IBM/db2", "/opt/IBMdb2"
		}); 
	}

	private static final String DB2_SERVICE_PREFIX = "DB2"; //$NON-NLS-1$
	private static final String HKEY_SERVICES = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\"; //$NON-NLS-1$
	private static final String VAL_IMAGE_PATH = "ImagePath"; //$NON-NLS-1$
	private static final String WIN_CMD = "cmd"; //$NON-NLS-1$
	private static final String WIN_FLAG_C = "/C"; //$NON-NLS-1$
	private static final String SHELL_CMD = "/bin/sh"; //$NON-NLS-1$
	private static final String SHELL_FLAG_C = "-c"; //$NON-NLS-1$
	/**
	 * Forces the C locale so DB2 prints the English labels the parsing code searches for, such as
	 * "Path to log files" and "Database name".
	 */
	private static final String SHELL_LANG = "LANG=C "; //$NON-NLS-1$
	private static final String SHELL_SU_CMD = SHELL_LANG + "su - {0} -c \"{1}\""; //$NON-NLS-1$
	private static final String CMD_SU = "su - "; //$NON-NLS-1$
	/**
	 * The doubled single quotes are MessageFormat's escape for one literal quote. The formatted
	 * command is therefore LANG=C perl -e '<code>', with the Perl code single-quoted for the
	 * shell.
	 */
	private static final String SHELL_PERL_CMD = SHELL_LANG + "perl -e ''{0}''"; //$NON-NLS-1$
	/**
	 * Field 8 of the getpwnam list is the login shell. The leading "". stops print from taking the
	 * parenthesised call as its whole argument list, so the [8] slice applies to the call's
	 * result.
	 */
	private static final String PERL_GET_SHELL_CMD = "print \"\".(getpwnam(\"{0}\"))[8];"; //$NON-NLS-1$
	/**
	 * Same form as the shell query; field 7 of the getpwnam list is the home directory.
	 */
	private static final String PERL_GET_HOME_CMD = "print \"\".(getpwnam(\"{0}\"))[7];"; //$NON-NLS-1$

	private static final String SH_SHELL = "sh"; //$NON-NLS-1$
	private static final String CSH_SHELL = "csh"; //$NON-NLS-1$
	private static final String TCSH_SHELL = "tcsh"; //$NON-NLS-1$
	private static final String KSH_SHELL = "ksh"; //$NON-NLS-1$
	private static final String BASH_SHELL = "bash"; //$NON-NLS-1$
	private static final String ZSH_SHELL = "zsh"; //$NON-NLS-1$

	private static final String BACKSLASH = "\\"; //$NON-NLS-1$
	private static final String BLANK = " "; //$NON-NLS-1$
	private static final String SLASH = "/"; //$NON-NLS-1$
	private static final String COLON = ":"; //$NON-NLS-1$
	private static final String REMOTE = "Remote"; //$NON-NLS-1$
	private static final String TRUE = "true"; //$NON-NLS-1$

	// DB2 INSTANCE DETAILS
	// Instance details
	private static final String DB2ILIST = "db2ilist"; //$NON-NLS-1$
	private static final String INSTANCE_HOME_DB2_LEVEL_EXTENDED = ". {0}/sqllib/db2profile; db2level"; //$NON-NLS-1$
	private static final String DB2LS_COMMAND = "/usr/local/bin/db2ls -c"; //$NON-NLS-1$

	private static final String DB2_SCRIPT_FILE = "scm.sql"; //$NON-NLS-1$
	private static final String DB2_OUTPUT_FILE = "scm.out"; //$NON-NLS-1$

	private static final String WIN_GET_INST_OWNER = "db2set i DB2ACCOUNTNAME"; //$NON-NLS-1$

	private static final String DB2LEVEL_EXE = "db2level.exe"; //$NON-NLS-1$
	private static final String DB2CMD = "db2cmd"; //$NON-NLS-1$
	private static final String DB2CMD_FLAGS = " /C /W /I "; //$NON-NLS-1$
	private static final String SQLLIB_DB2PROFILE = ". sqllib/db2profile; "; //$NON-NLS-1$
	private static final String HOME_SQLLIB_DB2PROFILE = ". {0}/sqllib/db2profile; "; //$NON-NLS-1$
	private static final String DB2LEVEL = "db2level"; //$NON-NLS-1$
	private static final String BIN = "bin"; //$NON-NLS-1$

	// db2level
	private static final String DB2LEVEL_EXTENDED = SQLLIB_DB2PROFILE + DB2LEVEL;

	// two forms of connection are available
	private static final String DB2_CONNECT_TO = "db2 connect to "; //$NON-NLS-1$
	private static final String DB2_CONNECT_TO_EXTENDED = SQLLIB_DB2PROFILE + DB2_CONNECT_TO;
	private static final String INSTANCE_HOME_DB2_CONNECT_TO_EXTENDED =
			HOME_SQLLIB_DB2PROFILE + DB2_CONNECT_TO;
	private static final String DB2_RESET = "db2 connect reset "; //$NON-NLS-1$
	private static final String DB2_RESET_EXTENDED = BLANK + SQLLIB_DB2PROFILE
			+ DB2_RESET;
	private static final String INSTANCE_HOME_DB2_RESET_EXTENDED = BLANK + HOME_SQLLIB_DB2PROFILE
			+ DB2_RESET;

	// get configuration
	private static final String DB2_GET_DBM_CFG = "db2 get dbm cfg"; //$NON-NLS-1$
	private static final String DB2_GET_DBM_CFG_EXTENDED =
			SQLLIB_DB2PROFILE + DB2_GET_DBM_CFG;
	private static final String INSTANCE_HOME_DB2_GET_DBM_CFG_EXTENDED =
			HOME_SQLLIB_DB2PROFILE + DB2_GET_DBM_CFG;
	// get configuration
	private static final String DB2_GET_DB_CFG_FOR = "db2 get db cfg for "; //$NON-NLS-1$
	private static final String DB2_GET_DB_CFG_FOR_EXTENDED =
			SQLLIB_DB2PROFILE + DB2_GET_DB_CFG_FOR;
	private static final String INSTANCE_HOME_DB2_GET_DB_CFG_FOR_EXTENDED =
			HOME_SQLLIB_DB2PROFILE + DB2_GET_DB_CFG_FOR;

	// list databases on instance
	private static final String DB2_LIST_DB_DIR = "db2 list db directory"; //$NON-NLS-1$
	private static final String DB2_LIST_DB_DIR_EXTENDED =
			SQLLIB_DB2PROFILE + DB2_LIST_DB_DIR;
	private static final String INSTANCE_HOME_DB2_LIST_DB_DIR_EXTENDED =
			HOME_SQLLIB_DB2PROFILE + DB2_LIST_DB_DIR;

	private static final String DB2_LIST_DB_DIR_ON =
			"db2 list db directory on "; //$NON-NLS-1$
	private static final String DB2_LIST_DB_DIR_ON_EXTENDED =
			SQLLIB_DB2PROFILE + DB2_LIST_DB_DIR_ON;
	private static final String INSTANCE_HOME_DB2_LIST_DB_DIR_ON_EXTENDED =
			HOME_SQLLIB_DB2PROFILE + DB2_LIST_DB_DIR_ON;

	// 0 - script file, 1 - output file
	private static final String DB2_FLAG_TVF = "db2 -tvf {0} -r {1}"; //$NON-NLS-1$
	private static final String SET_DB2INSTANCE = "set DB2INSTANCE="; //$NON-NLS-1$
	private static final String CMD_SEPARATOR = " && "; //$NON-NLS-1$
	private static final String DB2_VERS_PREFIX = "\"DB2 v"; //$NON-NLS-1$
	private static final String DB2_FIXPACK_PREFIX = "FixPak \""; //$NON-NLS-1$
	private static final String QUOTE = "\""; //$NON-NLS-1$
	private static final String EMPTY = ""; //$NON-NLS-1$
	private static final String EQ = "="; //$NON-NLS-1$
	private static final String DOT = ".";
	private static final String B_OPEN = "["; //$NON-NLS-1$
	private static final String B_CLOSE = "]"; //$NON-NLS-1$
	private static final String SINGLE_QUOTE = "'"; //$NON-NLS-1$
	private static final String SUCCESS = "Instance processed successfully."; //$NON-NLS-1$
	private static final String ERROR = "Instance processing failed."; //$NON-NLS-1$

	public static final String INST_ATT_NAME = "inst.name"; //$NON-NLS-1$
	public static final String INST_ATT_OWNER = "inst.owner"; //$NON-NLS-1$
	public static final String INST_ATT_HOME = "inst.home"; //$NON-NLS-1$
	public static final String INST_ATT_SHELL = "inst.shell"; //$NON-NLS-1$
	public static final String INST_ATT_STANDARD_SHELL = "inst.standard_shell"; //$NON-NLS-1$
	public static final String INST_ATT_BIN_HOME = "db2home.bin"; //$NON-NLS-1$
	public static final String INST_ATT_INST_DIR = "db2inst.dir"; //$NON-NLS-1$
	public static final String INST_ATT_SYSADM_GRP = "sysadm.group"; //$NON-NLS-1$
	public static final String INST_ATT_SYSCTRL_GRP = "sysctrl.group"; //$NON-NLS-1$
	public static final String INST_ATT_SYSMAINT_GRP = "sysmaint.group"; //$NON-NLS-1$
	public static final String INST_ATT_SVCENAME = "svce.name"; //$NON-NLS-1$
	public static final String INST_ATT_AUTH = "authentication"; //$NON-NLS-1$
	public static final String INST_ATT_CAT_NOAUTH = "catalog.noauth"; //$NON-NLS-1$
	public static final String INST_ATT_DB_LIST = "databases.list"; //$NON-NLS-1$

	private static final String[][] DB2_CFG_KEYS = new String[][]
	{
		{
			INST_ATT_SYSADM_GRP, "SYSADM_GROUP"
		},
		{
			INST_ATT_SYSCTRL_GRP, "SYSCTRL_GROUP"
		},
		{
			INST_ATT_SYSMAINT_GRP, "SYSMAINT_GROUP"
		},
		{
			INST_ATT_SVCENAME, "SVCENAME"		}, //$NON-NLS-2$  //$NON-NLS-3$
		{
			INST_ATT_AUTH, "AUTHENTICATION"		}, //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
		{
			INST_ATT_CAT_NOAUTH, "CATALOG_NOAUTH"		}
	}; //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$

	// DB2 DATABASE DETAILS
	// database details
	private static final String[] ARCHIVED_LOGS_PARAMS = new String[]
	{"LOGARCHMETH1", "LOGARCHMETH2", "FAILARCHPATH"
	}; //$NON-NLS-1$  //$NON-NLS-2$    //$NON-NLS-3$

	public static final String DB_ATT_NAME = "db.name"; //$NON-NLS-1$
	public static final String DB_ATT_ALIAS = "db.alias"; //$NON-NLS-1$
	public static final String DB_ATT_DIR_ENTRY_TYPE = "dir.entry.type"; //$NON-NLS-1$
	public static final String DB_ATT_DRIVE = "db.drive"; //$NON-NLS-1$
	public static final String DB_ATT_LOCAL_DB_DIR = "local.db.dir"; //$NON-NLS-1$
	public static final String DB_ATT_DB_DIR = "db.dir"; //$NON-NLS-1$
	private static final String INSTANCE = "INSTANCE";

	// the array below contains keys used for discovering DB2 database details
	// from output of command db2 list db directory
	private static final String[][] DB2_LIST_DB_DIR_KEYS = new String[][]
	{
		{
			DB_ATT_NAME, "Database name"		}, //$NON-NLS-2$
		{
			DB_ATT_ALIAS, "Database alias"		}, //$NON-NLS-2$
		{
			DB_ATT_DIR_ENTRY_TYPE, "Directory entry type"		}, //$NON-NLS-2$
		{
			DB_ATT_DRIVE, "Database drive"		}, //$NON-NLS-2$
		{
			DB_ATT_LOCAL_DB_DIR, "Local database directory"		}, //$NON-NLS-2$
		{
			DB_ATT_DB_DIR, "Database directory"		}
	}; //$NON-NLS-2$

	// login shells on which db2 commands are run via su
	private static final Set shells = new HashSet();

	static
	{
		shells.add(SH_SHELL);
		shells.add(CSH_SHELL);
		shells.add(TCSH_SHELL);
		shells.add(KSH_SHELL);
		shells.add(BASH_SHELL);
		shells.add(ZSH_SHELL);
	}

	private static final String DB_ENTRY_MARKER = "entry:"; //$NON-NLS-1$

	public static final String DB_ATT_PATH_TO_LOG = "log.files.path"; //$NON-NLS-1$
	public static final String DB_ATT_PATH_TO_ARCHIVED_LOG = "archived.logs.files.path"; //$NON-NLS-1$
	private static final String DB_ATT_PATH_TO_LOG_KEY = "Path to log files"; //$NON-NLS-1$

	private static final String NO_DB2_INSTALLATIONS = "no local db2 installations"; //$NON-NLS-1$
	private static final String NO_DB2_INSTALLATIONS_MESSAGE = "No local DB2 installations found on client machine."; //$NON-NLS-1$
	private static final String DB2LEVEL_MESSAGE = "There is no correct output from the \"{0}\" command."; //$NON-NLS-1$
	private static final String INSTANCE_NOT_FOUND_MESSAGE = "local DB2 instance \"{0}\" is not found"; //$NON-NLS-1$
	private static final String PROFILE_NOT_FOUND_1 = "sqllib/db2profile"; //$NON-NLS-1$
	private static final String PROFILE_NOT_FOUND_2 = "not found"; //$NON-NLS-1$

	public static final String CTXT_DB2_INST_ATTS = "CTXT_DB2_INST_ATTS"; //$NON-NLS-1$
	public static final String CTXT_DB2_RELEASE = "CTXT_DB2_RELEASE";
	public static final String CTXT_DB2_FIXPACK = "CTXT_DB2_FIXPACK";
	public static final String CTXT_DEFAULT_WORKING_DIR = "CTXT_DEFAULT_WORKING_DIR"; //$NON-NLS-1$
	public static final String CTXT_INSTANCE_FAILS = "CTXT_INSTANCE_FAILS"; //$NON-NLS-1$
	public static final String CTXT_DB2_OUTPUT_FILE_NAME = "CTXT_DB2_OUTPUT_FILE_NAME"; //$NON-NLS-1$

	/**
	 * Returns list of OS names the Collector supports.
	 * 
	 * @return list of compatible OS names
	 */
	public String[] getCompatibleOS()
	{
		return COMPATIBLE_OS;
	}

	/**
	 * Traces free space at specified location. The free space is required for
	 * DB2 command file output. The only argument is the path to the directory
	 * which free space amount is required. The command executed is:
	 * <code>df [directory]</code>
	 * 
	 * @param dir location
	 * @exception IOException initialization errors
	 */
	private void traceFreeDiskSpace(String dir) throws IOException
	{
		// Called only from init in debug mode; the output lines go to the log unparsed.
		String cmd = ("df ").concat(dir); //$NON-NLS-1$
		log.debug(M_TRACE_FREE_DISK_SPACE.concat("execute '").concat(cmd).concat("'")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		Iterator it = exec(cmd);

		while (it.hasNext())
		{
			log.debug(M_TRACE_FREE_DISK_SPACE.concat((String) it.next()));
		}
	}

	/**
	 * Prepares the working directory and discovers the local DB2 instances.
	 * 
	 * @exception IOException initialization failures
	 * @exception LocalizedException initialization failures
	 */
	protected void init() throws IOException, LocalizedException
	{
		super.init();

		log.debug("Collector release number - " + getReleaseNumber()); //$NON-NLS-1$

		if (log.isDebugEnabled())
		{
			log.debug(("starting '").concat(OS_NAME).concat(("' specific initialization ..."))); //$NON-NLS-1$ //$NON-NLS-2$
		}

		try
		{
			// working directory for the DB2 script and its output
			if (OS_NAME.startsWith(OS_WIN))
			{
				// Windows uses <user.dir>\scripts\<class name>\ and other systems use /tmp/. Both
				// end in a separator because file names are appended directly.
				sqlExecDir = SYSTEM_USR_DIR + File.separator + SCRIPTS
						+ File.separator + getClass().getName() + File.separator;
			}
			else
			{
				sqlExecDir = File.separator + TMP + File.separator;

				if (log.isDebugEnabled())
				{
					// Free space is only traced, never checked.
					traceFreeDiskSpace(sqlExecDir);
				}
			}

			scriptFile = new File(sqlExecDir + DB2_SCRIPT_FILE);
			outputFile = new File(sqlExecDir + DB2_OUTPUT_FILE);

			this.setAttribute(DB2Collector.CTXT_DEFAULT_WORKING_DIR, sqlExecDir);

			if (log.isDebugEnabled())
			{
				log.debug((M_INIT).concat(("current working directory: ")).concat(sqlExecDir)); //$NON-NLS-1$
				log.debug((M_INIT).concat(("search for local DB2 installations and get information about release levels and instances"))); //$NON-NLS-1$
			}

			// get DB2 instance details
			instances = getDB2Instances();

			// Instances with an unreadable release are also in the map, so only an empty scan
			// leads here.
			if (instances.size() == 0)
			{
				throw new LocalizedException(DB2Collector.NO_DB2_INSTALLATIONS, "CTXT_COLLECTOR_MESSAGES_CATALOGUE", DB2Collector.NO_DB2_INSTALLATIONS_MESSAGE);
			}

			compatibleActivities = getCompatibleActivites();
		}
		catch (final LocalizedException le)
		{
			// Passed through unchanged so executeV2 can report it as an incident. Every other
			// failure becomes an IOException carrying its message, or "null" when it had none.
			throw le;
		}
		catch (final Throwable e)
		{
			if (log.isDebugEnabled())
			{
				log.debug((DB2Collector.MSG_INSTANCE_ACCESS_FAILURE), e);
			}

			throw new IOException(DB2Collector.MSG_INSTANCE_ACCESS_FAILURE
					.concat(String.valueOf(e.getMessage())));
		}

		if (log.isDebugEnabled())
		{
			log.debug((M_INIT));
			log.debug((M_INIT).concat(("DB2 configuration:"))); //$NON-NLS-1$
			log.debug((M_INIT));

			int relPtr = 0;

			// list db2 releases

			for (final Iterator releases = instances.keySet().iterator(); releases
					.hasNext();)
			{

				String release = (String) releases.next();

				if (release != null)
				{
					// log DB2 release level
					log.debug((M_INIT).concat(B_OPEN).concat(
							"DB2_REL ").concat(String.valueOf(relPtr++)).concat(B_CLOSE).concat( //$NON-NLS-1$ //$NON-NLS-2$
							" DB2 v").concat(release)); //$NON-NLS-1$
					log.debug((M_INIT));
				}

				ArrayList instList = (ArrayList) instances.get(release);

				HashMap instAtts;

				Iterator it;
				Iterator it1;

				String instKey;

				int ptr = -1;

				for (it = instList.iterator(); it.hasNext();)
				{

					instAtts = (HashMap) it.next();
					ptr++;

					for (it1 = instAtts.keySet().iterator(); it1.hasNext();)
					{
						instKey = (String) it1.next();

						log.debug((M_INIT).concat(B_OPEN).concat(
								"DB2_INST ").concat(String.valueOf(ptr)).concat(B_CLOSE).concat( //$NON-NLS-1$ //$NON-NLS-2$
								SINGLE_QUOTE).concat(instKey).concat(
								"' = '").concat( //$NON-NLS-1$
								String.valueOf(instAtts.get(instKey))).concat(
								SINGLE_QUOTE));

					}
					log.debug((M_INIT));
				}
			}

		}
	}

	/**
	 * Returns the set of locations to search for DB2 installations on AIX,
	 * Solaris and Linux: the OS specific default locations plus the
	 * installation paths reported by
	 * <code>/usr/local/bin/db2ls -c</code>
	 * 
	 * @return a set with pathes
	 * @exception IOException thrown on OS command line operation errors
	 */
	private Set getSearchPathes() throws IOException
	{
		HashSet pathes = new HashSet();
		Iterator it;
		String line;
		// Only AIX, SunOS and Linux have entries, keyed by the exact os.name value, so this method
		// must not be reached on other systems.
		String[] seeds = (String[]) DB2_SEARCH_PATH.get(OS_NAME);

		pathes.addAll(Arrays.asList(seeds));
		String[] cmd = new String[]
		{ SHELL_CMD, SHELL_FLAG_C, DB2LS_COMMAND
		};

		for (it = exec(cmd); it.hasNext();)
		{
			// Only lines starting with "/" are taken, cut at the first ":". For example,
			// "/opt/ibm/db2/V9.7:rest" adds "/opt/ibm/db2/V9.7".
			if ((line = (String) it.next()).startsWith(SLASH))
			{
				int index;

				if ((index = line.indexOf(COLON)) > 0)
				{
					pathes.add(line.substring(0, index).trim());
				}
				else
				{
					pathes.add(line.trim());
				}
			}
		}

		return pathes;
	}

	/**
	 * Returns all DB2 instances on client platform, grouped by DB2 release
	 * level. Each instance is described by a HashMap of INST_ATT_* attributes;
	 * instances whose release level can't be read are stored under the
	 * <code>null</code> release.
	 * 
	 * @return a HashMap of release to ArrayList of instance configurations
	 * @exception IOException thrown on false results on command line operations
	 *            execution
	 */
	private HashMap getDB2Instances() throws IOException
	{

		HashMap instances = new HashMap();
		// Holds each DB2 bin directory once, so several services or find hits for one installation
		// run db2ilist only once.
		HashSet filter = new HashSet();
		Iterator it;
		String db2BinHome;
		String release;
		String db2ilist;
		String cmd[] = null;
		HashMap instAtts;
		ArrayList instList;
		File binHome;
		File db2level;

		if (OS_NAME.startsWith(OS_WIN))
		{
			// get DB2 registry entry details - bin home
			Iterator it1;
			String path;
			String hkey = null;
			WinUtility util = new WinUtility();

			if (log.isDebugEnabled())
			{
				log.debug((M_GET_DB2_INSTANCES).concat(("read Windows registry entries")));
			}

			try
			{
				// get all DB2 services available
				for (it1 = util.getRegServices(DB2Collector.DB2_SERVICE_PREFIX); it1.hasNext();)
				{

					hkey = HKEY_SERVICES.concat(((String) it1.next()).trim());

					// if service is DB2 service get its run time image path
					// and extract DB2 executables home (e.g.: db2level, db2icrt,
					// db2ilist, db2set etc.)
					path = util.getRegValueData(hkey, DB2Collector.VAL_IMAGE_PATH);

					if (path != null)
					{
						// Takes the directory part of ImagePath, lowercased and including the last
						// backslash. getAbsolutePath then drops that backslash, so
						// "C:\SQLLIB\BIN\x.exe" is filtered as "c:\sqllib\bin".
						binHome = new File(path.substring(0, path
								.lastIndexOf(BACKSLASH) + 1).toLowerCase());

						if (!filter.contains(binHome.getAbsolutePath())
								&& binHome.exists())
						{
							filter.add(binHome.getAbsolutePath());
						}
					}
				}

				cmd = new String[]
				{WIN_CMD, WIN_FLAG_C, null
				};            
			}
			catch (NoSuchKeyException e)
			{
				if (log.isDebugEnabled())
				{
					log
							.debug((M_GET_DB2_INSTANCES)
									.concat(("no such registry key '"))
									.concat(String.valueOf(hkey)).concat(SINGLE_QUOTE));
				}
				throw new IOException(e.getMessage());
			}
			catch (RegistryException e)
			{
				if (log.isDebugEnabled())
				{
					log.debug((M_GET_DB2_INSTANCES).concat(("error accessing registry")));
				}
				throw new IOException(e.getMessage());
			}
		}
		else
		{
			// search the installation locations for db2ilist
			Iterator it1;
			String path;
			String find;

			for (it1 = getSearchPathes().iterator(); it1.hasNext();)
				{

					path = (String) it1.next();

					if (log.isDebugEnabled())
					{
						log.debug((M_GET_DB2_INSTANCES).concat(
								"search path ").concat(SINGLE_QUOTE).concat( //$NON-NLS-1$
								path).concat(SINGLE_QUOTE));
					}

					// Only hits below a bin directory are kept. grep -v grep drops any line that
					// itself contains "grep".
					find = "find " + path
							+ " -name \"db2ilist\" | grep /bin/ | grep -v grep";  

					for (it = exec(new String[]
					{SHELL_CMD, SHELL_FLAG_C, find
					}); it.hasNext();)
					{

						db2ilist = (String) it.next();

						if (log.isDebugEnabled())
						{
							log.debug((M_GET_DB2_INSTANCES).concat(
									"db2ilist ").concat(SINGLE_QUOTE).concat( //$NON-NLS-1$
									db2ilist).concat(SINGLE_QUOTE));
						}

						// Keeps the trailing separator: "/opt/IBM/db2/V9.1/bin/db2ilist" gives
						// "/opt/IBM/db2/V9.1/bin/".
						db2BinHome = db2ilist.substring(0, db2ilist
								.lastIndexOf(File.separator) + 1);

						if (filter.contains(db2BinHome))
						{
							continue;
						}

						filter.add(db2BinHome);
					}
				}

			cmd = new String[]
			{ SHELL_CMD, SHELL_FLAG_C, null    };


		}


		for (it = filter.iterator(); it.hasNext();)
		{

			db2BinHome = (String) it.next();

			release = null;

			if (log.isDebugEnabled())
			{
				log.debug((M_GET_DB2_INSTANCES).concat(
						"DB2 binary home directory: ").concat(
						db2BinHome));
			}

			db2level = new File(db2BinHome + File.separator
					+ (OS_NAME.startsWith(OS_WIN) ? DB2LEVEL_EXE : DB2LEVEL));


			if (!db2level
					.exists())
			{

				if (log.isDebugEnabled())
				{
					log.debug((M_GET_DB2_INSTANCES).concat(
							SINGLE_QUOTE).concat(
									db2level.getAbsolutePath()).concat(
											DB2Collector.SINGLE_QUOTE).concat(" does not exist, skipping...")); //$NON-NLS-1$  //$NON-NLS-2$
				}

				continue;
			}

			instList = null;

			// process all instances available and set release
			// db2ilist

			cmd[2] = db2BinHome + File.separator + DB2Collector.DB2ILIST;    

			for (final Iterator instances_it = exec(cmd); instances_it.hasNext();)
			{

				instAtts = new HashMap();

				final String inst = (((String) instances_it.next()).trim());

				if (log.isDebugEnabled())
				{
					log.debug((M_GET_DB2_INSTANCES).concat("db2ilist > ")
							.concat(inst)); //$NON-NLS-1$ //$NON-NLS-2$
				}

				release = getDB2Level(db2level.getAbsolutePath(), inst, instAtts);

				instAtts.put(INST_ATT_NAME, inst);

				if (release != null)
				{
					// OK i.e. release is not null
					instAtts.put(INST_ATT_BIN_HOME, db2BinHome);
					// Strips "bin" and the separator before it: "/opt/IBM/db2/V9.1/bin/" becomes
					// "/opt/IBM/db2/V9.1". "bin" must occur after the first character of the path,
					// otherwise substring throws.
					instAtts.put(INST_ATT_INST_DIR, db2BinHome
							.substring(0, db2BinHome.lastIndexOf(BIN) - 1));

					String instHome = (String) instAtts.get(INST_ATT_HOME);

					String getDbmCfg = this.isShellStandard ? DB2_GET_DBM_CFG_EXTENDED
							: MessageFormat.format(INSTANCE_HOME_DB2_GET_DBM_CFG_EXTENDED, new Object[]
							{ instHome });

					// db2 get dbm cfg
					for (final Iterator it1 = execDb2Cmd(db2BinHome, //$NON-NLS-1$ 
							inst, null, new String[]
							{ getDbmCfg
							}, instHome); 

					it1.hasNext();)
					{

						final String s = ((String) it1.next()).trim();

						if (log.isDebugEnabled())
						{
							log.debug(("db2 get dbm cfg > ").concat(s)); //$NON-NLS-1$
						}

						if (s.length() == 0)
						{
							continue;
						}

						for (int i = 0; i < DB2_CFG_KEYS.length; i++)
						{

							// Per line, the first key in DB2_CFG_KEYS order that occurs wins. The
							// value is everything after the first "=", so "... (SVCENAME) =
							// db2c_x" gives "db2c_x". A later line holding the same key overwrites
							// the earlier value.
							if (s.indexOf(DB2_CFG_KEYS[i][1]) > -1)
							{

								final String cfgAtt = (s.substring(s
										.indexOf(EQ) + 1, s.length())).trim();

								instAtts.put(DB2_CFG_KEYS[i][0], cfgAtt);

								if (log.isDebugEnabled())
								{
									log.debug((M_GET_DB2_INSTANCES).concat(
											B_OPEN).concat(inst).concat(
											B_CLOSE).concat(SINGLE_QUOTE)
											.concat(DB2_CFG_KEYS[i][0]).concat(
													"' = '").concat( //$NON-NLS-1$
													cfgAtt).concat(
															SINGLE_QUOTE));
								}

								break;
							}
						}
					}

					// list databases on instance
					addDatabaseList(instAtts);

					addInstanceOwner(instAtts);

					// add database list to release:instance table
					instList = (ArrayList) instances.get(release);
					instList = instList == null ? new ArrayList() : instList;

					instList.add(instAtts);
					instances.put(release, instList);
				}
				else
				{

					// Instances whose release can't be read are kept under the null key. executeV2
					// skips that key, but init still counts these instances as found.
					instList = (ArrayList) instances.get(release);
					instList = instList == null ? new ArrayList() : instList;

					instList.add(instAtts);
					instances.put(release, instList);
				}
			}

		}

		return instances;
	}

	private void addInstanceOwner(HashMap instAtts) throws IOException
	{
		String db2BinHome;
		String inst;
		String cmd;

		inst = (String) instAtts.get(INST_ATT_NAME);
		db2BinHome = (String) instAtts.get(INST_ATT_BIN_HOME);

		if (OS_NAME.startsWith(OS_WIN))
		{
			// instance owner - db2set i DB2ACCOUNTNAME
			cmd = db2BinHome + File.separator + WIN_GET_INST_OWNER;

			for (final Iterator it2 = exec(cmd); it2.hasNext();)
			{
				final String owner = (((String) (it2.next()))); //$NON-NLS-1$

				instAtts
						.put(
								DB2Collector.INST_ATT_OWNER,
								(owner == null || owner.trim().length() == 0) ? inst
										: owner.substring(owner
												.lastIndexOf(File.separator) + 1,
												owner.length()).toUpperCase());

				break;
			}
		}
		else
		{
			// Elsewhere the owner is the instance name, which is the user su switches to in
			// executeV2.
			instAtts.put(DB2Collector.INST_ATT_OWNER, inst);
		}
	}

	/**
	 * Reads login shell, home directory and DB2 release level of an instance.
	 * 
	 * @param db2level path to the db2level executable
	 * @param instance instance name
	 * @param attributes instance attributes to be updated
	 * @return DB2 release level or <code>null</code> if it can't be read
	 */
	private String getDB2Level(String db2level, String instance, Map attributes)
			throws IOException
	{
		String release = null;
		Iterator it = null;
		String s = null;
		String actor = null;
		String instHome = null;
		String shell = null;
		String cmd = null;

		if (OS_NAME.startsWith(OS_WIN))
		{
			it = exec(db2level);
			release = getDB2ReleaseNumber(it);
		}
		else
		{
			s = MessageFormat.format(PERL_GET_SHELL_CMD, new Object[]
			{ instance
			});
			cmd = MessageFormat.format(SHELL_PERL_CMD, new Object[]
			{ s
			});

			if (log.isDebugEnabled())
			{
				log.debug((M_GET_DB2_LEVEL).concat(SINGLE_QUOTE).concat(cmd)
						.concat(SINGLE_QUOTE));
			}

			it = exec(new String[]
			{ SHELL_CMD, SHELL_FLAG_C, cmd
			});

			shell = ((String) it.next()).trim();

			if (log.isDebugEnabled())
			{
				log.debug(instance.concat(
						" shell > ").concat(shell)); //$NON-NLS-1$  //$NON-NLS-2$
			}

			attributes.put(DB2Collector.INST_ATT_SHELL, shell);
			
			// extract shell name
			s = shell.substring(shell.lastIndexOf(SLASH) + 1);
			
			// check whether instances is started on standard shell
			this.isShellStandard = shells.contains(s);

			attributes.put(DB2Collector.INST_ATT_STANDARD_SHELL, new Boolean(
					this.isShellStandard));

			s = MessageFormat.format(PERL_GET_HOME_CMD, new Object[]
			{ instance
			});
			cmd = MessageFormat.format(SHELL_PERL_CMD, new Object[]
			{ s
			});

			if (log.isDebugEnabled())
			{
				log.debug((M_GET_DB2_LEVEL).concat(SINGLE_QUOTE).concat(cmd)
						.concat(SINGLE_QUOTE));
			}

			it = exec(new String[]
			{ SHELL_CMD, SHELL_FLAG_C, cmd
			});

			instHome = ((String) it.next()).trim();

			if (log.isDebugEnabled())
			{
				log.debug(instance.concat(
						" home > ").concat(instHome));
			}

			attributes.put(DB2Collector.INST_ATT_HOME, instHome);

			if (this.isShellStandard)
			{
				// get db2level
				// e.g. su - master -c ". sqllib/db2profile;db2level"
				cmd = MessageFormat.format(SHELL_SU_CMD, new Object[]
				{ instance, DB2LEVEL_EXTENDED
				});
			}
			else
			{
				// get db2level
				// e.g. . /home/db2inst1/sqllib/db2profile; db2level
				cmd = MessageFormat.format(INSTANCE_HOME_DB2_LEVEL_EXTENDED,
						new Object[]
						{ instHome
						});
			}

			// TRACE BEGIN
			if (log.isDebugEnabled())
			{
				log.debug((M_GET_DB2_LEVEL).concat(SINGLE_QUOTE).concat(
						SHELL_CMD).concat(BLANK).concat(SHELL_FLAG_C).concat(
						BLANK).concat(QUOTE).concat(cmd).concat(QUOTE).concat(
						SINGLE_QUOTE));
			}
			// TRACE END

			List errors = new java.util.ArrayList();
			
			release = getDB2ReleaseNumber(
					exec(new String[]
					{ SHELL_CMD, SHELL_FLAG_C, cmd
					}, null,
					null, errors)
					.iterator());
			
			if (release == null)
			{
				StringBuffer sb = new StringBuffer();
				it = errors.iterator();
				while (it.hasNext()) {
					sb.append((String)it.next());
				}
				String error = sb.toString().trim();
				if (log.isDebugEnabled() && error.length() > 0)
		        {
		           log.debug(("Error line:").concat(error));
		        }

				// A missing sqllib/db2profile means the name listed by db2ilist has no usable
				// instance. This case is reported as INFO rather than ERROR.
				if (error.indexOf(PROFILE_NOT_FOUND_1) > -1
						&& error.indexOf(PROFILE_NOT_FOUND_2) > -1)
				{

					if (log.isDebugEnabled())
					{
						log.debug("profile is not found");
					}

					actor = getClass().getName();

					actor = instance + BLANK + B_OPEN
							+ actor.substring(actor.lastIndexOf(DOT) + 1, actor.length())
							+ B_CLOSE;

					// AddIncidentTask reads CTXT_INCIDENT_DETAILS, so the attribute is set just
					// before each call and removed just after it. Every incident in this class
					// follows the same pattern.
					setAttribute(
							"CTXT_INCIDENT_DETAILS",
							new String[]
							{ "INFO",
									actor,
									MessageFormat.format(DB2Collector.INSTANCE_NOT_FOUND_MESSAGE,
											new Object[]
											{ instance
											})
							});

					AddIncidentTask.getInstance().process(
							(Message) getAttribute("CTXT_INCIDENTS_MESSAGE"),
							this);

					// remove CTXT_INCIDENT_DETAILS
					removeAttribute("CTXT_INCIDENT_DETAILS");
				}


				else
				{

					if (log.isDebugEnabled())
					{
						log.debug("profile is found");
					}
					
					// In error file
					// put instance name, then name of collector and error
					// message
					actor = getClass().getName();

					actor = instance + BLANK
							+ B_OPEN
							+ actor.substring(actor.lastIndexOf(DOT) + 1,
									actor.length()) + B_CLOSE;

					setAttribute(
							"CTXT_INCIDENT_DETAILS",
							new String[]
							{
									"ERROR",
									actor,
									(this.isShellStandard ? MessageFormat.format(DB2LEVEL_MESSAGE,
											new Object[]
											{ DB2LEVEL_EXTENDED
											})
											: MessageFormat.format(
													DB2LEVEL_MESSAGE,
													new Object[]
													{ cmd
													}))
							});

					AddIncidentTask.getInstance().process(
							(Message) getAttribute("CTXT_INCIDENTS_MESSAGE"),
							this);

					// remove CTXT_INCIDENT_DETAILS
					removeAttribute("CTXT_INCIDENT_DETAILS");

					// Under su, a second ERROR incident with the generic instance failure text is
					// added.
					if (this.isShellStandard)
					{
						setAttribute("CTXT_INCIDENT_DETAILS",
								new String[]
								{ "ERROR",
										actor, DB2Collector.ERROR
								});

						AddIncidentTask.getInstance().process(
								(Message) getAttribute("CTXT_INCIDENTS_MESSAGE"),
								this);

						// remove CTXT_INCIDENT_DETAILS
						removeAttribute("CTXT_INCIDENT_DETAILS");

					}

				}
			}// end if 

		}

		// TRACE BEGIN
		if (log.isDebugEnabled())
		{
			if (release != null)
			{
				log.debug((M_GET_DB2_INSTANCES).concat(
						"DB2 release level: DB2 v").concat(release));
			}
			else
			{
				log.debug((M_GET_DB2_INSTANCES).concat("can't get DB2 release level"));
			}
		}
		// TRACE END

		return release;
	}

	/**
	 * Reads DB2 release and fix pack level from db2level output. The fix pack
	 * level ("-1" if not found) is set as CTXT_DB2_FIXPACK attribute.
	 * 
	 * @param iter db2level output lines
	 * @return DB2 release level or <code>null</code> if not found
	 */
	private String getDB2ReleaseNumber(Iterator iter)
	{
		StringBuffer sb = new StringBuffer();
		String release = null;
		String fixpack = "-1"; //$NON-NLS-1$

		while (iter.hasNext())
		{
			sb.append((String) iter.next());
		}

		String st = sb.toString();

		if (log.isDebugEnabled())
		{
			log.debug((M_GET_DB2_INSTANCES).concat("db2level > ").concat(st)); //$NON-NLS-1$  //$NON-NLS-2$
		}

		int index = -1;

		// check whether db2level output is correct
		// "DB2 v8.1.6.2" +
		if ((index = st.indexOf(DB2_VERS_PREFIX)) > -1)
		{
			int quoteIndex;

			release = st.substring(index + DB2_VERS_PREFIX.length());
			
			quoteIndex = release.indexOf(QUOTE);
			// Without a closing quote the release becomes the empty string, not null, so the
			// instance still counts as having a release level.
			release = release.substring(0, quoteIndex > -1 ? quoteIndex : 0);  
		}

		// get fix pack level
		if ((index = st.indexOf(DB2_FIXPACK_PREFIX)) > -1)
		{
			fixpack = st.substring(index + DB2_FIXPACK_PREFIX.length());
			int quoteIndex = fixpack.indexOf(QUOTE);

			// For example, FixPak "6" yields "6". A missing closing quote yields the empty string.
			fixpack = fixpack.substring(0, quoteIndex > -1 ? quoteIndex : 0);

			if (log.isDebugEnabled())
			{
				log.debug((M_GET_DB2_INSTANCES).concat("DB2 FixPak: ").concat(
						fixpack));
			}
		}

		// Written on every call, so the attribute holds the fix pack of the instance read last.
		// "-1" means no FixPak marker was found.
		this.setAttribute(DB2Collector.CTXT_DB2_FIXPACK, fixpack);

		return release;
	}

	/**
	 * Updates database details by key=value pair retreived from string s. The
	 * key should meet one of <code>DB2_LIST_DB_DIR_KEYS</code> attributes.
	 * @param s string with value contained
	 * @param dbAtts details to be updated
	 */
	private void addDatabaseDirectoryDetails(String s, HashMap dbAtts)
	{
		int index = -1;
		String value;

		for (int i = 0; i < DB2_LIST_DB_DIR_KEYS.length; i++)
		{
			if (s.length() > 0
					&& s.indexOf(DB2_LIST_DB_DIR_KEYS[i][1]) > -1
					&& (index = s.indexOf(DB2Collector.EQ)) > -1)
			{
				// The first key in DB2_LIST_DB_DIR_KEYS order that occurs in the line wins. The
				// value is everything after the first "=", so "Database alias = SAMPLE" gives
				// "SAMPLE". Lines without "=" change nothing.
				value = s.substring(index + 1, s.length()).trim();
				dbAtts.put(DB2_LIST_DB_DIR_KEYS[i][0], value);
				break;
			}
		}
	}

	/**
	 * Adds the local DB2 databases to instance configuration. The
	 * configuration parameter name is INST_ATT_DB_LIST, value is an ArrayList
	 * of HashMaps, each having database directory attributes, path to log
	 * files and paths to archived log files.
	 * <p>
	 * Remote database entries are skipped; the list is only added if at least
	 * one local database is found.
	 * 
	 * @param instAtts HashMap containing instance configuration parameters
	 * @exception IOException DB2 command line errors
	 */
	private void addDatabaseList(HashMap instAtts) throws IOException
	{
		String name;
		String db2BinHome;

		ArrayList databases = null;
		Iterator it;
		Iterator dbDirDetails;
		Iterator dbCfgDetails;

		String s;
		String cfg;
		String dbName;
		String instHome;

		HashMap dbAtts;

		name = (String) instAtts.get(INST_ATT_NAME);
		db2BinHome = (String) instAtts.get(INST_ATT_BIN_HOME);        

		// redirect the output of db2 list db directory into var
		databases = new ArrayList();
		dbAtts = new HashMap();

		instHome = (String) instAtts.get(INST_ATT_HOME);

		String db2ListDir = this.isShellStandard ? DB2_LIST_DB_DIR_EXTENDED
				: MessageFormat.format(INSTANCE_HOME_DB2_LIST_DB_DIR_EXTENDED, new Object[]
				{ instHome
				});

		it = execDb2Cmd(db2BinHome, name, null, new String[]
		{ db2ListDir
		}, instHome);

		// parse output to get database directory entries
		while (it.hasNext())
		{

			s = ((String) it.next()).trim();

			if (log.isDebugEnabled())
			{
				log.debug((M_ADD_DB_LIST).concat(DB2_LIST_DB_DIR)
						.concat(" > ").concat(s)); //$NON-NLS-1$
			}

			if (s.length() == 0)
			{
				continue;
			}

			// Each line holding "entry:" opens a new map. Lines before the first marker fill the
			// initial map, which is never added to the list.
			if (s.indexOf(DB_ENTRY_MARKER) > -1)
			{
				dbAtts = new HashMap();
				databases.add(dbAtts);
				continue;
			}

			addDatabaseDirectoryDetails(s, dbAtts);
		}

		String att = null;
		String value = null;
		HashSet dirFilter = new HashSet();

		ArrayList dbList = new ArrayList();

		for (final Iterator it2 = databases.iterator(); it2.hasNext();)
		{

			dbAtts = (HashMap) it2.next();

			att = null;

			// check whether database is local 
			if ((att = (String) dbAtts.get(DB_ATT_DIR_ENTRY_TYPE)) != null
					&& !att.equalsIgnoreCase(REMOTE))
			{

				// check local database directory
				if ((att = (String) dbAtts.get(DB_ATT_LOCAL_DB_DIR)) == null
						&& (att = (String) dbAtts.get(DB_ATT_DRIVE)) == null)
				{

					// no directory known for this database
					if (log.isDebugEnabled())
					{
						log.debug((M_ADD_DB_LIST).concat(
								"no valid directory, remove database alias '")
								.concat(
										String.valueOf(dbAtts.get(DB_ATT_ALIAS)))
								.concat(SINGLE_QUOTE));
					}
					continue;
				}

				// each database directory is listed only once
				if (dirFilter.contains(att))
				{

					if (log.isDebugEnabled())
					{
						log.debug((M_ADD_DB_LIST).concat(SINGLE_QUOTE).concat(DB_ATT_LOCAL_DB_DIR)
								.concat("' = '").concat(
										String.valueOf(dbAtts.get(DB_ATT_LOCAL_DB_DIR))).concat(
												"'"));
						log.debug((M_ADD_DB_LIST).concat(SINGLE_QUOTE).concat(DB_ATT_DRIVE).concat(
								"' = '").concat(
										String.valueOf(dbAtts.get(DB_ATT_DRIVE))).concat(
												SINGLE_QUOTE));
					}

					continue;
				}

				dirFilter.add(att);

				// 'db2 list db directory on <databasedir>'
				String db2ListDirOn = this.isShellStandard ? DB2_LIST_DB_DIR_ON_EXTENDED
						: MessageFormat.format(INSTANCE_HOME_DB2_LIST_DB_DIR_ON_EXTENDED,
								new Object[]
								{ instHome
								});

				dbDirDetails = execDb2Cmd(db2BinHome, name, null,
						new String[]
						{ db2ListDirOn.concat(att)
						}, instHome);

				while (dbDirDetails.hasNext())
				{
					s = ((String) dbDirDetails.next()).trim();

					if (log.isDebugEnabled())
					{
						log
								.debug((M_ADD_DB_LIST)
										.concat(DB2_LIST_DB_DIR_ON)
										.concat(
												att).concat(" > ").concat(s)); //$NON-NLS-1$  //$NON-NLS-2$
					}

					// every iteration new db attributes HashMap for new
					// database is created
					if (s.indexOf(DB_ENTRY_MARKER) > 1)
					{
						dbAtts = new HashMap();
						dbAtts.put(DB_ATT_LOCAL_DB_DIR, att);
						dbList.add(dbAtts);

						if (log.isDebugEnabled())
						{
							log
									.debug((M_ADD_DB_LIST).concat("processing next database entry"));
						}

						continue;
					}

					dbName = null;

					// read the log paths once per database, as soon as its
					// name and directory are known
					if (dbAtts.get(DB_ATT_PATH_TO_LOG) == null
							&& (dbName = (String) dbAtts.get(DB_ATT_NAME)) != null
							&& dbAtts.get(DB_ATT_DB_DIR) != null)
					{

						List archived = new ArrayList();

						// db2 get database configuration for <db>
						// Path to log files = /home/db2inst1/NODE0000/SQL0001
						// LOGARCHMETH1 = /home/db2inst1/NODE0000/SQL0001/ARCHIVE
						// LOGARCHMETH2 = /home/db2inst1/NODE0000/SQL0001/ARCHIVE
						// FAILARCHPATH = /home/db2inst1/NODE0000/SQL0001/ARCHIVE

						String getDbCfg = this.isShellStandard ? DB2_GET_DB_CFG_FOR_EXTENDED
								: MessageFormat.format(INSTANCE_HOME_DB2_GET_DB_CFG_FOR_EXTENDED, new Object[]
								{ instHome
								});

						dbCfgDetails = execDb2Cmd(db2BinHome, name, null,
								new String[]
								{ getDbCfg.concat(dbName)
								}, instHome);

						while (dbCfgDetails.hasNext())
						{
							cfg = ((String) dbCfgDetails.next()).trim();

							if (log.isDebugEnabled())
							{
								log.debug((M_ADD_DB_LIST)
										.concat(DB2_GET_DB_CFG_FOR).concat(
												dbName).concat(" > ").concat(cfg));
							}

							// get value of "Path to log" key
							int index = -1;

							if (cfg.length() > 0
									&& cfg.indexOf(DB_ATT_PATH_TO_LOG_KEY) > -1
									&& (index = cfg.indexOf(DB2Collector.EQ)) > -1)
							{

								value = cfg.substring(index + 1, cfg.length())
										.trim();
								dbAtts.put(DB_ATT_PATH_TO_LOG, value);

								if (log.isDebugEnabled())
								{
									log.debug((M_ADD_DB_LIST)
											.concat(SINGLE_QUOTE).concat(DB_ATT_PATH_TO_LOG_KEY)
											.concat(
													"' = '").concat(
															value).concat(SINGLE_QUOTE));
								}

							}// end if 

							// get path of "LOGARCHMETH1, LOGARCHMETH2 and
							// FAILARCHPATH"
							for (int i = 0; i < ARCHIVED_LOGS_PARAMS.length; i++)
							{
								if (cfg.length() > 0
										&& cfg.indexOf(ARCHIVED_LOGS_PARAMS[i]) > -1
										&& (index = cfg.indexOf(DB2Collector.EQ)) > -1)
								{

									// Keeps the value from the first "/" after "=", so
									// "LOGARCHMETH1 = DISK:/db2/arch/" gives "/db2/arch/". Values
									// without "/" add nothing.
									index = cfg.indexOf(DB2Collector.SLASH, index);

									if (index < 0)
									{
										// there is no info about paths
										continue;
									}

									value = cfg.substring(index, cfg.length())
											.trim();               

									if (value.length() > 0)
									{
										archived.add(value);
									}

									if (log.isDebugEnabled())
									{
										log.debug((M_ADD_DB_LIST)
												.concat(SINGLE_QUOTE).concat(ARCHIVED_LOGS_PARAMS[i])
												.concat(
														"' = '").concat(value).concat(
														SINGLE_QUOTE));
									}

								}// end if 

							}// end for 
						}

						// Set even when empty, so every database whose configuration was read has
						// a list here.
						dbAtts.put(DB_ATT_PATH_TO_ARCHIVED_LOG, archived);
					}

					addDatabaseDirectoryDetails(s, dbAtts);

				}
			}
			else
			{
				// skip the database entry

				if (log.isDebugEnabled())
				{
					log
							.debug((M_ADD_DB_LIST)
									.concat("skip database entry with '")
									.concat(DB_ATT_ALIAS)
									.concat("' = '") //$NON-NLS-1$
									.concat(String.valueOf(dbAtts.get(DB_ATT_ALIAS)))
									.concat("' because '") //$NON-NLS-1$
									.concat(DB_ATT_DIR_ENTRY_TYPE)
									.concat("' = '") //$NON-NLS-1$
									.concat(String.valueOf(att)).concat(SINGLE_QUOTE));
				}
			}
		}

		// Instances without a local database get no INST_ATT_DB_LIST, which makes executeV2 skip
		// them.
		if (dbList.size() > 0)
		{
			instAtts.put(INST_ATT_DB_LIST, dbList);
		}

		// The first-pass maps served only to find directories; the maps that are kept live in
		// dbList.
		for (int i = 0; i < databases.size(); i++)
		{
			((HashMap) databases.get(i)).clear();
		}
		databases.clear();
		databases = null;
		
		dirFilter.clear();
		dirFilter = null;
	}

	/**
	 * Executes DB2 commands on an instance and returns an Iterator over the
	 * output lines (Strings). If the <code>database</code> parameter is not
	 * <code>null</code> a connection is established to this database before
	 * the commands are executed and reset afterwards. On AIX, Solaris and
	 * Linux the instance profile is sourced before each command that doesn't
	 * source it itself.
	 * @param db2BinHome db2 'bin' directory absolute path
	 * @param instance instance name
	 * @param database database to connect to or <code>null</code>
	 * @param db2cmds an arrays of commands that is executed on instance i.e. db2
	 *            get dbm cfg or db2 list db directory etc.
	 * @param instanceHome instance home directory
	 * @return an Iterator containing output of the executed commands
	 */
    private Iterator execDb2Cmd(String db2BinHome, String instance, String database, String[] db2cmds, String instanceHome) throws IOException
	{
		// Command line for DB2 on Windows:
		// "<bin>\db2cmd" /C /W /I "set DB2INSTANCE=<instance> && ... && true"
		StringBuffer execDB2Cmd = new StringBuffer();
		if (OS_NAME.startsWith(OS_WIN))
		{
			
			execDB2Cmd.append(QUOTE);
			execDB2Cmd.append(db2BinHome);
			execDB2Cmd.append(BACKSLASH);
			execDB2Cmd.append(DB2CMD);
			execDB2Cmd.append(QUOTE);
			execDB2Cmd.append(DB2CMD_FLAGS);
			execDB2Cmd.append(QUOTE);
			execDB2Cmd.append(SET_DB2INSTANCE);
			execDB2Cmd.append(instance);
			execDB2Cmd.append(CMD_SEPARATOR);

			// if connection to database is required
			if (database != null) 
			{
				execDB2Cmd.append(DB2_CONNECT_TO);
				execDB2Cmd.append(database);
				execDB2Cmd.append(db2UserCmd);
				execDB2Cmd.append(db2PwdCmd);
				execDB2Cmd.append(CMD_SEPARATOR);
			}

			if (db2cmds != null)            
			{
				for (int i = 0; i < db2cmds.length; i++) 
				{
					// db2cmd sets up the environment, so the callers' ". ...sqllib/db2profile; "
					// in front of a command is left out
					int p = db2cmds[i].indexOf(SQLLIB_DB2PROFILE.substring(2));
                	execDB2Cmd.append(p == -1 ? db2cmds[i] : db2cmds[i].substring(p + SQLLIB_DB2PROFILE.length() - 2));
                	execDB2Cmd.append(CMD_SEPARATOR);
				}
			}

			// close connection to database
			if (database != null) 
			{
				execDB2Cmd.append(DB2_RESET);
			}

			// Every command ends with " && ", so a final "true" closes the chain. A failing step
			// stops the steps after it.
			execDB2Cmd.append(TRUE);
			execDB2Cmd.append(QUOTE);

			if (log.isDebugEnabled())
			{
				log.debug((M_EXEC_DB2_CMD).concat("\n\n").concat(execDB2Cmd.toString())
						.concat("\n"));
			}

			return exec(execDB2Cmd.toString());
		}

		// Command line for DB2 IN AIX, Solaris and Linux
		if (this.isShellStandard)
		{
			// Produces LANG=C su - <instance> -c "...". The login form of su starts in the owner's
			// home directory, so the relative "sqllib/db2profile" resolves there.
			execDB2Cmd.append(SHELL_LANG);
			execDB2Cmd.append(CMD_SU);
			execDB2Cmd.append(instance);
		}
		else
		{
			// Produces /bin/sh -c "...", each command sourcing <instanceHome>/sqllib/db2profile.
			execDB2Cmd.append(SHELL_CMD);
		}
		
		execDB2Cmd.append(BLANK);
		execDB2Cmd.append(SHELL_FLAG_C);
		execDB2Cmd.append(BLANK);
		execDB2Cmd.append(QUOTE);

		// if connection to database is required
		if (database != null)
		{
			if (this.isShellStandard)
			{
				execDB2Cmd.append(DB2_CONNECT_TO_EXTENDED);
			}
			else
			{
				execDB2Cmd.append(MessageFormat.format(INSTANCE_HOME_DB2_CONNECT_TO_EXTENDED,
						new Object[]
						{ instanceHome
						}));
			}
			execDB2Cmd.append(database);
			execDB2Cmd.append(CMD_SEPARATOR);
		}

		// iterate all commands if exists
		String sqllib = EMPTY + SQLLIB_DB2PROFILE.substring(2);
		if (db2cmds != null)
		{
			for (int i = 0; i < db2cmds.length; i++)
			{
				// source the profile unless the command already does it
				if (db2cmds[i].indexOf(sqllib) == -1)
				{
					if (this.isShellStandard)
					{
						execDB2Cmd.append(SQLLIB_DB2PROFILE);
					}
					else
					{
						execDB2Cmd.append(MessageFormat.format(HOME_SQLLIB_DB2PROFILE,
								new Object[]
								{ instanceHome
								}));
					}
				}
				
				execDB2Cmd.append(db2cmds[i]);
				execDB2Cmd.append(CMD_SEPARATOR);
			}
		}

		if (database != null)
		{
			if (this.isShellStandard)
			{
        		execDB2Cmd.append(DB2_RESET_EXTENDED);
			}
			else
			{
				execDB2Cmd.append(MessageFormat.format(INSTANCE_HOME_DB2_RESET_EXTENDED,
						new Object[]
						{ instanceHome
						}));
			}
			execDB2Cmd.append(CMD_SEPARATOR);
		}

		execDB2Cmd.append(TRUE);
		execDB2Cmd.append(QUOTE);

		String[] cmd = new String[]
		{ SHELL_CMD, SHELL_FLAG_C, execDB2Cmd.toString()
		};
		
		if (log.isDebugEnabled())
		{
			log.debug((M_EXEC_DB2_CMD).concat("\n\n").concat(cmd[2]).concat("\n"));
		}

		return exec(cmd);
		
	}

	/**
	 * Returns a HashMap with the activities used for each DB2 release present
	 * on client. Every activity of the collector is used for every release;
	 * releases without activities are not added.
	 * @return a HashMap with compatible activities for DB2 instances present on
	 *         client
	 */
	private HashMap getCompatibleActivites()
	{

		// Built once and cached. Every activity of the collector is listed under every release
		// key, the null key included.
		if (compatibleActivities != null)
		{
			return compatibleActivities;
		}

		// Init: all DB2 collector activities
		String release;
		ArrayList activities;

		compatibleActivities = new HashMap();
		for (Iterator it = instances.keySet().iterator(); it.hasNext();)
		{
			release = (String) it.next();

			activities = new ArrayList();

			for (Iterator it1 = getActivities().iterator(); it1.hasNext();)
			{
				Activity a = (Activity) it1.next();
				activities.add(a);
			}

			if (activities.size() == 0)
			{

				if (log.isDebugEnabled() && release != null)
				{
					log
							.debug((M_GET_COMPATIBLE_ACTIVITIES)
									.concat(
											" no compatible activities available for DB2 v")
									.concat(release));
				}

			}
			else
			{
				// add activities for instances
				compatibleActivities.put(release, activities);
			}
		}

		return compatibleActivities;
	}

	/*
	 * Creates a new, uniquely named file in the working directory, using the
	 * given file name as prefix and suffix.
	 */
	private File createWorkFile(String fileName) throws IOException
	{
		int index = fileName.lastIndexOf(DOT);

		// "scm.sql" gives prefix "scm" and suffix ".sql", so the file is named like "scm12345.sql"
		// in sqlExecDir. The name needs a dot, and at least three characters before it, because
		// File.createTempFile rejects shorter prefixes.
		return File.createTempFile(fileName.substring(0, index),
				fileName.substring(index), new File(sqlExecDir));
	}

	private int getColumnIndex(String name, Message message)
	{

		// Row 0 of the data vector is the header. Returns -1 when no column has this name.
		String[] head = (String[]) message.getDataVector().get(0);
		for (int i = 0; i < head.length; i++)
		{
			if (head[i].equals(name))
			{
				return i;
			}
		}

		return -1;
	}

	/*
	 * Removes all data rows of the given instance from the collected messages.
	 */
	private void getRidOfData(String instance, HashMap messages)
	{
		Message message;
		Object[] row;
		Vector data;
		int size;

		for (final Iterator it = messages.values().iterator(); it.hasNext();)
		{
			message = (Message) it.next();
			data = message.getDataVector();
			size = data.size();
			// Row 0 is the header and is kept. After a removal the index steps back, so the row
			// that slid into slot i is checked too.
			for (int i = 1; i < size; i++)
			{
				// check whether there is not only headers
				if (size > 1)
				{
					// check whether there is such instance
					row = (Object[]) data.get(i);
					// Compares the INSTANCE column, so every table message must have that column.
					if (((String) row[getColumnIndex(
							DB2Collector.INSTANCE, message)]).equals(instance))
					{
						data.remove(i);
						size--;
						// decrease an index in order to check next item
						i--;
					}
				}
			}
		}
	}

	public Message[] executeV2()
	{

		HashMap messages = new HashMap();
		Activity activity = null;
		Iterator activities, it;
		ArrayList databases;
		Message message;
		String release;
		HashMap instAtts;
		boolean instanceFailed = false;
		boolean removeDataMark;

		try
		{
			init();

			for (final Iterator releases_it = this.instances.keySet().iterator(); releases_it
					.hasNext();)
			{

				release = (String) releases_it.next();

				// check whether there are no instances at all
				if (release == null)
				{
					// Instances whose db2level output couldn't be read sit under this key and are
					// not processed.
					continue;
				}

				ArrayList instList = (ArrayList) instances.get(release);

				for (final Iterator instList_it = instList.iterator(); instList_it
						.hasNext();)
				{
					instanceFailed = false;
					removeDataMark = true;   
					
					instAtts = (HashMap) instList_it.next();

					setAttribute(CTXT_DB2_INST_ATTS, instAtts);

					String sysAdmGroup = (String)instAtts.get(INST_ATT_SYSADM_GRP);                               

					String instance = (String) instAtts.get(INST_ATT_NAME);
					
					String instOwner = (String) instAtts.get(DB2Collector.INST_ATT_OWNER);

					// create DB2 script
					StringBuffer db2script = new StringBuffer();

					// get all dbAtts and set attributes
					databases = (ArrayList) instAtts.get(INST_ATT_DB_LIST);

					// instances without local databases are skipped
					if (databases == null)      
					{
						continue;
					}

					// The script reads: "attach to <inst>", then per database "connect to
					// <alias>", and per query "echo <table>[_i]", "echo <alias>" and the query
					// itself. Each database ends with "connect reset" and the script ends with
					// "detach".
					db2script.append("attach to ").append(instance).append(";\n");

					for (it = databases.iterator(); it.hasNext();)
					{
						HashMap dbAtts = (HashMap) it.next();
						String dbName = (String) dbAtts.get(DB2Collector.DB_ATT_ALIAS);

						db2script.append("connect to ").append(dbName).append(";\n");

						// for each database add activities
						activities = ((ArrayList) compatibleActivities.get(release)).iterator();

						while (activities.hasNext())
						{

							activity = (Activity) activities.next();

							// get quieries
							String[] queries = activity.getCommands(release);

							if (queries == null)
							{
								continue;
							}

							// need for running db2 file
							if (!hasScriptFileQueries)
							{
								hasScriptFileQueries = true;
							}

							for (int i = 0; i < queries.length; i++)
							{
								// name of activitiy / name of table
								db2script.append("echo ").append(activity.getTable().getTableName()).append(queries.length == 1 ? EMPTY
													: "_".concat(String.valueOf(i))).append(
													";\n");
									
								// name of database
								db2script.append("echo ").append(dbName).append(";\n");

								// activity query
								db2script.append(MessageFormat.format(queries[i], new Object[]
														{ sysAdmGroup, instOwner
														})).append(";\n");
							}
						}

						db2script.append("connect reset").append(";\n");
						
					}
				

					db2script.append("detach").append(";\n");

					// TRACE BEGIN
					if (log.isDebugEnabled())
					{
						log.debug(("\n\n").concat(db2script.toString()).concat("\n\n"));
					}
					// TRACE END

					try
					{
						if (hasScriptFileQueries)
						{ 
							// DB2 execatble activities
							scriptFile = createWorkFile(DB2_SCRIPT_FILE);
							outputFile = createWorkFile(DB2_OUTPUT_FILE);

							RandomAccessFile raf = new RandomAccessFile(
									scriptFile, "rw");
							// writeBytes keeps only the low byte of each char, so the script must
							// be plain 8-bit text.
							raf.writeBytes(db2script.toString());
							raf.close();

							// The empty file made by createWorkFile is removed, so afterwards it
							// exists only if db2 wrote it.
							if (outputFile != null && outputFile.exists())
							{
								outputFile.delete();
							}

							if (OS_NAME.startsWith(OS_WIN))
							{
								// db2 -tvf scriptFile -r outputFile
								execDb2Cmd((String) instAtts.get(INST_ATT_BIN_HOME), instance, null, new String[]
																		{ ("db2 -tvf ").concat(
																scriptFile.getAbsolutePath()).concat(" -r ").concat(
																		outputFile.getAbsolutePath())
																}, null);
							}
							else
							{
								// AIX, Solaris and Linux
								// add chmod 644 for db2 script file
								cmd[2] = "chmod 0644 ".concat(scriptFile.getAbsolutePath());
								exec(cmd);

								// Reads the shell flag stored with this instance rather than
								// isShellStandard, because that field only reflects the instance
								// probed last.
								if (((Boolean) instAtts.get(DB2Collector.INST_ATT_STANDARD_SHELL)).booleanValue())
								{
									// su master -c ". sqllib/db2profile; db2 -tvf scm.sql -r scm.out"
									cmd[2] = MessageFormat.format(
													SHELL_SU_CMD,
													new Object[]
															{ instOwner,
																	SQLLIB_DB2PROFILE
																			+ MessageFormat.format(
																					DB2_FLAG_TVF,
																					new Object[]
																					{
																							scriptFile.getAbsolutePath(),
																							outputFile.getAbsolutePath() })
															});
								}
								else
								{
									// /bin/sh -c ". /home/db2inst1/sqllib/db2profile; db2 -tvf scm.sql -r scm.out"
									cmd[2] = "/bin/sh -c ".concat(QUOTE).concat(
											MessageFormat.format(HOME_SQLLIB_DB2PROFILE,
													new Object[]
													{ (String) instAtts.get(DB2Collector.INST_ATT_HOME)
													})).concat(
													MessageFormat.format(DB2_FLAG_TVF,
															new Object[]
															{
																	scriptFile.getAbsolutePath(),
																	outputFile.getAbsolutePath() })).concat(QUOTE);
								}
								exec(cmd);
							}

							// remove script file
							if (scriptFile != null)
							{
								scriptFile.delete();
							}

							setAttribute(CTXT_DB2_OUTPUT_FILE_NAME,
									outputFile);
						}

						// NOTE: DB2 release is set before activity execution
						setAttribute(DB2Collector.CTXT_DB2_RELEASE, release);

						activities = ((ArrayList) compatibleActivities
								.get(release)).iterator();

						// for all compatible with current instance activities 
						while (activities.hasNext())
						{

							activity = (Activity) activities.next();

							// activities without tables are only executed
							if (activity.getTable() == null)
							{
								activity.execute(this);
								continue;
							}

							// add data from previous executions to collector
							// context
							setAttribute("CTXT_MESSAGE_DATA", messages.get(activity));

							// execute the activity                     
							message = activity.execute(this);

							// message can have no data, but it contains table
							// header
							messages.put(activity, message);

							// check whether we have to stop i.e. instance fails
							if ((getAttribute(CTXT_INSTANCE_FAILS) != null)
									&& removeDataMark)                                  
							{
								// set markers
								instanceFailed = true;
								removeDataMark = false;
								// delete the data of this instance,
								// because this instance fails
								getRidOfData(instance, messages);
								break;
							}

							// TRACE BEGIN
							if (log.isDebugEnabled())
							{
								String actor = activity.getClass().getName();
								actor = actor.substring(actor.lastIndexOf(".") + 1, actor.length());

								log.debug((M_EXECUTE_V2)
														.concat(actor).concat(" processed [").concat(
														instance).concat("]: ").concat(
														String.valueOf(message == null ? null : message.getTable()))
														.concat(" contains ")
														.concat(
														String.valueOf(message == null ? null
																: new Integer(message.getDataVector().size() - 1)))
														.concat(" records"));
							}
							// TRACE END
						}

						// NOTE: DB2 release is unset after activities execution
						removeAttribute(CTXT_DB2_RELEASE);
					}
					catch (Throwable e)
					{                            
						// delete the data of this instance,
						// because this instance fails
						instanceFailed = true;
						// Rows already collected for this instance are dropped from every message.
						getRidOfData(instance, messages);

						String actor = activity.getClass().getName();
						actor = new StringBuffer().append(instance).append(BLANK).append(
								B_OPEN).append(
								actor.substring(actor.lastIndexOf(DOT) + 1, actor.length())).append(
								B_CLOSE).toString();

						String[] details = new String[]
						{ "ERROR",
								actor, e.getMessage()
						};

						setAttribute(
								"CTXT_INCIDENT_DETAILS",
								details);

						AddIncidentTask.getInstance().process(
								(Message) getAttribute("CTXT_INCIDENTS_MESSAGE"),
								this);

						// remove CTXT_INCIDENT_DETAILS
						removeAttribute("CTXT_INCIDENT_DETAILS");

						if (log.isDebugEnabled())
						{
							log.debug((M_EXECUTE_V2).concat(actor).concat(": ")
									.concat(String.valueOf(e.getMessage())));
						}
					}                        
					finally
					{
						// Runs for every instance that has databases. It clears the per-instance
						// attributes, the output file and a script file left by a failure so the
						// next instance starts clean, then records exactly one OK or ERROR incident.
						String[] details;

						// remove CTXT_INSTANCE_FAILS to be set
						// again
						removeAttribute(CTXT_INSTANCE_FAILS);

						// remove CTXT_DB2_INST_ATTS
						removeAttribute(CTXT_DB2_INST_ATTS);

						// remove CTXT_DB2_OUTPUT_FILE_NAME
						removeAttribute(CTXT_DB2_OUTPUT_FILE_NAME);

						// delete file to be created again
						if (outputFile != null && outputFile.exists())
						{
							outputFile.delete();
						}

						// the script file too, if a failure skipped its removal
						if (hasScriptFileQueries && scriptFile != null && scriptFile.exists())
						{
							scriptFile.delete();
						}

						// add success or error incident for the current instance
						String actor = getClass().getName();

						actor = instance
								+ BLANK
								+ B_OPEN
								+ actor.substring(actor.lastIndexOf(DOT) + 1,
										actor.length()) + B_CLOSE;

						if (instanceFailed)
						{
							details = new String[]
							{
									"ERROR",
									actor, DB2Collector.ERROR
							};
						}
						else
						{
							details = new String[]
							{
									"OK",
									actor, DB2Collector.SUCCESS
							};
						}

						setAttribute(
								"CTXT_INCIDENT_DETAILS",
								details);

						AddIncidentTask.getInstance().process(
								(Message) getAttribute("CTXT_INCIDENTS_MESSAGE"),
								this);

						// remove CTXT_INCIDENT_DETAILS
						removeAttribute("CTXT_INCIDENT_DETAILS");                            
					}

				}// end while (instList.iterator()) 
			}// end while (instances.keySet().iterator()) 

		}
		catch (final LocalizedException le)
		{
			// Raised by init, for example when no installation is found. It is reported as an
			// incident and the result array is still built.
			String actor = getClass().getName();
			actor = B_OPEN
					+ actor.substring(actor.lastIndexOf(DOT) + 1, actor.length())
					+ B_CLOSE;

			String[] details = new String[]
			{ "ERROR",
					actor, le.getMessage()
			};

			setAttribute("CTXT_INCIDENT_DETAILS", details);

			AddIncidentTask.getInstance().process(
					(Message) getAttribute("CTXT_INCIDENTS_MESSAGE"),
					this);

			// remove CTXT_INCIDENT_DETAILS
			removeAttribute("CTXT_INCIDENT_DETAILS");

			if (log.isInfoEnabled())
			{
				log.info(le);
			}
		}
		catch (final Throwable e)
		{ // failures outside instance processing, e.g. on initialization
			// Any other failure returns only this error message instead of the table messages.
			log.error((MSG_EXECUTION_ERROR), e);

			return new Message[]
			{ errorMessage((M_EXECUTE_V2).concat(
					e.toString()))
			};
		}

		int ptr = 0;

		List activitiesList = getActivities();
		// One slot per activity plus one for the incidents message. Without an incidents message
		// the last slot stays null.
		Message[] msg = new Message[activitiesList.size() + 1];

		// adding incident message first
		Message incidents = (Message) getAttribute("CTXT_INCIDENTS_MESSAGE");
		if (incidents != null)
		{
			msg[ptr++] = incidents;
		}
		// remove CTXT_INCIDENTS_MESSAGE
		removeAttribute("CTXT_INCIDENTS_MESSAGE");

		for (final Iterator activities_it = activitiesList.iterator(); activities_it.hasNext();)
		{
			Activity a1 = (Activity) activities_it.next();

			// message may be still null
			if (messages.containsKey(a1))
			{
				message = (Message) messages.get(a1);
				msg[ptr++] = message;
			}
			else 
			{
				// when no data was collected for a table, init message
				// is used to have a header
				message = new Message(a1.getTable().getTableName());

				setAttribute(
						"CTXT_COLLECTOR_TABLE", a1.getTable());

				InitMessageTask.getInstance().process(message, this);
				// remove CTXT_COLLECTOR_TABLE
				removeAttribute("CTXT_COLLECTOR_TABLE");

				// if we have no data but a header, we have to add 1 row
				// which size corresponds to number of columns
				Vector data = message.getDataVector();
				if (data.size() == 1)
				{
					data.addElement(new Object[(a1.getTable().getColumns().size())]);
				}
				msg[ptr++] = message;
			}
		}

		return msg;
	}

	/**
	 * Working directory for the script and output files, ending in a separator; set in init.
	 */
	private String sqlExecDir;
	private String db2UserCmd = EMPTY;
	private String db2PwdCmd = EMPTY;
	// hash map for DB2 instances discovered on client platform 
	private HashMap instances = new HashMap(); 
	private HashMap compatibleActivities;
	/**
	 * Reused for shell commands in executeV2; element 2 is overwritten before each exec.
	 */
	private String[] cmd = new String[]
	{
		SHELL_CMD, SHELL_FLAG_C, null    
	};        
	private File scriptFile;
	private File outputFile;
	private boolean hasScriptFileQueries = false;
	/**
	 * Result of the login-shell check for the instance that getDB2Level probed last.
	 */
	private boolean isShellStandard = false;

}
