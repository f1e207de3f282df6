package unix.any.oracle.tasks;

import any.common.Logger;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.AbstractFileTask;
import com.ibm.jacx.util.UnixUtility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Writes one SQL*Plus script that tries the weak test passwords under each distinct limit of the
 * current SID, runs it, and reads the spool files. Each row whose test password was accepted is
 * replaced by one row per check that was not enforced.
 */
public class OraPwdFunctionsTask extends AbstractFileTask
{
	private static final Logger log = Logger.getInstance();

	private static final String M_PROCESS = "process() - ";
	private static final String M_ADD_MISSING_VERIFY_FUCTIONS = "addMissingVerifyFunctions() - ";
	private static final String M_EXECUTE_QUERY = "executeQuery() - ";
	private static final String EMPTY = "";
	private static final String DOT = ".";
	private static final String SLASH = "/";
	private static final String SCM_USER = "scm";
	private static final String UNDERSCORE = "_";
	private static final String BLANK = " ";
	private static final String SPOOL = "SPOOL";
	private static final String SPOOL_OFF = "SPOOL OFF";
	private static final String SEMICOLON_LF = ";\n";
	private static final String EXIT_SEMICOLON = "exit;";
	private static final String SQL_EXEC_FILE_SUFFIX = ".e_sql";
	private static final String RW = "rw";

	private static final String CREATE_USER_BLANK = "CREATE USER ";
	private static final String BLANK_IDENTIFIED_BY_BLANK = " IDENTIFIED BY ";
	private static final String BLANK_PROFILE_BLANK = " PROFILE ";
	private static final String DROP_USER_BLANK = "DROP USER ";
	private static final String SUFFIX = ".lst";
	private static final String ELAPSED_COLON = "Elapsed: ";
	private static final String NULL = "NULL";
	private static final String ORA = "ORA-";
    private static final String GRANT_CREATE_SESSION_TO_BLANK = "GRANT CREATE SESSION TO ";
    private static final String CONNECT_BLANK = "CONNECT ";
    private static final String ALTER_USER_BLANK = "ALTER USER ";
    private static final String BLANK_REPLACE_BLANK = " REPLACE ";

	private static final String CONNECT_AS_SYSDBA = "CONNECT / AS SYSDBA";
	private static final String CONNECT_INTERNAL = "CONNECT INTERNAL";
    // read/write for the owner, read-only for all others
	private static final String CMD_CHMOD_0644 = "chmod 0644 ";

	// shell to run a 'sqlplus' script
	private static final String SHELL = "sh";
	// directory on which the SAP system must be installed (if any)
	private static final String PATH_USR_SAP = "/usr/sap/";
	// '-c' is the 'command line option' to instruct 'sh' to run a command string
	private static final String FLAG_C = "-c";
	
	private static final String INVERTED_COMMA = "'";
	// 'su' is the command to activate 'substitute user' mode (SID admin user)
	private static final String SU_1 = "su - ";
	private static final String SU_2 = " -c '";
	private static final String SU_3 = "'";
	private static final String R_8_0_4 = "8.0.4";
	private static final String EXEC_SQL_CMD = "sqlplus \"{0}/{1} as sysdba\" @";
	// execute the query 'without login'
	private static final String EXEC_SQL_NOLOG_CMD = "sqlplus /NOLOG @";
	private static final String LF = "\n";
	private static final String SH_SUFFIX = ".sh";
	// allow the shell script to be executed
	private static final String CMD_CHMOD_0755 = "chmod 0755 ";

	private static final String EXEC_SQL_SH_SCRIPT = "#!/bin/sh\n"
																		+ "ORACLE_SID={0}; export ORACLE_SID\n"
																		+ "ORACLE_HOME={1}; export ORACLE_HOME\n"
																		+ "ORA_NLS={1}/ocommon/nls/admin/data; export ORA_NLS\n"
																		+ "ORA_NLS32={1}/ocommon/nls/admin/data; export ORA_NLS32\n"
																		+ "ORA_NLS33={1}/ocommon/nls/admin/data; export ORA_NLS33\n"
																		+ "PATH={1}/bin:$PATH; export PATH\n"
																		+ "{2}\n"
																		+ "exit 0";

