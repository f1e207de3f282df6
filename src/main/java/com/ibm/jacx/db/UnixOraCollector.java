/*
 * Finds the Oracle instances listed in the Unix oratab file and runs SQL scripts against them as
 * each instance's owner, through su and sqlplus. init reads oratab. For each SID it finds the
 * oracle binary to get the bin directory and owner, the global name from tnsnames.ora, an optional
 * environment script and the release that sqlplus reports, and stores one eight-slot array per
 * instance in activeSID. executeQuery takes such an array, chooses one of three ways to launch
 * sqlplus, then scans the output and logs the blocks that mention errors. init must run before
 * executeQuery because it sets the working directory used for generated scripts.
 */
package com.ibm.jacx.db;

import any.common.CollectorException;
import any.common.Logger;

import com.ibm.jacx.util.UnixUtility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Multi instance Oracle collector for Unix systems.
 */
public abstract class UnixOraCollector extends OracleCollector {

   /**
    * Logger for this instance; each message is prefixed with one of the M_ method tags below.
    */
   private Logger log = new Logger(this);

   /**
    * Directory for generated shell scripts, set to "/tmp/" by init; it is null until init has run.
    */
   private String sqlExecDir;

   private static final String M_INIT                        = "UnixOraCollector.init() - ";
   private static final String M_TRACE_FREE_DISK_SPACE       = "UnixOraCollector.traceFreeDiskSpace() - ";
   private static final String M_IS_ACTIVE_SID               = "UnixOraCollector.isActiveSID() - ";
   private static final String M_GET_INSTANCES               = "UnixOraCollector.getInstances() - ";
   private static final String M_EXECUTE_QUERY               = "UnixOraCollector.executeQuery() - ";

   private static final String MSG_INSTANCE_ACCESS_FAILURE   = "Access to Oracle instances failed or returned invalid results: ";

   /**
    * Returned by getCompatibleOS as upper-case names, while getInstances compares OS_NAME against
    * the mixed-case SUNOS.
    */
   private static final String[] COMPATIBLE_OS               = { "AIX", "SUNOS", "LINUX" };
   private static final String   OS_NAME                     = System.getProperty("os.name");
   private static final String   ETC_ORATAB                  = "/etc/oratab";
   private static final String   VAR_OPT_ORACLE_ORATAB       = "/var/opt/oracle/oratab";
   private static final String   ORA_TNSNAMES                = "/network/admin/tnsnames.ora";
   private static final String   SUNOS                       = "SunOS";
   /**
    * MessageFormat pattern where {0} becomes the SID; the second grep drops the grep process
    * itself, and wc -l turns the matching ps lines into a single count.
    */
   private static final String   CMD_ACTIVE_PS               = "ps -ef | grep {0} | grep -v grep | wc -l";
   private static final String   ORACLE                      = "oracle";
   private static final String   ORACLE_HOME                 = "/home/oracle";
   private static final String   ORA_ENV                     = "ora_env";
   private static final String   SHELL                       = "sh";
   private static final String   FLAG_C                      = "-c";
   private static final String   TMP                         = "tmp";
   private static final String   RW                          = "rw";
   private static final String   CMD_CHMOD_0644              = "chmod 0644 ";
   private static final String   CMD_CHMOD_0755              = "chmod 0755 ";
   private static final String   SU_1                        = "su - ";
   private static final String   EMPTY                       = "";
   private static final String   LF                          = "\n";
   private static final String   DOT                         = ".";
   private static final String   INVERTED_COMMA              = "'";
   private static final String   COLON                       = ":";
   private static final String   SEMICOLON                   = ";";
   private static final String   ASTERISK                    = "*";
   private static final String   BLANK                       = " ";
   private static final String   SH_SUFFIX                   = ".sh";
   private static final String   SU_2                        = " -c '";
   private static final String   SU_3                        = "'";
   private static final String   R_8_0_4                     = "8.0.4";
   /**
    * With the empty user and password that executeQuery passes, this formats to sqlplus "/ as
    * sysdba" @, a local OS-authenticated connection; the script path is appended after the @.
    */
   private static final String   EXEC_SQL_CMD                = "sqlplus \"{0}/{1} as sysdba\" @";
   private static final String   EXEC_SQL_NOLOG_CMD          = "sqlplus /NOLOG @";
   private static final String   EXEC_SQLPLUS_CMD            = "sqlplus ";
   private static final String[] VERSION_FLAGS               = { "-?", "-V" };