	private static final String SEQUENCE_TEMPLATE = "SET TERMOUT ON;\n"
																			+ "SET LINESIZE 2000;\n"
																			+ "SET FEEDBACK OFF;\n"
																			+ "SET TRANSACTION READ ONLY;\n"
																			+ "SET NULL;\n"
																			+ "SET SERVEROUTPUT ON SIZE 999999;\n"
																			+ "SET TIMING ON;\n";

	// test password ('{0}' is the test user), check id and the error the check should provoke
	private static final String[][] WEAK_PASSWORDS =
						{ {"{0}"			, "1", "ORA-20001: Password same as or similar to user"},
						  {"ABC{0}_123"	, "2", "ORA-20007: Password contains the username"},
						  {"ABC_123"		, "3", "ORA-20002: Password length less than 8"},
						  {"1234_567"		, "4", "ORA-00988: missing or invalid password(s)"},
						  {"ABCD_EFG"	, "5", "ORA-20003: Password should contain at least one digit and one character"},
						  {"ABCD1234"	, "6", "ORA-20003: Password should contain at least one digit, one character and one punctuation"},
						  {"AAAA_123"	, "7", "ORA-20006: Password contains more than 3 consecutive identical characters"},
						  {"A_ABCD_2"	, "8", "ORA-20008: Password has digit in last position"},
					   };

	// Special cases: the password is changed from the first to the fourth value by the test user itself
	private static final String[][] SPECIAL_CASES =
						{ {"A_AB_C2D", "9", "ORA-20005: Password has more than 3 consecutive identical characters from previous password", "XXAB_C2X"},
					   };

	/**
	 * These indexes address the row columns. The password tables also reuse them: 0 is the
	 * password and 3 is the new password of a special case.
	 */
	private static final int SID = 0;
	private static final int PROFILE = 1;
	private static final int LIMIT = 2;
	private static final int HC_ID = 3;
	private static final int HC_DESCRIPTION = 4;
	
    public static final String CTXT_COLLECTOR_TABLE = "CTXT_COLLECTOR_TABLE";

    /**
     * The singleton shares execDir and util across calls; process resets execDir every time.
     */
    private static OraPwdFunctionsTask instance;

	private String execDir;

	private UnixUtility util = null;

	private OraPwdFunctionsTask()
	{
	}

	/**
	 * Get the singleton of this task.
	 * @return    the singleton
	 */
	public static synchronized OraPwdFunctionsTask getInstance()
	{
		if (instance == null)
		{
			instance = new OraPwdFunctionsTask();
		}
		return instance;
	}