   private static final String PATH_USR_SAP                  = "/usr/sap/";
   /**
    * MessageFormat pattern with {0} the SID, {1} the Oracle home from oratab and {2} the sqlplus
    * command line; {1} is reused for the NLS paths and the PATH prefix, and since the pattern has
    * no single quotes all other text is copied literally.
    */
   private static final String EXEC_SQL_SH_SCRIPT = 
      // shell script 
      "#!/bin/sh\nORACLE_SID={0}; export ORACLE_SID\nORACLE_HOME={1}; export ORACLE_HOME\nORA_NLS={1}/ocommon/nls/admin/data; export ORA_NLS\nORA_NLS32={1}/ocommon/nls/admin/data; export ORA_NLS32\nORA_NLS33={1}/ocommon/nls/admin/data; export ORA_NLS33\nPATH={1}/bin:$PATH; export PATH\n{2}\nexit 0"
      ;
   
   /**
    * Runs df on the directory and logs each output line at debug level; it changes no state, and
    * an IOException from exec reaches the catch in init.
    */
   private void traceFreeDiskSpace(String dirName) throws IOException {
      String command = "df " + dirName;

      log.debug(M_TRACE_FREE_DISK_SPACE + "execute '" + command + INVERTED_COMMA);

      Iterator i = this.exec(command);
      while (i.hasNext()) {
         log.debug(M_TRACE_FREE_DISK_SPACE + (String)i.next());
      }
   }

   /**
    * Fills activeSID with one array per kept oratab entry: [0] SID, [1] home from oratab, [2] bin
    * directory, [3] owner, [4] global name or null, [5] environment source prefix or empty, [6]
    * release, [7] active process count or null. Every failure, including an empty instance list or
    * a non-numeric ps count, is caught as a Throwable, logged and rethrown as an IOException.
    */
   protected void init() throws IOException, CollectorException {
      super.init();

      log.debug(M_INIT + "------ Debug version 2008-05-20 -------");

      log.debug(M_INIT + "starting '" + OS_NAME + "' specific initialization ...");
      
      // define default working directory for isql sql script
      sqlExecDir = File.separator + TMP + File.separator;

      // set working directory
      this.setAttribute("CTXT_DEFAULT_WORKING_DIR", sqlExecDir);
      log.debug(M_INIT + "current working directory: " + sqlExecDir);

      try {
         // DEBUG, trace output the number of bytes free in this directory
         this.traceFreeDiskSpace(sqlExecDir);

         // check the configuration file to identify the instances
         List currentInstances = this.getInstances(OS_NAME);

         // An oratab holding only blank or '*' entries gives an empty list, and that case goes
         // through the same catch as any other failure.
         if (currentInstances.size() == 0) {
            throw new Exception("oratab file contains no valid entry");
         }

         // Sized to the number of kept entries, so j ends exactly at the array length, with
         // entries in oratab order.
         super.activeSID											= new String[currentInstances.size()][];
         
         int j = 0;
         
         // for each instance, find the binary home, owner, global name, environment script and release
         for (Iterator i = currentInstances.iterator(); i.hasNext();) {

        	String sid[]                                                          = (String[])i.next();

            // get home path and user
            String[] owner;

            // the owner of the 'oracle' binary below the home directory runs the instance
            for (Iterator i2 = findAll(sid[1], ORACLE, ORACLE).iterator(); i2.hasNext();) {
               String fileName = ((File) i2.next()).getAbsolutePath();

               log.debug(M_INIT + "Found main Oracle bin file: '" + fileName + INVERTED_COMMA);
               // Strips the trailing "oracle" from the path, e.g. "/u01/app/product/bin/oracle"
               // gives "/u01/app/product/bin/", which later prefixes "sqlplus". If findAll returns
               // nothing, slots 2 and 3 keep the null of the fresh array.
               sid[2]     = fileName.substring(0, fileName.length() - ORACLE.length());
               // Asks UnixUtility for the file's OWNER attribute; the first value becomes the user
               // that su switches to.
               owner      = UnixUtility.getInstance().list(fileName, new String[] { "OWNER" }, true);
               sid[3]     = owner[0];

               log.debug(M_INIT + "'" + sid[0] + "' binary home directory: '" + sid[2] + INVERTED_COMMA);
               log.debug(M_INIT + "'" + sid[0] + "' instance owner : '" + sid[3] + INVERTED_COMMA);

               // only the first binary found is used
               for (; i2.hasNext();) {
                  fileName = i2.next().toString();
                  // Drains the iterator so the outer loop ends after one pass; the other paths are
                  // only logged.
                  log.debug(M_INIT + "'" + sid[0] + "' ignoring additonal binary home directory: '" + fileName + INVERTED_COMMA);
               }
            }
            
            // determine the global name from the tnsnames.ora file
            String globalName;
            HashMap mapSIDtoGlobalName;
            // tnsnames.ora is looked up under the oratab home, e.g. "/u01/app/product" gives
            // "/u01/app/product/network/admin/tnsnames.ora".
            File tnsnamesfile_ptr = new File(sid[1] + ORA_TNSNAMES);
            if (tnsnamesfile_ptr.exists()) {
               mapSIDtoGlobalName= getTNSGlobalNames(tnsnamesfile_ptr.getAbsolutePath());
               // The lookup uses the exact SID string as the key.
               if (mapSIDtoGlobalName.containsKey(sid[0]))
                  globalName= (String)mapSIDtoGlobalName.get(sid[0]);
               else
                  globalName= null; //the tnsnames file does not have an entry corresponding to SSID
               sid[4]= globalName;
               if (globalName == null)
                  log.debug(M_INIT + "no global name found in '" + tnsnamesfile_ptr.getAbsolutePath() + "'");
               else
                  log.debug(M_INIT + "global name = '" + sid[4] + "' in '" + tnsnamesfile_ptr.getAbsolutePath() + INVERTED_COMMA);
            } else {
               sid[4]= null;                  
               log.debug(M_INIT + "'" + tnsnamesfile_ptr.getAbsolutePath() + "' does not exist");
            }
            
            // get ENV file used.
            sid[5]                                = EMPTY;
            // Only instances owned by the user named "oracle" get an environment script, and only
            // when /home/oracle/<SID>/ora_env exists.
            if ((sid[3] != null) && (sid[3].equals(ORACLE))) {
               File ora_env                      = new File(ORACLE_HOME + File.separator + sid[0] + File.separator + ORA_ENV);
               if(ora_env.exists()) {
                  // Builds a shell source prefix such as ". /home/oracle/ORCL/ora_env;", which
                  // later su commands paste in front of sqlplus.
                  sid[5]                         = ". " + ora_env.getAbsolutePath() + SEMICOLON;
                  log.debug(M_INIT + "'" + sid[0] + "' environment script file: '" + ora_env.getAbsolutePath() + INVERTED_COMMA);
               }
            }            

            // try the version flags until sqlplus reports a release
            for (int i3 = 0; i3 < VERSION_FLAGS.length; i3++) {
               // Builds e.g. su - orauser -c 'export
               // ORACLE_HOME=/u01/app/product;/u01/app/product/bin/sqlplus -?', so the owner runs
               // sqlplus from the found bin directory with the oratab home exported.
               String cmd										   = SU_1
                                                                 + sid[3]
                                                                 + SU_2                                  
                                                                 + "export ORACLE_HOME=" + sid[1] + SEMICOLON
                                                                 + sid[5]
                                                                 + sid[2] + EXEC_SQLPLUS_CMD
                                                                 + VERSION_FLAGS[i3] 
                                                                 + SU_3;

               log.debug(M_INIT + "execute '" + cmd + INVERTED_COMMA);

               Iterator result                    = this.exec(new String[] { SHELL, FLAG_C, cmd });

               sid[6]                             = getOraInstanceRelease(result);
               
               // "-V" is tried only when "-?" gave the empty string. If both give it, the release
               // stays empty, and executeQuery's script branch then uses the sysdba form because
               // "" does not start with "8.0.4".
               if (!EMPTY.equals(sid[6])) {
                  break;
               }
            }

            log.debug(M_INIT + "'" + sid[0] + "' is based on Oracle release '" + sid[6] + INVERTED_COMMA);
           
            this.activeSID[ j++ ]                 = sid;
         }            
      } catch (Throwable t) {
         log.debug(M_INIT + MSG_INSTANCE_ACCESS_FAILURE + t);
         throw new IOException(MSG_INSTANCE_ACCESS_FAILURE + t.getMessage());
      }
   }