	private void addMissingVerifyFunctions(String sid, String limit, HashMap indexTable, Message msg) throws IOException
	{
		int offset;
		String[] mapping, tmpArray, allRowsForProfileUser;
		Iterator it;
		// passwords rejected by the database
		ArrayList rejectedPasswords;
		// known 'verify function(s)' to be not installed by the customer
		ArrayList customerKnownNotInstalledVerifyFunctions;
		String pwd, userName, template, tmpStr = null;
		int lastIndexOf = -1;
		// The spool name must match the one written in process, for example sid 'PRD' and index 0
		// give 'scm_prd_0.lst'. SQL*Plus adds '.lst' when SPOOL is given no extension.
		File spoolFile = new File(execDir + SCM_USER.concat(UNDERSCORE).concat(sid).concat(UNDERSCORE).concat(((Integer) indexTable.get(limit)).toString()).toLowerCase() + SUFFIX);
		if (spoolFile.exists())
		{
			rejectedPasswords = new ArrayList();
			customerKnownNotInstalledVerifyFunctions = new ArrayList();
			it = readFile(spoolFile.getAbsolutePath(), false);
			// run through the 'spool' to extract the password to be checked
			while (it.hasNext())
			{
				tmpStr = ((String) it.next()).trim();
				if (tmpStr.startsWith(CREATE_USER_BLANK))
				{
					pwd = tmpStr.substring(tmpStr.indexOf(BLANK_IDENTIFIED_BY_BLANK) + BLANK_IDENTIFIED_BY_BLANK.length(), tmpStr.indexOf(BLANK_PROFILE_BLANK)).trim();
					userName = tmpStr.substring(CREATE_USER_BLANK.length(), tmpStr.indexOf(BLANK_IDENTIFIED_BY_BLANK)).trim();
					// Passwords built from the user name are mapped back to their template so they
					// can be compared with WEAK_PASSWORDS[i][0].
					if (pwd.equals(userName))
					{
						template = WEAK_PASSWORDS[0][0];
					}
					else if (pwd.indexOf(userName) > -1)
					{
						template = WEAK_PASSWORDS[1][0];
					}
					else
					{
						template = pwd;
					}
					while (it.hasNext())
					{
						tmpStr = (String) it.next();
						// SET TIMING ON ends each statement's output with an 'Elapsed: ' line. Any
						// ORA- line before it means that password was rejected.
						if (tmpStr.startsWith(ELAPSED_COLON))
						{
							break;
						}
						if (tmpStr.startsWith(ORA))
						{
							rejectedPasswords.add(template);
						}
					}
				}
				else if (tmpStr.startsWith(ALTER_USER_BLANK))
				{
					lastIndexOf = -1;
					// The new password runs up to ' REPLACE ' if it is present, otherwise to the
					// closing semicolon, or to the end of the line when there is none.
					pwd = tmpStr.substring(tmpStr.indexOf(BLANK_IDENTIFIED_BY_BLANK) + BLANK_IDENTIFIED_BY_BLANK.length(), (lastIndexOf = tmpStr.indexOf(BLANK_REPLACE_BLANK)) >
						-1 || (lastIndexOf = tmpStr.indexOf(';')) > -1 ? lastIndexOf : tmpStr.length()).trim();
					while (it.hasNext())
					{
						tmpStr = (String) it.next();
						if (tmpStr.startsWith(ELAPSED_COLON))
						{
							break;
						}
						if (tmpStr.startsWith(ORA))
						{
							rejectedPasswords.add(pwd);
						}
					}
				}
			}
			// the script file is no longer useful
			spoolFile.delete();
			// 'known' test cases; identify the password test cases for which no verify functions are installed
			// 1. 'generic weak passwords' test cases
			for (int i=0; i<WEAK_PASSWORDS.length; i++)
			{
				// A test password missing from the rejected list was accepted, so its check is not
				// enforced.
				if (!rejectedPasswords.contains(WEAK_PASSWORDS[i][0]))
				{
					customerKnownNotInstalledVerifyFunctions.add(WEAK_PASSWORDS[i]);
				}
			}
			// 2. special cases
			for (int i=0; i<SPECIAL_CASES.length; i++)
			{
				if (!rejectedPasswords.contains(SPECIAL_CASES[i][3]))
				{
					customerKnownNotInstalledVerifyFunctions.add(SPECIAL_CASES[i]);
				}
			}
			// When every test password was rejected, the rows stay unchanged.
			if (customerKnownNotInstalledVerifyFunctions.size() > 0)
			{
				mapping = null;
				// iterate for each Profile/User in reverse order
				for (int i=(msg.getDataVector().size() - 1); i>0; i--)
				{
					allRowsForProfileUser = (String[]) msg.getDataVector().get(i);
					// Column 2 is LIMIT, so this matches the rows of the limit being evaluated.
					if (sid.equals(allRowsForProfileUser[SID]) && limit.equals(allRowsForProfileUser[LIMIT]))
					{
						// replace this row by one copy per check that is not enforced
						msg.getDataVector().remove(i);
						offset = -1;
						it = customerKnownNotInstalledVerifyFunctions.iterator();
						// create all missing rows that can be built
						while (it.hasNext())
						{
							tmpArray = new String[allRowsForProfileUser.length];
							// The copy is made element by element, so each inserted row is
							// independent of the others.
							for (int k=0; k<allRowsForProfileUser.length; tmpArray[k]=allRowsForProfileUser[k++])
								;
							mapping = (String[]) it.next();
							if (mapping != null)
							{
								tmpArray[HC_ID] = mapping[1];
								tmpArray[HC_DESCRIPTION] = mapping[2];
							}
							// Copies are inserted at i, i+1 and so on, keeping the order of the
							// unenforced checks.
							msg.getDataVector().add(i + (++offset), tmpArray);
						}
					}
				}
			}
		}
		else
		{
			log.debug(M_ADD_MISSING_VERIFY_FUCTIONS.concat("'").concat(spoolFile.getAbsolutePath()).concat("' does not exist"));
		}
	}

	/**
	 * Execute an SQL file.
	 * 
	 * @param sqlFile
	 *           The SQL file.
	 * @param context
	 *           The context.
	 */
	private void executeQuery(String sqlFile, CollectorContext context) throws IOException
	{
		// Unix
		executeQueryOnUnix(sqlFile, context);
	}

	private void executeQueryOnUnix(String sqlFile, CollectorContext context) throws IOException
	{
		String[] sid_atts = (String[]) context.getAttribute("CTXT_ORA_SID_ATTS");
		String[] hcCredentials = { EMPTY, EMPTY };
		// ORACLE_SID in the generated shell script is the SID, even when a global name
		// (sidAtts[4]) is known: the local sysdba connection finds the instance by its SID.
		String subsystem = sid_atts[0];
		// set the rights of the SQL file to 0644
		log.debug(new StringBuffer().append(M_EXECUTE_QUERY).append("execute '").append(CMD_CHMOD_0644).append(sqlFile).append("'").toString());
		// Runs before the su call so that the SID admin user can read the script.
		util = (util == null) ? UnixUtility.getInstance() : util;
		// command to set the rights
		util.exec(new String[] { SHELL, FLAG_C, new StringBuffer().append(CMD_CHMOD_0644).append(sqlFile).toString() });

		File shellScript = null;
		Iterator it;
		StringBuffer buffer;
		String sqlPlusCmd, tmpStr;
		String bufferString = null;

		String[] osCmd;
		// tmpStr: SqlPlus SQL extract
		// bufferString: complete SqlPlus result
		// buffer: collect all sub-parts of the 'bufferString'
		// here, the current SAP SID belongs to a local host
		if (new File(PATH_USR_SAP + sid_atts[0]).exists())
		{
			osCmd =
						new String[] { SHELL, FLAG_C, new StringBuffer().append(SU_1).append(sid_atts[3]).append(SU_2).append("sqlplus \"/ as sysdba\" @")
									.append(sqlFile).append(SU_3).toString() };
		}
		// remote SAP SID admin login given
		else if (!EMPTY.equals(sid_atts[5]) && sid_atts[5] != null)
		{
			sqlPlusCmd = MessageFormat.format(EXEC_SQL_CMD, new String[] { hcCredentials[0], hcCredentials[1] });
			osCmd =
						new String[] { SHELL, FLAG_C, new StringBuffer().append(SU_1).append(sid_atts[3]).append(SU_2).append(sid_atts[5]).append(sid_atts[2]).append(sqlPlusCmd)
									.append(sqlFile).append(SU_3).toString() };
		}
		// Non-SAP environment
		else
		{
			// SqlPlus default execution version
			sqlPlusCmd = sid_atts[6].startsWith(R_8_0_4) ? EXEC_SQL_NOLOG_CMD : MessageFormat.format(EXEC_SQL_CMD, new String[] { hcCredentials[0], hcCredentials[1] });
			// sqlFile
			sqlPlusCmd = new StringBuffer().append(sqlPlusCmd).append(sqlFile).toString();
			// SqlPlus 'executable script'
			log.debug("executeQuery() - checkpoint");
			// Template arguments: {0} is ORACLE_SID, {1} is ORACLE_HOME (sid_atts[1]) and {2} is
			// the sqlplus command.
			bufferString =
						MessageFormat.format(EXEC_SQL_SH_SCRIPT,
									new String[] { subsystem, sid_atts[1], sqlPlusCmd });
			log.debug("executeQuery() - ".concat(LF).concat(LF).concat(bufferString).concat(LF));
			// shell script name
			tmpStr = getClass().getName().toLowerCase();
			// The script takes the lowercased simple class name and a unique number, giving e.g.
			// 'orapwdfunctionstask1234567890.sh' in execDir: a new file on every call, never an
			// existing file or link, deleted after the run.
			tmpStr = tmpStr.substring(tmpStr.lastIndexOf(DOT) + 1, tmpStr.length());
			shellScript = File.createTempFile(tmpStr, SH_SUFFIX, new File(execDir));
			RandomAccessFile writer = new RandomAccessFile(shellScript, RW);
			try
			{
				// store the shell script
				writer.writeBytes(bufferString);
			}
			finally
			{
				writer.close();
			}
			// allow the shell script to be executed
			log.debug(new StringBuffer().append(M_EXECUTE_QUERY).append("execute '").append(CMD_CHMOD_0755).append(shellScript.getAbsolutePath()).append("'").toString());
			// command to set the rights
			util.exec(new String[] { SHELL, FLAG_C, new StringBuffer().append(CMD_CHMOD_0755).append(shellScript.getAbsolutePath()).toString() });
			// run the shell script as the SID admin user
			osCmd = new String[] { SHELL, FLAG_C, new StringBuffer().append(SU_1).append(sid_atts[3]).append(SU_2).append(shellScript.getAbsolutePath()).append(SU_3).toString() };
		}
		// execute the SQL script
		log.debug(new StringBuffer().append(M_EXECUTE_QUERY).append("execute '").append(osCmd[2]).append("'").toString());
		it = util.exec(osCmd);
		if (shellScript != null) shellScript.delete();
		buffer = new StringBuffer();
		while (it.hasNext())
		{
			tmpStr = (String) it.next();
			buffer.append(tmpStr).append(LF);
			// Search for the query terminator (the elapsed time)
			if (tmpStr.indexOf(": 00:00:0") > -1)
			{
				// A complete SqlPlus message 'ends' with the elapsed time
				// check if any error messages occurred (always ignore the user statements)
				// complete string to be analyzed
				bufferString = buffer.toString();
				// always clean the 'extraction buffer'
				buffer.setLength(0);
				// Errors from the user statements are expected test results, so only other failing
				// blocks are logged.
				if ((bufferString.indexOf("ERROR") > -1 || bufferString.indexOf(ORA) > -1) && (bufferString.indexOf("CREATE USER") == -1) && (bufferString.indexOf("DROP USER") == -1)
							&& (bufferString.indexOf("ALTER USER") == -1))
				{
					log.debug(new StringBuffer().append(M_EXECUTE_QUERY).append(LF).append(LF).append(INVERTED_COMMA).append(bufferString).append(INVERTED_COMMA).append(LF).toString());
				}
			}
		}
		// log the output left after the last terminator
		if ((bufferString = buffer.toString()).length() > 0)
		{
			log.debug(new StringBuffer().append(M_EXECUTE_QUERY).append("last message received:".concat(LF).concat(LF)).append(INVERTED_COMMA).append(bufferString).append(INVERTED_COMMA)
						.append(LF).toString());
		}
		log.debug(M_EXECUTE_QUERY.concat("execute terminated"));
	}