   /**
    * Runs the SQL script at path query as the instance owner of one activeSID array and logs its
    * output. The branch is chosen in this order: a /usr/sap/<SID> directory, then a non-empty
    * environment prefix in sid[5], otherwise a generated shell script in sqlExecDir. Errors in the
    * SQL output only reach the log, while IOExceptions from exec or file writing propagate.
    */
   protected void executeQuery(String query, String[] sid) throws IOException {
	  // empty credentials make sqlplus connect "/ as sysdba"
	  String username					= "";
	  String password					= "";
	  String system						= "";
      
      // global name if known, else the SID
      if (sid[4] == null) { system = sid[0];}
      else       		  { system = sid[4];}
      
      // make the SQL script readable
      String command                    = CMD_CHMOD_0644 + query;
      // 0644 lets the user that su switches to read the script file.
      log.debug(M_EXECUTE_QUERY + "execute '" + command + INVERTED_COMMA);
      
      this.exec(new String[] { SHELL, FLAG_C, command });

      Iterator result                   = null;
      File sqlCmdName                   = null;
      RandomAccessFile isql             = null;
               
      Object[] args                     = null;
      
      // SAP systems: run sqlplus directly as the instance owner
      File file_ptr = new File(PATH_USR_SAP + sid[0]);
      // The existence of /usr/sap/<SID> alone selects this branch. It ignores sid[2], sid[5] and
      // the release, so sqlplus is found through the owner's login PATH that su - loads.
      if (file_ptr.exists()) {
         command = SU_1 + sid[3] 
                        + SU_2             
                        + "sqlplus \"/ as sysdba\" @"
                        + query
                        + SU_3;
         
         log.debug(M_EXECUTE_QUERY + "execute '" + command + INVERTED_COMMA);
         result = this.exec(new String[] { SHELL, FLAG_C, command });
        }
      else if (!EMPTY.equals(sid[5]) && sid[5] != null) {
            // an environment script exists: source it before running sqlplus
            String cmd                          = MessageFormat.format(EXEC_SQL_CMD, username, password);
            // Calls sqlplus from the bin directory found in init after sourcing the environment
            // script, e.g. su - oracle -c '.
            // /home/oracle/ORCL/ora_env;/u01/app/product/bin/sqlplus "/ as sysdba" @/tmp/q.sql'.
            command = SU_1 + sid[3]
                           + SU_2
                           + sid[5]
                           + sid[2] + cmd
                           + query
                           + SU_3;

            log.debug(M_EXECUTE_QUERY + "execute '" + command + INVERTED_COMMA);
            result = this.exec(new String[] { SHELL, FLAG_C, command });
      }
      else{      
            // generate a shell script that sets up the Oracle environment and runs sqlplus
            String internalRelease				=  sid[ 6 ];
                       
            // A release string starting with "8.0.4" uses sqlplus /NOLOG @script. Any other value,
            // including the empty string, uses the sysdba connect string.
            String cmd                          = internalRelease.startsWith(R_8_0_4)
                                                  ? EXEC_SQL_NOLOG_CMD 
                                                  : MessageFormat. format (EXEC_SQL_CMD,username,password);
            cmd 								= cmd +query;
            log.debug(M_EXECUTE_QUERY + "checkpoint");
            
            // The order must match the template placeholders. ORACLE_SID gets the SID, even when a
            // global name was found: the local sysdba connection finds the instance by its SID.
            args								= new Object[] {  sid[0]				/*Instance name*/
					 														, 
																	  sid[1]				/* Home directory */
																	, 
																	  cmd				/* executing the whole as sysdba SQL script */
																};
            MessageFormat dfs                   = new MessageFormat(EXEC_SQL_SH_SCRIPT);

            // cmd is passed as an argument, not as part of the pattern, so any quotes in it reach
            // the script unchanged.
            String sqlShScript					= dfs.format(args);
            log.debug(M_EXECUTE_QUERY + "\n\n" + sqlShScript + "\n");
            
            // The script name is the runtime class's simple name in lower case, a unique number and
            // ".sh", e.g. "a.b.XyzCollector" gives "xyzcollector1234567890.sh" in /tmp/. Every call
            // creates a new file, never an existing file or link, and deletes it after the run.
            File task_rsc						= new File(getClass().getName().toLowerCase());
            String sqlExecCmdName               = task_rsc.getName().substring(task_rsc.getName().lastIndexOf(DOT) + 1,
                                                                         	    task_rsc.getName().length()); // Get the rightmost string after the final dot(.)
            // createTempFile inserts the unique number and creates the file inside sqlExecDir.
            sqlCmdName = File.createTempFile(sqlExecCmdName, SH_SUFFIX, new File(sqlExecDir));
            isql		= new RandomAccessFile(sqlCmdName, RW);
            try {
               // Truncate first so the script is all the file holds.
               isql.setLength(0);
               // writeBytes keeps only the low byte of each char, so the script is written as one
               // byte per character.
               isql.writeBytes(sqlShScript);
            } finally {
               // Closed before chmod and execution so the whole script is on disk when the shell
               // reads it, and closed also when writing fails.
               isql.close();
            }
      
            // make the shell script executable
            command = CMD_CHMOD_0755 + sqlCmdName.getAbsolutePath();
            log.debug(M_EXECUTE_QUERY + "execute '" + command + INVERTED_COMMA);
            // 0755 lets the user that su switches to execute the generated script.
            this.exec(new String[] { SHELL, FLAG_C, command });
     
         // The owner runs the script, which exports ORACLE_SID, ORACLE_HOME, the NLS variables and
         // PATH, calls sqlplus, and then exits with 0.
         command =
            SU_1
            + sid[ 3 ] +
            SU_2
            + sqlCmdName.getAbsolutePath() 
            + SU_3;

         log.debug(M_EXECUTE_QUERY + "execute '" + command + INVERTED_COMMA);
         result = this.exec(new String[] { SHELL, FLAG_C, command });
         sqlCmdName.delete();
      }

      // Output is grouped into blocks: lines collect in sb until one contains ": 00:00:0", which
      // closes the block.
      StringBuffer sb = new StringBuffer();
      String lastMsg = EMPTY;
     
      for (Iterator i = result; i.hasNext();) {
         String message = (String) i.next();

         sb.append(message).append(LF);

         if (message.indexOf(": 00:00:0") > -1) {
            message = sb.toString();
            sb.setLength(0);

            // ignore messages without errors
            if ((message.indexOf("ERROR") <= -1) && (message.indexOf("ORA-") <= -1)) {
               continue;
            }
            log.debug(M_EXECUTE_QUERY + "\n\n'" + message + "'\n");
         }
      }

      // check whether there are missing messages
      if ((lastMsg = sb.toString()).length() > 0) {
         log.debug(M_EXECUTE_QUERY + "last message received:\n\n'" + lastMsg + "'\n");
      }

      log.debug(M_EXECUTE_QUERY + "execute terminated");

   }