	/**
	 * Tests the password checks of each limit of the current SID and adds a row for each check that is not enforced.
	 * 
	 * @param msg
	 *           The collected rows.
	 * @param context
	 *           The context.
	 */
	public void process(Message msg, CollectorContext context)
	{
		int majorVersion = -1, index;
		String sql, profile = null, tmpStr, testUser;
		String[] sid_atts = (String[]) context.getAttribute("CTXT_ORA_SID_ATTS");
		execDir = (String) context.getAttribute("CTXT_DEFAULT_WORKING_DIR");
		// profile for each limit
		HashMap profiles = new HashMap();
		// index of each limit, used to name the test user
		HashMap users = new HashMap();
		Iterator it;
		String[] array = null;
		Vector dataVector = msg.getDataVector();
		// Row 0 is the header.
		for (int i=1; i<dataVector.size(); i++)
		{
			array = (String[]) dataVector.get(i);
			// 'NULL' stands for no limit
			if (array[LIMIT] != null && array[LIMIT].equalsIgnoreCase(NULL))
			{
				array[LIMIT] = null;
			}
			// only the rows of the current SID
			if (array[SID].equals(sid_atts[SID]))
			{
				// no double occurrences
				if (array[LIMIT] != null && !profiles.containsKey(array[LIMIT]))
				{
					profiles.put(array[LIMIT], array[PROFILE]);
					// Indexes run 0, 1, 2 and so on in order of first appearance. They name the
					// test user and spool file of each limit.
					users.put(array[LIMIT], new Integer(users.size()));
				}
			}
		}
		// proceed with the most important task: test for the asserted weak/similar passwords
		sql = null;
		// SET TIMING ON is required; its 'Elapsed: ' lines are the statement separators parsed
		// afterwards.
		StringBuffer buffer = new StringBuffer(SEQUENCE_TEMPLATE);
		// Release 8.0.4 starts sqlplus without a login (/NOLOG), so the script connects first.
		if (sid_atts[6].startsWith(R_8_0_4))
		{
			buffer.insert(0, CONNECT_INTERNAL + SEMICOLON_LF);
		}
		Iterator itp = profiles.keySet().iterator();
		// for each limit, a spooled section of the SQLPlus test script is created
		while (itp.hasNext())
		{
			// limit
			tmpStr = (String) itp.next();
			// profile
			profile = (String) profiles.get(tmpStr);
			// test user and spool file name
			testUser = new StringBuffer().append(SCM_USER).append(UNDERSCORE).append(sid_atts[SID]).append(UNDERSCORE).append(((Integer) users.get(tmpStr)).toString()).toString()
				.toLowerCase();
			// spool file
			buffer.append(SPOOL);
			buffer.append(BLANK);
			buffer.append(execDir);
			buffer.append(testUser);
			buffer.append(SEMICOLON_LF);
			for (int i=0; i<WEAK_PASSWORDS.length; i++)
			{
				// CREATE USER user IDENTIFIED BY password PROFILE profile <CR>
				buffer.append(CREATE_USER_BLANK);
				buffer.append(testUser);
				buffer.append(BLANK_IDENTIFIED_BY_BLANK);
				// '{0}' becomes the test user. For example, 'ABC{0}_123' with 'scm_prd_0' gives
				// 'ABCscm_prd_0_123'.
				buffer.append(MessageFormat.format(WEAK_PASSWORDS[i][SID], new String[] { testUser }));
				buffer.append(BLANK_PROFILE_BLANK);
				buffer.append(profile);
				buffer.append(SEMICOLON_LF);
				// DROP USER user <CR>
				buffer.append(DROP_USER_BLANK);
				buffer.append(testUser);
				buffer.append(SEMICOLON_LF);
			}
			// major version: 'REPLACE oldPassword' is only added above version 8
			majorVersion = -1;
			try
			{
				// value on the right decimal(s) not considered (the 'dot' delimit the 'known value')
				majorVersion = (sid_atts[6] != null && (index = sid_atts[6].indexOf(DOT)) > 0) ? Integer.parseInt(sid_atts[6].substring(0, index)) : -1;
			}
			catch (NumberFormatException e)
			{
				log.debug(M_PROCESS.concat("'").concat(sid_atts[6]).concat("': ").concat(e.getMessage()));
			}
			for (int i=0; i<SPECIAL_CASES.length; i++)
			{
				// CREATE USER user IDENTIFIED BY password PROFILE profile <CR>
				buffer.append(CREATE_USER_BLANK);
				buffer.append(testUser);
				buffer.append(BLANK_IDENTIFIED_BY_BLANK);
				buffer.append(SPECIAL_CASES[i][SID]);
				buffer.append(BLANK_PROFILE_BLANK);
				buffer.append(profile);
				buffer.append(SEMICOLON_LF);
				// GRANT CREATE SESSION TO user <CR>
                buffer.append(GRANT_CREATE_SESSION_TO_BLANK);
                buffer.append(testUser);
                buffer.append(SEMICOLON_LF);
                // CONNECT user/password <CR>
                buffer.append(CONNECT_BLANK);
                buffer.append(testUser);
                buffer.append(SLASH);
                buffer.append(SPECIAL_CASES[i][SID]);
                buffer.append(SEMICOLON_LF);
				// ALTER USER user IDENTIFIED BY newPassword <CR>
				buffer.append(ALTER_USER_BLANK);
				buffer.append(testUser);
				buffer.append(BLANK_IDENTIFIED_BY_BLANK);
				buffer.append(SPECIAL_CASES[i][HC_ID]);
				// REPLACE with the old password is written only for major versions above 8.
				if (majorVersion > 8)
				{
					// REPLACE oldPassword <CR>
					buffer.append(BLANK_REPLACE_BLANK);
					buffer.append(SPECIAL_CASES[i][SID]);
				}
				buffer.append(SEMICOLON_LF);
				// CONNECT / AS SYSDBA <CR>
				buffer.append(CONNECT_AS_SYSDBA);
				buffer.append(SEMICOLON_LF);
				// DROP USER user <CR>
				buffer.append(DROP_USER_BLANK);
				buffer.append(testUser);
				buffer.append(SEMICOLON_LF);
			}
			// SPOOL OFF <CR>
			buffer.append(SPOOL_OFF);
			buffer.append(SEMICOLON_LF);
		}
		// EXIT <CR>
		buffer.append(EXIT_SEMICOLON);
		sql = buffer.toString();
		File sqlScript = null;
		// WORKING_DIR for Unix (if any)
		tmpStr = (String) context.getAttribute("CTXT_TEMPORARY_WORKING_DIR");
		// The script is a new file of a unique name, never an existing file or link, in the folder
		// of the path built here, which appends the suffix to the directory path itself. For
		// example, '/tmp/' gives '/tmp/scm1234567890.e_sql', and so does '/tmp/work'.
		sqlScript = tmpStr == null ? new File(execDir + SQL_EXEC_FILE_SUFFIX) : new File(tmpStr.concat(SQL_EXEC_FILE_SUFFIX));
		try
		{
			sqlScript = File.createTempFile(SCM_USER, SQL_EXEC_FILE_SUFFIX, sqlScript.getParentFile());
			RandomAccessFile w = new RandomAccessFile(sqlScript, RW);
			try
			{
				// store the sql script
				w.writeBytes(sql);
			}
			finally
			{
				w.close();
			}
			executeQuery(sqlScript.getAbsolutePath(), context);
			// Spool files are parsed only after the whole script has run.
			it = profiles.keySet().iterator();
			// limit
			while (it.hasNext())
			{
				tmpStr = (String) it.next();
				addMissingVerifyFunctions(sid_atts[SID], tmpStr, users, msg);
			}
		}
		catch (IOException ioe)
		{
			// A failure is only logged, and rows of limits not yet processed stay unchanged.
			log.debug(M_PROCESS + "create or execute'" + sqlScript.getAbsolutePath() + "' has failed: " + ioe.getMessage());
		}
		finally
		{
			// delete the 'script file' if it exists
			if (sqlScript.exists())
			{
				sqlScript.delete();
			}
		}
	}
}