	/**
	 * Counts the ps -ef lines containing the SID and returns the trimmed count, or null when the
	 * count is zero or the command printed nothing. Non-numeric output makes parseInt throw
	 * NumberFormatException. Because grep matches substrings, SID "ORC" also counts lines for
	 * "ORCL".
	 */
	private String getActiveProcesses(final String sid) throws IOException {
	
	   Object[] args                  		  = { sid };
	   MessageFormat form             		  = new MessageFormat(CMD_ACTIVE_PS);
	   String[] command               		  = { SHELL, FLAG_C, form.format(args) };
	
	   log.debug(M_IS_ACTIVE_SID + "execute '" + command[2] + INVERTED_COMMA);
	
	   Iterator i                     		  = this.exec(command);
	   if (!i.hasNext()) {
	      return null;
	   }

	   // evaluate first message (number of active processes)
	   String count                  		  = ((String) i.next()).trim();
	
	   log.debug(M_IS_ACTIVE_SID + "number of active '" + sid + "' processes: " + count);
	
	   return Integer.parseInt(count) > 0 ? count : null;
	}
   
	/**
	 * Returns one String[8] per usable oratab entry, with only slots 0, 1 and 7 filled. For
	 * example "ORCL:/u01/app/product:Y" gives SID "ORCL" and home "/u01/app/product"; the third
	 * field is never read.
	 */
	private List getInstances(final String osName) throws IOException {
	   // Exact, case-sensitive match against os.name, so only "SunOS" selects the Solaris path.
	   String oratabFile = osName.equals(SUNOS)
	      // obtain the list of process instances
	      // - Solaris uses /var/opt/oracle/oratab
	      ? VAR_OPT_ORACLE_ORATAB
			  // - other systems use /etc/oratab
			  : ETC_ORATAB;

   	log.debug(M_GET_INSTANCES + "reading configuration file '" + oratabFile + INVERTED_COMMA);

   	List inst              = new ArrayList();
	   String sid[];

   	for (Iterator i = readFile(oratabFile, true); i.hasNext();) {
   	   String entry                  = (String) i.next();

   	   // Blank lines are skipped before tokenizing. A line made only of colons has no token, so
   	   // nextToken throws NoSuchElementException, which init turns into an IOException.
   	   if (entry.trim().length() == 0) {
   	      continue;
   	   }

   	   log.debug(M_GET_INSTANCES + "oratab entry: " + entry);
   	   sid = new String[8];

   	   StringTokenizer st            = new StringTokenizer(entry, COLON);
   	   sid[0] = st.nextToken();

   	   // ignore entries whose SID starts with '*'
   	   if (sid[0].startsWith(ASTERISK)) {
   	      continue;
   	   }
   	   // An entry without a second field gets a null home.
   	   sid[1] = (st.hasMoreTokens()) ? st.nextToken() : null;

   	  // The process check runs for every kept entry. A zero count stores null and does not drop
   	  // the entry.
   	  sid[7]                            = this.getActiveProcesses(sid[0]);
   	  inst.add(sid);
   	}
   	
   	return inst;
	}

	/**
	 * Returns the shared static array of supported OS names.
	 */
	public String [] getCompatibleOS() {
		return COMPATIBLE_OS;
	}
}
