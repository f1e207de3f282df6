/*
 * Checks the permissions, owner and group of DB2 product, instance, audit, node, tablespace, log,
 * backup and database paths, and adds a record to the message's data vector for each entry the
 * external script reports as breaking its expected pattern. process() reads instance attributes
 * from the CollectorContext and finds paths either directly or by running db2 and find commands
 * through exec. It hands each path, with its expected pattern, owner and groups, to
 * smartCheckDirectory. That method builds a Perl-style condition, has
 * UnixUtility.findViolatedFiles run a script over the path forms, and turns each returned record
 * into a row through addViolations. A static set shared by all calls skips any path and type pair
 * already checked, so init() must run before process(); failures become incidents through
 * AddIncidentTask.
 */
package unix.any.db.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.AbstractExecTask;
import com.ibm.jacx.tasks.AddIncidentTask;
import com.ibm.jacx.util.UnixUtility;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <p>
 * This class represent filter for directories/files of DB2.<br>
 * Files and directories whose permissions, owner or group do not match the
 * expected ones are added as records to the data vector of the message.
 * </p>
 * <p>
 * <h3>Record layout</h3>
 * <ul>
 * <li>[0] String Instance <i>(instance name)</i>
 * <li>[1] String Database <i>(database name)</i>
 * <li>[2] String FSObjectType <i>(type of file system object)</i>
 * <li>[3] String Retrieved File Perms <i>(fs perms)</i>
 * <li>[4] String Retrieved Owner <i>(owner of file)</i>
 * <li>[5] String Retrieved Group <i>(group of file)</i>
 * <li>[6] String File Name <i>(name of file, complete path of file)</i>
 * </ul>
 * </p>
 */
public class FilterFilePermsTask extends AbstractExecTask {
  /**
   * For logging capabilities
   */
  private static Logger log = Logger.getLogger(FilterFilePermsTask.class);

  // methods for entry and exit logging
  /**
   * For logging method entry
   *
   * @param aLogger Log class
   * @param aMethodName Method name
   */
  protected void logMethodEntry(Logger aLogger, String aMethodName) {
      if (aLogger.isDebugEnabled()) {
          aLogger.debug(aMethodName + " - method entry");
      }
  }

  /**
   * For logging method exit
   *
   * @param aLogger Log class
   * @param aMethodName Method name
   */
  protected void logMethodExit(Logger aLogger, String aMethodName) {
      if (aLogger.isDebugEnabled()) {
          aLogger.debug(aMethodName + " - method exit");
      }
  }

  private static final String  M_PROCESS              = "process() - ";
  private static final String  M_EXEC_DB2_CMD         = "execDb2Cmd() - ";
  private static final String  M_GET_TABLESPACES      = "getTablespaces() - ";
  private static final String  M_GET_BACKUP_LOCATIONS = "getBackupLocations() - ";

  private static final String  M_GET_DATABASE_DIRECTORY    = "getDatabaseDirectory() - ";
  private static final String  M_GET_AUDIT_DIRECTORY    = "getDatabaseDirectory() - ";
  private static final String  M_SMART_CHECK_DIRECTORY = "smartCheckDirectory() - ";

  private static final String  EQ                     = "=";
  private static final String  DOT                    = ".";
  private static final String  B_L                    = "[";
  private static final String  B_R                    = "]";
  private static final String  QUESTION               = "?";

  private static final String  SHELL_CMD              = "/bin/sh";
  private static final String  SHELL_FLAG_C           = "-c";
  private static final String  SHELL_LANG             = "LANG=C ";
  private static final String  CMD_SU                 = "su - ";
  private static final String  BLANK                  = " ";
  private static final String  TRUE                   = "true";
  private static final String  OS_LINUX               = "Linux";

  // *************************************************************************
  // DB2 COMMANDS
  // *************************************************************************
  private static final String  SQLLIB_DB2PROFILE      = ". sqllib/db2profile; ";
  /**
   * MessageFormat fills {0} with the instance home, so a home of /home/db2inst1 gives ".
   * /home/db2inst1/sqllib/db2profile; ". The plain relative form works because su - starts in the
   * user's home directory.
   */
  private static final String  HOME_SQLLIB_DB2PROFILE = ". {0}/sqllib/db2profile; ";

  private static final String  DB2_CONNECT_TO                         = "db2 connect to ";
  /**
   * The _EXTENDED forms put the profile-sourcing prefix before the db2 command. The INSTANCE_HOME_
   * forms keep the {0} placeholder and must go through MessageFormat before use.
   */
  private static final String  DB2_CONNECT_TO_EXTENDED                = SQLLIB_DB2PROFILE + DB2_CONNECT_TO;
  private static final String  INSTANCE_HOME_DB2_CONNECT_TO_EXTENDED  = HOME_SQLLIB_DB2PROFILE + DB2_CONNECT_TO;

  private static final String  DB2_RESET                              = " db2 connect reset ";
  private static final String  DB2_RESET_EXTENDED                     = " " + SQLLIB_DB2PROFILE + DB2_RESET;
  private static final String  INSTANCE_HOME_DB2_RESET_EXTENDED       = " " + HOME_SQLLIB_DB2PROFILE + DB2_RESET;

  /**
   * Joins the commands so that each one runs only if the one before it exited with status zero.
   */
  private static final String  CMD_SEPARATOR          = " && ";

  // *************************************************************************
  // OTHER COMMANDS
  // *************************************************************************
  private static final String  QUOTE                  = "\"";
  private static final String  SINGLE_QUOTE           = "'";
  private static final String  LF                     = "\n";
  private static final String  HOME                   = File.separator + "home" + File.separator;
  private static final String  SQLLIB                 = File.separator + "sqllib";
  private static final String  NODE                   = "NODE000";
  private static final String  SQLDBDIR               = "sqldbdir";

  private static final String  OS_NAME                = System.getProperty("os.name");
  private static final String  R_7                    = "7";
  private static final String  R_8                    = "8";

  // *************************************************************************
  // COMMANDS
  // *************************************************************************
  private final static String CMD_FIND_TPL = "find {0} -name \"{1}\"";

  private static final String  CMD_LIST_TS            = "db2 list tablespaces";
  private static final String  CMD_LIST_TS_EXTENDED   = SQLLIB_DB2PROFILE + CMD_LIST_TS;
  private static final String  INSTANCE_HOME_CMD_LIST_TS_EXTENDED   = HOME_SQLLIB_DB2PROFILE + CMD_LIST_TS;

  private static final String  CMD_LIST_TS_C_FOR      = "db2 list tablespace containers for ";
  private static final String  CMD_LIST_TS_C_FOR_EXTENDED      = SQLLIB_DB2PROFILE + CMD_LIST_TS_C_FOR;
  private static final String  INSTANCE_HOME_CMD_LIST_TS_C_FOR_EXTENDED  = HOME_SQLLIB_DB2PROFILE + CMD_LIST_TS_C_FOR;

  private static final String  CMD_LIST_BACKUP_FOR    = "db2 list history backup all for ";
  private static final String  CMD_LIST_BACKUP_FOR_EXTENDED  = SQLLIB_DB2PROFILE + CMD_LIST_BACKUP_FOR;
  private static final String  INSTANCE_HOME_CMD_LIST_BACKUP_FOR_EXTENDED   = HOME_SQLLIB_DB2PROFILE + CMD_LIST_BACKUP_FOR;

  // *************************************************************************
  // FILE PERMISSIONS / OWNERS / GROUPS
  // *************************************************************************
  private static final String  BIN                    = "bin";
  private static final String  ROOT                   = "root";
  private static final String  SYSTEM                 = "system";

  private static final String  PERMS_TS_DIR             = "PERMS_TS_DIR";
  private static final String  PERMS_TS_FILE             = "PERMS_TS_FILE";
  private static final String  PERMS_LOG_DIR               = "PERMS_LOG_DIR";
  private static final String  PERMS_LOG_FILE              = "PERMS_LOG_FILE";
  private static final String  PERMS_ARCHIVED_LOGS_DIR     = "PERMS_ARCHIVED_LOGS_DIR";
  private static final String  PERMS_ARCHIVED_LOGS_FILE    = "PERMS_ARCHIVED_LOGS_FILE";
  private static final String  PERMS_DB_DIR                = "PERMS_DB_DIR";
  private static final String  PERMS_BACKUP_DIR            = "PERMS_BACKUP_DIR";
  private static final String  PERMS_BACKUP_FILE           = "PERMS_BACKUP_FILE";
  private static final String  PERMS_SQLLIB_DIR            = "PERMS_SQLLIB_DIR";
  private static final String  PERMS_PRODUCT_V7_DIR            = "PERMS_PRODUCT_V7_DIR";
  private static final String  PERMS_PRODUCT_V8_DIR            = "PERMS_PRODUCT_V8_DIR";
  private static final String  PERMS_PRODUCT_FILE           = "PERMS_PRODUCT_FILE";
  private static final String  PERMS_NODE_DIR              = "PERMS_NODE_DIR";
  private static final String  PERMS_SQLLIB_FILE            = "PERMS_SQLLIB_FILE";
  private static final String  PERMS_AUDIT_DIR            = "PERMS_AUDIT_DIR";
  private static final String  PERMS_AUDIT_FILE            = "PERMS_AUDIT_FILE";

  /**
   * Holds expected permissions in ls -l form, keyed by the PERMS_ names: ten characters, the first
   * being the file type, then the owner, group and other triplets. A '?' stands for any character
   * and a bracket such as [x-] for a choice, so "d??[x-]?-[x-]---" asks for a directory with no
   * group write and no access at all for others. The raw map returns Object, which is why every
   * get is cast.
   */
  private static final HashMap PATTERNS = new HashMap();

  static {
    PATTERNS.put(PERMS_TS_DIR , "d??[x-]?-[x-]---");
    PATTERNS.put(PERMS_TS_FILE, "???-------");
    PATTERNS.put(PERMS_LOG_DIR, "d??[x-]?-[x-]---");
    PATTERNS.put(PERMS_LOG_FILE, "???-------");
    PATTERNS.put(PERMS_ARCHIVED_LOGS_DIR, "d??[x-]?-[x-]---");
    PATTERNS.put(PERMS_ARCHIVED_LOGS_FILE, "-??-?-----");
    PATTERNS.put(PERMS_DB_DIR, "d??[x-]?-?---");
    PATTERNS.put(PERMS_BACKUP_DIR, "d??[x-]??[x-]---");
    PATTERNS.put(PERMS_BACKUP_FILE, "???[x-]??[x-]---");
    // The last position accepts t or T, the ls marks for the sticky bit in the others-execute
    // slot, or '-'.
    PATTERNS.put(PERMS_SQLLIB_DIR, "d??[x-]????-[tT-]");
    PATTERNS.put(PERMS_SQLLIB_FILE, "???[x-]??[x-]?-?");
    PATTERNS.put(PERMS_PRODUCT_V7_DIR, "???[x-]?-[x-]?-[x-]");
    PATTERNS.put(PERMS_PRODUCT_V8_DIR, "???[x-]?-??-[x-]");
    PATTERNS.put(PERMS_PRODUCT_FILE, "???[x-]??[x-]?-?");
    PATTERNS.put(PERMS_NODE_DIR, "???[x-]??[x-]?--");
    PATTERNS.put(PERMS_AUDIT_DIR, "???[x-]??[x-]?-?");
    PATTERNS.put(PERMS_AUDIT_FILE, "-??-------");
  }

  // *************************************************************************
  // TYPES
  // *************************************************************************
  private static final String  TYPE_TS_SMS_DIR          = "TS_SMS_DIR";
  private static final String  TYPE_TS_SMS_FILE         = "TS_SMS_FILE";
  private static final String  TYPE_TS_DMS_FILE         = "TS_DMS_FILE";
  private static final String  TYPE_LOG_DIR             = "LOG_DIR";
  private static final String  TYPE_LOG_FILE             = "LOG_FILE";
  private static final String  TYPE_ARCHIVED_LOG_DIR    = "ARCH_LOG_DIR";
  private static final String  TYPE_ARCHIVED_LOG_FILE   = "ARCH_LOG_FILE";
  private static final String  TYPE_DB_DIR              = "DB_DIR";
  private static final String  TYPE_BACKUP_DIR          = "BACKUP_DIR";
  private static final String  TYPE_BACKUP_FILE         = "BACKUP_FILE";
  private static final String  TYPE_SQLLIB_DIR          = "SQLLIB_DIR";
  private static final String  TYPE_SQLLIB_FILE         = "SQLLIB_FILE";
  private static final String  TYPE_PRODUCT_DIR         = "PRODUCT_DIR";
  private static final String  TYPE_PRODUCT_FILE        = "PRODUCT_FILE";
  private static final String  TYPE_NODE_DIR            = "NODE_DIR";
  private static final String  TYPE_AUDIT_DIR            = "AUDIT_DIR";
  private static final String  TYPE_AUDIT_FILE            = "AUDIT_FILE";

  // *************************************************************************
  // DATA KEYS
  // *************************************************************************
  private static final String  TS_ENTRY               = "Tablespace ID";
  private static final String  NAME                   = "Name";
  private static final String  TYPE                   = "Type";

  private static final String  TS_ID                  = "ts.id";
  private static final String  TS_NAME                = "ts.name";
  private static final String  TS_TYPE                = "ts.type";

  /**
   * Pairs of {map key, label searched in db2 output}. getTablespaces tests them in this order and
   * stops at the first label a line contains, so a line holding both "Name" and "Type" is stored
   * only as ts.name.
   */
  private static final String[][] TS_KEYS = {
    { TS_ID, TS_ENTRY },
    { TS_NAME, NAME },
    { TS_TYPE, TYPE } };

  private static final String  TS_C_NAME              = "ts.container.name";
  private static final String  TS_C_TYPE              = "ts.container.type";
  /**
   * Index 0, the Name label, is what getTablespaces uses to detect the start of a further
   * container.
   */
  private static final String[][] TS_C_KEYS = {
    { TS_C_NAME, NAME },
    { TS_C_TYPE, TYPE } };

  /**
   * The label searched for in each backup history line; the text after it is taken as the
   * location.
   */
  private static final String  BACKUP_LOCATION        = "Location:";
  private static final String  PATH                   = "Path";

  private static final String  AUDIT_FILE_NAME                   = "db2audit.log";

  private static final String REGX_TYPE_CHARS = "[d,-]";

  /**
   * Created lazily by getInstance and then shared by all callers.
   */
  private static FilterFilePermsTask instance            = null;
  /**
   * Each key is the first path form sent to findViolatedFiles joined with the record type, e.g.
   * "/db2/data/db2inst1NODE_DIR". It is null until init() runs, and smartCheckDirectory calls
   * contains on it, so init() must come first. Being static, its entries last across process()
   * calls until the next init().
   */
  private static Set smartCheckedDirs;
  /**
   * Passed to findViolatedFiles as its limit argument. Records that come back with
   * LIMIT_ERROR_CODE are dropped instead of being reported.
   */
  private final static int LIMIT = 500;

  private static final String  SPACE                  = " ";
  private static final String  SLASH                  = "/";
  private static final String  ASTERIX                = "*";
  private static final String  DOUBLE_SLASH           = SLASH + SLASH;
  private static final String  LT_D                    = "d";
  private static final String  DASH                    = "-";

  /**
   * Type filters matched against the permissions string: "^[-d]" accepts plain files and
   * directories, "^d" only directories, and "^-" only plain files.
   */
  private static final String  DIRFILE_EXPRESSION         = "^[" + DASH + LT_D + "]";
  private static final String  DIR_EXPRESSION             = "^" + LT_D;
  private static final String  FILE_EXPRESSION             = "^" + DASH;

  private final static String COLLECTOR_NAME = "unix.any.DB2FilePermsV3";
  private final static String SCRIPT_NAME = "file_runner.pl";
  private final static String ARGS_FILE = "temp_perl_file.args";
  /**
   * Resolved against the working directory when the class loads, giving
   * <user.dir>/scripts/unix.any.DB2FilePermsV3/file_runner.pl. The args file path lies in the same
   * folder.
   */
  private final static String SCRIPT_PATH = System.getProperty("user.dir") + File.separator
    + "scripts" + File.separator + COLLECTOR_NAME + File.separator + SCRIPT_NAME;

  private final static String ARGS_SCRIPT_PATH = System.getProperty("user.dir") + File.separator
    + "scripts" + File.separator + COLLECTOR_NAME + File.separator + ARGS_FILE;

  /**
   * <p>
   * Resets the set of already checked files and directories.
   */
  public static void init() {
    // After this, paths checked earlier are checked and reported again. Call it at least once
    // before the first process().
    smartCheckedDirs = new HashSet();
  }

  /**
   * Synchronized so that concurrent first calls build a single instance; every later call returns
   * that same object.
   */
  public static synchronized FilterFilePermsTask getInstance() {
    if (instance == null) {
      instance = new FilterFilePermsTask();
    }
    return instance;
  }

  // *************************************************************************
  // GENERAL METHODS
  // *************************************************************************
  private Iterator execDb2Cmd(String instance, String database, String[] db2cmds, String instHome, boolean isShellStandard) throws Exception {
    // Builds one shell line from the connect, the commands and the reset, chained with " && " and
    // closed by "true". With the standard shell, database SAMPLE and command ".
    // sqllib/db2profile; db2 list tablespaces", the third argument becomes: LANG=C su - db2inst1
    // -c ". sqllib/db2profile; db2 connect to SAMPLE && . sqllib/db2profile; db2 list tablespaces
    // &&  . sqllib/db2profile;  db2 connect reset  && true". Without it there is no su, and the
    // line starts with "/bin/sh -c", its commands sourcing <instHome>/sqllib/db2profile instead.
    StringBuffer execDB2Cmd = new StringBuffer();
    if (!isShellStandard) {
      execDB2Cmd.append(SHELL_CMD);
    }
    if (isShellStandard) {
      execDB2Cmd.append(BLANK);
      execDB2Cmd.append(SHELL_LANG);
      execDB2Cmd.append(CMD_SU);
      execDB2Cmd.append(instance);
    }
    execDB2Cmd.append(BLANK);
    execDB2Cmd.append(SHELL_FLAG_C);
    execDB2Cmd.append(BLANK);
    execDB2Cmd.append(QUOTE);

    // With a null database, as from getBackupLocations, no connect or reset is added, and the line
    // holds only the commands and "true".
    if (database != null) {
      if (isShellStandard) {
        execDB2Cmd.append(DB2_CONNECT_TO_EXTENDED);
      }
      else {
        execDB2Cmd.append(MessageFormat.format(INSTANCE_HOME_DB2_CONNECT_TO_EXTENDED, new Object[] { instHome }));
      }

      execDB2Cmd.append(database);
      execDB2Cmd.append(CMD_SEPARATOR);
    }

    // "sqllib/db2profile; " is the profile prefix without its leading ". ". A command that already
    // contains it, such as the _EXTENDED and formatted INSTANCE_HOME_ forms, is not prefixed a
    // second time. A bare "db2 ..." command gets the prefix that matches the shell mode.
    String sqllib = SQLLIB_DB2PROFILE.substring(2);
    if (db2cmds != null) {
      for (int i = 0; i < db2cmds.length; i++) {
        if (db2cmds[i].indexOf(sqllib) == -1) {
          if (isShellStandard) {
            execDB2Cmd.append(SQLLIB_DB2PROFILE);
          }
          else {
            execDB2Cmd.append(MessageFormat.format(HOME_SQLLIB_DB2PROFILE, new Object[] { instHome }));
          }
        }
        execDB2Cmd.append(db2cmds[i]);
        execDB2Cmd.append(CMD_SEPARATOR);
      }
    }

    if (database != null) {
      if (isShellStandard) {
        execDB2Cmd.append(DB2_RESET_EXTENDED);
      }
      else {
        execDB2Cmd.append(MessageFormat.format(INSTANCE_HOME_DB2_RESET_EXTENDED, new Object[] { instHome }));
      }
      execDB2Cmd.append(CMD_SEPARATOR);
    }

    // The connect, every command and the reset are each followed by " && ", so "true" closes the
    // chain. Without it the line would end in && and the shell would reject it.
    execDB2Cmd.append(TRUE);
    execDB2Cmd.append(QUOTE);

    // The whole built line becomes one argument of /bin/sh -c, so its inner double quotes delimit
    // the command handed to su or to the nested shell.
    String[] cmd = new String[] { SHELL_CMD, SHELL_FLAG_C, execDB2Cmd.toString() };

    if (log.isDebugEnabled()) {
      log.debug(M_EXEC_DB2_CMD + LF + LF +  execDB2Cmd.toString() + LF);
    }

    // exec is inherited from AbstractExecTask; callers read each element of the returned Iterator
    // as a String line of output.
    return exec(cmd);
  }

  /**
   * Runs find under local.db.dir for entries named db.dir and returns the last output line,
   * trimmed. With root /db2/data and name SQL00001, a single hit such as
   * /db2/data/db2inst1/NODE0000/SQL00001 is returned. No output gives null, which process()
   * reports as an incident.
   */
  private String getDatabaseDirectory(HashMap dbAtts) throws Exception {
    String dbDir = null;
    String path = (String) dbAtts.get("local.db.dir");
    String dir = (String) dbAtts.get("db.dir");
    // MessageFormat puts the search root in {0} and the name in {1}, e.g. find /db2/data -name
    // "SQL00001".
    String cmd = MessageFormat.format(CMD_FIND_TPL, new Object[] { path, dir });
    Iterator it = exec(new String[] { SHELL_CMD , SHELL_FLAG_C, cmd } );
    String s;
    while (it.hasNext()) {
      s = (String) it.next();

      if (log.isDebugEnabled()) {
        log.debug(M_GET_DATABASE_DIRECTORY + "> " + s);
      }

      // Each line overwrites the previous one, so when there are several matches only the last one
      // printed is kept.
      dbDir = s.trim();
    }

    return dbDir;
  }

  /**
   * Lists each db2audit.log that find prints below inst.home, one trimmed path per output line. An
   * empty list means process() checks no audit paths.
   */
  private List getAuditFiles(HashMap instAtts) throws Exception {
    List auditFiles = new ArrayList();
    String path = (String) instAtts.get("inst.home");
    String cmd = MessageFormat.format(CMD_FIND_TPL, new Object[] { path, AUDIT_FILE_NAME });
    Iterator it = exec(new String[] { SHELL_CMD , SHELL_FLAG_C, cmd } );
    String s;
    while (it.hasNext()) {
      s = (String) it.next();

      if (log.isDebugEnabled()) {
        log.debug(M_GET_DATABASE_DIRECTORY + "> " + s);
      }

      auditFiles.add(s.trim());
    }

    return auditFiles;
  }

  /**
   * Gets backup location directories
   * @param instance Instance name
   * @param database Database name
   * @return Set of existing backup locations
   * @throws Exception Exception
   */
  private Set getBackupLocations(String instance, String instHome, String database, boolean isShellStandard) throws Exception {
    // Runs db2 list history backup all for the database without a connect, since execDb2Cmd
    // receives a null database, and collects the text after each "Location:" label. Only locations
    // that exist on this host are kept, as absolute paths, and the Set drops repeats, so a
    // location named by ten backups is checked once.
    Set locations = new HashSet();
    int index = -1;

    String cmdListBackupFor = isShellStandard ? CMD_LIST_BACKUP_FOR_EXTENDED
      : MessageFormat.format(INSTANCE_HOME_CMD_LIST_BACKUP_FOR_EXTENDED, new Object[] { instHome });
    // The command already carries its profile prefix, so execDb2Cmd adds none, e.g. ".
    // sqllib/db2profile; db2 list history backup all for SAMPLE".
    Iterator it = execDb2Cmd(instance, null, new String[] { cmdListBackupFor + database }, instHome, isShellStandard);
    String s;
    while (it.hasNext()) {
      s = (String) it.next();

      if (log.isDebugEnabled()) {
        log.debug(M_GET_BACKUP_LOCATIONS + "> " + s);
      }

      // index is set inside the condition. For example, " Location: /backup/db2" gives
      // "/backup/db2" after substring and trim.
      if ((index = s.indexOf(BACKUP_LOCATION)) > -1) {
        File location = new File(s.substring(index
                               + BACKUP_LOCATION.length(), s.length()).trim());

        if (location.exists()) {
          locations.add(location.getAbsolutePath());
        }
      }
    }

    if (log.isDebugEnabled()) {
      log.debug(M_GET_BACKUP_LOCATIONS);
      log.debug(M_GET_BACKUP_LOCATIONS
                + "Backup locations for " + database + B_L + instance + B_R
                + ":");

      for (Iterator it1 = locations.iterator(); it1.hasNext();) {
        log.debug(M_GET_BACKUP_LOCATIONS + it1.next());
      }

      log.debug(M_GET_BACKUP_LOCATIONS);
    }

    return locations;
  }

  /**
   * Get list of tablespace details for given database
   * @param instance Instance name
   * @param database Database name
   * @return List with tablespace details
   * @throws Exception Exception
   */
  private ArrayList getTablespaces(String instance, String instHome, String database,
    boolean isShellStandard) throws Exception {
    // Works in two passes. The first lists the tablespaces while connected and builds one map per
    // tablespace from its ID, Name and Type lines. The second lists the containers of each ID and
    // adds the container name and type, ending with one map per container.
    ArrayList ts = new ArrayList();
    HashMap tsAtts = null;
    String s;
    // *************************************************************************
    // TABLESPACES LIST
    // *************************************************************************
    String cmdListTs = isShellStandard ? CMD_LIST_TS_EXTENDED
      : MessageFormat.format(INSTANCE_HOME_CMD_LIST_TS_EXTENDED, new Object[] { instHome });

    // execDb2Cmd wraps the list between "db2 connect to <database>" and "db2 connect reset".
    Iterator it = execDb2Cmd(instance, database, new String[] { cmdListTs }, instHome, isShellStandard);

    while (it.hasNext()) {
      s = (String) it.next();

      if (log.isDebugEnabled()) {
        log.debug(M_GET_TABLESPACES + "> " + s);
      }

      // A line containing "Tablespace ID" opens a new map, and the lines after it fill that map
      // until the next ID line.
      if (s.indexOf(TS_ENTRY) > -1) {
        tsAtts = new HashMap();
        ts.add(tsAtts);
      }

      for (int i = 0; i < TS_KEYS.length; i++) {
        if (s.indexOf(TS_KEYS[i][1]) > -1) {
          // The value is everything after the first '=', trimmed. So "Tablespace ID = 2" stores
          // "2" under ts.id, and "Name = USERSPACE1" stores "USERSPACE1" under ts.name.
          tsAtts.put(TS_KEYS[i][0], s.substring(s.indexOf(EQ) + 1, s.length()).trim());
          break;
        }
      }
    }

    // *************************************************************************
    // LIST TABLESPACE CONTAINERS FOR
    // *************************************************************************
    String cmdListTsCFor = isShellStandard ? CMD_LIST_TS_C_FOR_EXTENDED
      : MessageFormat.format(INSTANCE_HOME_CMD_LIST_TS_C_FOR_EXTENDED, new Object[] { instHome });

    // One db2 call is made per tablespace, by its ID. The first container fills the tablespace's
    // map; each further one gets a copy of it, added to the list right after it.
    for (ListIterator tablespaces = ts.listIterator(); tablespaces.hasNext();) {
      tsAtts = (HashMap) tablespaces.next();
      it = execDb2Cmd(instance, database, new String[] { cmdListTsCFor + (String) tsAtts.get(TS_ID) }, instHome, isShellStandard);
      while (it.hasNext()) {
        s = (String) it.next();

        if (log.isDebugEnabled()) {
          log.debug(M_GET_TABLESPACES + "> " + s);
        }

        for (int i = 0; i < TS_C_KEYS.length; i++) {
          if (s.indexOf(TS_C_KEYS[i][1]) > -1) {
            // A second Name line for the same tablespace means another container, so the current
            // map is copied and inserted through ListIterator.add. That places the copy before the
            // cursor, so next() never returns it and no db2 call is made for it. The copy keeps
            // the earlier container's values until the following Name and Type lines overwrite
            // them. For example, containers /c1 and /c2 of ID 3 give two maps, both with ts.id 3.
            if (i == 0 && tsAtts.containsKey(TS_C_NAME)) {
              tsAtts = new HashMap(tsAtts);
              tablespaces.add(tsAtts);
            }
            tsAtts.put(TS_C_KEYS[i][0], s.substring(s.indexOf(EQ) + 1, s.length()).trim());
            break;
          }
        }
      }
    }

    return ts;
  }

  /**
   * Appends one record in the layout of the class comment. Its length comes from the first element
   * already in the data vector, so that element must exist and hold at least seven slots. perms
   * holds permissions, owner, group and file name in that order, and any of them can be null when
   * the script record lacked that field.
   */
  private void addViolations(String instance, String database, String type,
                             String[] perms, Message message) {

    Vector data = message.getDataVector();
    String[] record = new String[((String[]) data.get(0)).length];
    record[0] = instance;
    record[1] = database;
    record[2] = type;
    record[3] = perms[0];
    record[4] = perms[1];
    record[5] = perms[2];
    record[6] = perms[3];
    data.add(record);
  }

  // *************************************************************************
  // MAIN CHECK FUNCTIONS
  // *************************************************************************
  private String convertPatternToRegex(String pattern) {
    if (pattern.indexOf(QUESTION) > -1) {
      StringBuffer sb = new StringBuffer(pattern);
      for (int i = sb.length() - 1; i > 0; i--) {
        if (sb.charAt(i) == '?') {
          sb.deleteCharAt(i);
          sb.insert(i, DOT);
        }
      }

      if (sb.charAt(0) == '?') {
        sb.deleteCharAt(0);
        sb.insert(0, REGX_TYPE_CHARS);
      }

      return sb.toString();
    }
    else {
      return pattern;
    }
  }

  /**
   * Wraps a value in single quotes for the condition text, e.g. db2inst1 becomes 'db2inst1'.
   */
  private String roundWithQuotes(String s) {
    return new StringBuffer(SINGLE_QUOTE).append(s).append(SINGLE_QUOTE).toString();
  }

  /**
   * Appends " param operator value" with a leading blank, e.g. " $user ne 'db2inst1'". That blank
   * is what separates each condition from the || or && before it.
   */
  private void addSimpleCondition(StringBuffer buffer, String param, String operator, String value) {
    buffer.append(SPACE);
    buffer.append(param);
    buffer.append(SPACE);
    buffer.append(operator);
    buffer.append(SPACE);
    buffer.append(value);
  }

  private void smartCheckDirectory(String filePath, String type, String instance, String alias,
      String owner, List groups, String permissions, boolean dir, boolean files, boolean smart, Message message) {
    logMethodEntry(log, M_SMART_CHECK_DIRECTORY);

    String perms = permissions;

    String path = null;
    // A single trailing slash is removed, so "/db2/logs/" and "/db2/logs" produce the same forms
    // and the same checked-set key.
    if (filePath.endsWith(SLASH)) {
      path = filePath.substring(0, filePath.length() - 1);
    } else {
      path = filePath;
    }

    List fileNames = new ArrayList();

    // The first form added becomes part of the checked-set key, so smart takes precedence over dir
    // and dir over files. With dir and files both set, the key is the bare path plus the type.
    if (smart) fileNames.add(path + DOUBLE_SLASH);
    if (dir) fileNames.add(path);
    if (files) fileNames.add(path + SLASH + ASTERIX);

    if (fileNames.isEmpty()) {
      logMethodExit(log, M_SMART_CHECK_DIRECTORY);
      return;
    }

    // The pattern's first character picks the type filter: "-" allows only files and "d" only
    // directories. Anything else, such as the '?' of PERMS_TS_FILE "???-------", allows both.
    String fileType = DIRFILE_EXPRESSION;

    if (perms.startsWith(DASH))
    {
      fileType = FILE_EXPRESSION;
    }
    else
    {
      if (perms.startsWith(LT_D))
      {
      fileType = DIR_EXPRESSION;
      }
    }

    // The type character is then replaced by '?', so the permission test ignores it and the type
    // is judged only by the filter. For example, "d??[x-]?-[x-]---" becomes "???[x-]?-[x-]---"
    // with the filter "^d".
    perms = QUESTION + perms.substring(1);
    // Because the key is the first form plus the type, a node directory reached from two databases
    // in one local directory is checked, and reported, only under the first database alias.
    if (smartCheckedDirs.contains(fileNames.get(0) + type)) {
      if (log.isDebugEnabled()) {
        log.debug(M_SMART_CHECK_DIRECTORY + " exit, file/directory already checked.");
        logMethodExit(log, M_SMART_CHECK_DIRECTORY);
      }
      return;
    }
    smartCheckedDirs.add(fileNames.get(0) + type);
    StringBuffer conditionParameter = new StringBuffer();

    // For owner db2inst1 and groups g1 and g2, the finished text reads "( $tperm !~ m'R' || $user
    // ne 'db2inst1' || ( $group ne 'g1' && $group ne 'g2' )) && $tperm =~ m'^d'", where R is the
    // result of transformPermsToRegexp. An entry is reported when its permissions miss the
    // pattern, its owner differs, or its group is none of those listed, and only if its type
    // passes the filter.
    conditionParameter.append("(");
        addSimpleCondition(conditionParameter, "$tperm", "!~",
            MessageFormat.format("m''{0}''",
            new Object[] { UnixUtility.getInstance().transformPermsToRegexp(perms) })
        );

    if (owner != null) {
      conditionParameter.append(" ");
      conditionParameter.append("||");
      addSimpleCondition(conditionParameter, "$user", "ne", roundWithQuotes(owner));
    }

    // The group tests are joined with &&, so an entry's group counts as a violation only when it
    // matches none of the listed groups. A null or empty list adds no group test.
    if (groups != null && groups.size() != 0) {
      Iterator it = groups.iterator();

      conditionParameter.append(" ");
      conditionParameter.append("||");
      conditionParameter.append(" ");
      conditionParameter.append("(");
      addSimpleCondition(conditionParameter, "$group", "ne", roundWithQuotes((String) it.next()));

      while (it.hasNext()) {
        conditionParameter.append(" ");
        conditionParameter.append("&&");
        addSimpleCondition(conditionParameter, "$group", "ne", roundWithQuotes((String) it.next()));
      }

      conditionParameter.append(" ");
      conditionParameter.append(")");
    }

    conditionParameter.append(")");
    conditionParameter.append(" ");
    conditionParameter.append("&&");

    // In MessageFormat two single quotes give one literal quote, so "m''{0}''" formats to m'^d'
    // and the like.
    addSimpleCondition(conditionParameter, "$tperm", "=~", MessageFormat.format("m''{0}''",
        new Object[] { fileType } ));

    List conditions = new ArrayList();
    conditions.add(conditionParameter.toString());
    if (log.isDebugEnabled())
    {
      log.debug("Condition: ");
      log.debug(conditionParameter.toString());
    }

    // Only IOException is caught here; it is logged and ends the check of this path, and records
    // already added stay in the message. Any other exception reaches process(), whose catch ends
    // the whole run.
    try {
      Map fieldsMap = UnixUtility.getFieldsMapping();
      recordLoop:
      for (Iterator output = UnixUtility.getInstance().findViolatedFiles(SCRIPT_PATH,
        ARGS_SCRIPT_PATH, fileNames, conditions, null, LIMIT, false, false, false); output.hasNext();)
      {
        // perm collects permissions, owner, group and file name in the order addViolations reads
        // them. fieldsMap tells which field kind each of the NUMBER_OF_TOKENS record positions
        // holds.
        String[] perm = new String[4];
        String[] record = (String[]) output.next();

        for (int i = 0; i < UnixUtility.NUMBER_OF_TOKENS; i++)
        {
          switch(((Integer)fieldsMap.get(new Integer(i))).intValue())
          {
            // permissions string
            case UnixUtility.TEXT_PERMISSIONS_FIELD:
            {
              // A permissions string shorter than ten characters is not kept, leaving perm[0] null
              // in the record.
              if (record[i] != null && record[i].length() >= 10)
              {
                perm[0] = record[i];
              }
            }
              break;
            // file name; the directory itself is skipped unless it is checked too
            case UnixUtility.FILE_FIELD:
            {
              perm[3] = UnixUtility.getInstance().decodeFileName(record[i]);
              if (!dir && perm[3].equals(path)) continue recordLoop;
            }
              break;
            // owner
            case UnixUtility.OWNER_FIELD:
              perm[1] = record[i];
              break;
            // group
            case UnixUtility.GROUP_FIELD:
              perm[2] = record[i];
              break;
            // exit code of the script; -2 and unparsable codes skip the record
            case UnixUtility.ERROR_FIELD:
            {
              try
              {
                // A parsed code other than LIMIT_ERROR_CODE does not skip the record, so the
                // record is still added.
                int errorCode = Integer.parseInt(record[i]);
                switch(errorCode)
                {
                  case UnixUtility.LIMIT_ERROR_CODE:
                    continue recordLoop;
                }
              }
              catch (NumberFormatException e)
              {
                continue recordLoop;
              }
            }
          }
        }
        // Reached only when no field caused a skip. The record gets the instance and alias the
        // caller passed; both are null for product checks, and the alias is null for SQLLIB and
        // audit checks.
        addViolations(instance, alias, type, perm, message);
      }
    }
    catch (IOException e) {
      log.error(e.getMessage(), e);
    }
    logMethodExit(log, M_SMART_CHECK_DIRECTORY);
  }

    private void smartCheckDirectory2(String filePath, String owner,
      List groups, String permissions, boolean dir, boolean files, boolean smart) {
    logMethodEntry(log, M_SMART_CHECK_DIRECTORY);

    String perms = permissions;

    String path = null;
    if (filePath.endsWith(SLASH)) {
      path = filePath.substring(0, filePath.length() - 1);
    } else {
      path = filePath;
    }

    List fileNames = new ArrayList();

    if (smart) fileNames.add(path + DOUBLE_SLASH);
    if (dir) fileNames.add(path);
    if (files) fileNames.add(path + SLASH + ASTERIX);

    if (fileNames.isEmpty()) {
      logMethodExit(log, M_SMART_CHECK_DIRECTORY);
      return;
    }

    String fileType = DIRFILE_EXPRESSION;

    if (perms.startsWith(DASH))
    {
      fileType = FILE_EXPRESSION;
    }
    else
    {
      if (perms.startsWith(LT_D))
      {
      fileType = DIR_EXPRESSION;
      }
    }

    perms = QUESTION + perms.substring(1);

    StringBuffer conditionParameter = new StringBuffer();

    conditionParameter.append("(");
    addSimpleCondition(conditionParameter, "$tperm", "!~",
            MessageFormat.format("m''{0}''",
                               new Object[] {UnixUtility.getInstance().transformPermsToRegexp(perms)})
    );

    if (owner != null) {
      conditionParameter.append(" ");
      conditionParameter.append("||");
      addSimpleCondition(conditionParameter, "$user", "ne", roundWithQuotes(owner));
    }

    if (groups != null && groups.size() != 0) {
      Iterator it = groups.iterator();

      conditionParameter.append(" ");
      conditionParameter.append("||");
      conditionParameter.append(" ");
      conditionParameter.append("(");
      addSimpleCondition(conditionParameter, "$group", "ne",roundWithQuotes((String) it.next()));

      while (it.hasNext()) {
        conditionParameter.append(" ");
        conditionParameter.append("&&");
        addSimpleCondition(conditionParameter, "$group", "ne", roundWithQuotes((String) it.next()));
      }

      conditionParameter.append(" ");
      conditionParameter.append(")");
    }

    conditionParameter.append(")");
    conditionParameter.append(" ");
    conditionParameter.append("&&");

    addSimpleCondition(conditionParameter, "$tperm", "=~", MessageFormat.format("m''{0}''",
        new Object[] { fileType } ));

    List conditions = new ArrayList();
    conditions.add(conditionParameter.toString());
    if (log.isDebugEnabled())
    {
      log.debug("Condition: ");
      log.debug(conditionParameter.toString());
    }

    try {
      Map fieldsMap = UnixUtility.getFieldsMapping();
      recordLoop:
      for (Iterator output = UnixUtility.getInstance().findViolatedFiles(SCRIPT_PATH,
        ARGS_SCRIPT_PATH, fileNames, conditions, null, LIMIT, false, false, false); output.hasNext();)
      {
        String[] perm = new String[4];
        String[] record = (String[]) output.next();

        for (int i = 0; i < UnixUtility.NUMBER_OF_TOKENS; i++)
        {
          switch (((Integer)fieldsMap.get(new Integer(i)))
                  .intValue()) {
            // permissions string
            case UnixUtility.TEXT_PERMISSIONS_FIELD: {
              if (record[i] != null && record[i].length() >= 10) {
                perm[0] = record[i];
              }
            }
            break;
            // file name
            case UnixUtility.FILE_FIELD: {
              perm[3] = UnixUtility.getInstance().decodeFileName(record[i]);
              if (!dir && perm[3].equals(path)) {
                continue recordLoop;
              }
            }
            break;
            // owner
            case UnixUtility.OWNER_FIELD:
              perm[1] = record[i];
              break;
            // group
            case UnixUtility.GROUP_FIELD:
              perm[2] = record[i];
              break;
            // exit code of the script
            case UnixUtility.ERROR_FIELD: {
              try {
                int errorCode = Integer.parseInt(record[i]);
                switch (errorCode) {
                  case UnixUtility.LIMIT_ERROR_CODE:
                    continue recordLoop;
                }
              }
              catch (NumberFormatException e) {
                continue recordLoop;
              }
            }
          }
        }
      }
    }
    catch (IOException e) {
      log.error(e.getMessage(), e);
    }
    logMethodExit(log, M_SMART_CHECK_DIRECTORY);
  }


  // *************************************************************************
  // MAIN METHOD
  // *************************************************************************
  /**
   * <p>
   * Main filter method
   * </p>
   *
   * @param message instance of message
   * @param context instance of context
   */
  @SuppressWarnings("unchecked")
  public void process(Message message, CollectorContext context) {

    // CTXT_DB2_INST_ATTS must already hold inst.name, inst.home, databases.list and
    // inst.standard_shell. These lookups run before the try block, so a failure here is thrown to
    // the caller instead of being turned into an incident.
    HashMap instAtts = (HashMap) context.getAttribute("CTXT_DB2_INST_ATTS");
    String instance = (String) instAtts.get("inst.name");
    String instanceHome = (String) instAtts.get("inst.home");
    // Collects the lowercased SYSADM, SYSCTRL and SYSMAINT group names that are present and not
    // blank, in that order. These are the accepted groups for SQLLIB, node, tablespace, log,
    // backup and database paths.
    List admGroups = new ArrayList(3);

    if(log.isDebugEnabled()) {
        log.debug(M_PROCESS + "Getting admin groups");
    }

    if (instAtts.containsKey("sysadm.group")) {
      String group = ((String) instAtts.get("sysadm.group")).toLowerCase();
      if(log.isDebugEnabled()) {
          log.debug(M_PROCESS + "SYSADM = " + group);
      }
      // Blank names are skipped, because a group test against '' would be true for every entry and
      // flag it.
      if (!group.trim().equals("")) {
        admGroups.add(group);
      }
    }

    if (instAtts.containsKey("sysctrl.group")) {
      String group = ((String) instAtts.get("sysctrl.group")).toLowerCase();
      if(log.isDebugEnabled()) {
          log.debug(M_PROCESS + "SYSCTRL = " + group);
      }
      if (!group.trim().equals("")) {
        admGroups.add(group);
      }
    }

    if (instAtts.containsKey("sysmaint.group")) {
      String group = ((String) instAtts.get("sysmaint.group")).toLowerCase();
      if(log.isDebugEnabled()) {
          log.debug(M_PROCESS + "SYSMAINT = " + group);
      }
      if (!group.trim().equals("")) {
        admGroups.add(group);
      }
    }

    ArrayList dbList = (ArrayList) instAtts.get("databases.list");
    // Chooses how execDb2Cmd builds its shell line for this instance: su to the instance owner, or
    // a plain /bin/sh that sources the profile under inst.home.
    boolean hasStandardShell = ((Boolean) instAtts.get("inst.standard_shell")).booleanValue();

    String alias = null;
    String type = null;
    String local = null;

    try {
      // This is read inside the try, so a missing release fails at startsWith and is reported as
      // an incident of type PRODUCT_DIR.
      String release = (String) context.getAttribute("CTXT_DB2_RELEASE");
      if (log.isDebugEnabled()) {
        log.debug(release);
      }

      // *************************************************************************
      // PRODUCT
      // *************************************************************************
      type = TYPE_PRODUCT_DIR;
      List productDirGroups = new ArrayList();
      String productDirPerms = null;
      String productDirOwner = null;

      File productDir = new File((String) instAtts.get("db2inst.dir"));
      // A release starting with "8" expects the product directory owned by root with group system
      // and the V8 pattern. Every other release, 7 included, gets bin:bin and the V7 pattern.
      if (release.startsWith(R_8)) {
        productDirPerms = (String) PATTERNS.get(PERMS_PRODUCT_V8_DIR);
        productDirOwner = ROOT;
        productDirGroups.add(SYSTEM);
      }
      else {
        productDirPerms = (String) PATTERNS.get(PERMS_PRODUCT_V7_DIR);
        productDirOwner = BIN;
        productDirGroups.add(BIN);
      }

      if (log.isDebugEnabled()) {
        log.debug(M_PROCESS + "PRODUCT_DIR = '" + productDir.getAbsolutePath() + "'");
      }

      // The product tree is checked twice. First the smart form goes out with only
      // PERMS_PRODUCT_FILE and no owner or group test; then the directory itself is checked with
      // the release's owner, group and pattern. Both records carry a null instance and alias.
      if (productDir.exists()) {
        smartCheckDirectory(productDir.getAbsolutePath(), TYPE_PRODUCT_FILE, null, null, null,
                            null, (String) PATTERNS.get(PERMS_PRODUCT_FILE), false, false, true, message);
        smartCheckDirectory(productDir.getAbsolutePath(), TYPE_PRODUCT_DIR, null, null,
                            productDirOwner, productDirGroups,
                            productDirPerms, true, false, false, message);
      }
      else {
        if (log.isInfoEnabled()) {
          log.info("Product dir was not found: " + productDir.getAbsolutePath());
        }
      }

      // *************************************************************************
      // SQLLIB
      // *************************************************************************
      type = TYPE_SQLLIB_DIR;
      // The SQLLIB path is <inst.home>/sqllib.
      File sqllib = new File(instanceHome + SQLLIB);

      if (log.isDebugEnabled()) {
        log.debug(M_PROCESS + "SQLLIB_DIR = '" + sqllib.getAbsolutePath() + "'");
      }

      // Runs the same two-step check for <inst.home>/sqllib: first the smart form with
      // PERMS_SQLLIB_FILE and no owner or group, then the directory itself with the instance name
      // as owner and the admin groups.
      if (sqllib.exists()) {
          smartCheckDirectory(sqllib.getAbsolutePath(), TYPE_SQLLIB_FILE, instance,
                            null, null, null,
                            (String) PATTERNS.get(PERMS_SQLLIB_FILE), false, false, true, message);
        smartCheckDirectory(sqllib.getAbsolutePath(), TYPE_SQLLIB_DIR, instance,
                            null, instance, admGroups,
                            (String) PATTERNS.get(PERMS_SQLLIB_DIR), true, false, false, message);
      }
      else {
        if (log.isInfoEnabled()) {
          log.info("SQLLIB dir was not found: " + sqllib.getAbsolutePath());
        }
      }

      // *************************************************************************
      // AUDITS
      // *************************************************************************
      type = TYPE_AUDIT_DIR;
      // Audit paths accept only the SYSADM group. It is lowercased here but not tested for a blank
      // value.
      List sysAdm = new ArrayList();

      if (instAtts.containsKey("sysadm.group")) {
        sysAdm.add(((String)instAtts.get("sysadm.group")).toLowerCase());
      }

      String path;
      for (Iterator files = getAuditFiles(instAtts).iterator(); files.hasNext();) {
        path = (String) files.next();

        if (log.isDebugEnabled()) {
          log.debug(M_PROCESS + " AUDIT_FILE = " + path);
        }

        // The directory part is cut at the last separator, so /x/security/db2audit.log gives
        // /x/security. Two audit files in one directory check it only once, through the checked
        // set.
        smartCheckDirectory(path.substring(0, path.lastIndexOf(File.separator)), TYPE_AUDIT_DIR,
                            instance, null, instance, sysAdm,
                            (String) PATTERNS.get(PERMS_AUDIT_DIR), true, false, false, message);
        // The file itself is passed with dir true, so only that path form is sent. Its owner must
        // be the instance, and no group test applies.
        smartCheckDirectory(path, TYPE_AUDIT_FILE, instance, null, instance, null,
                            (String) PATTERNS.get(PERMS_AUDIT_FILE), true, false, false, message);
      }

      // *************************************************************************
      // NODE
      // *************************************************************************
      type = TYPE_NODE_DIR;
      // For each database, node directories, tablespace containers, log paths, backup locations
      // and the database directory are checked in that order. An exception in any of them also
      // ends the loop for the remaining databases.
      String permissions = (String) PATTERNS.get(PERMS_NODE_DIR);
      for (Iterator databases = dbList.iterator(); databases.hasNext();) {
        HashMap dbAtts = (HashMap) databases.next();
        alias = (String) dbAtts.get("db.name");

        if (log.isDebugEnabled()) {
          log.debug(M_PROCESS + " Checking database " + alias);
        }

        local = (String) dbAtts.get("local.db.dir");

        File inst = new File(local + File.separator + instance);
        path = inst.getAbsolutePath();

        if (log.isDebugEnabled()) {
          log.debug(M_PROCESS + "INSTANCE_DIR = '" + path + "'");
        }

        if (inst.exists()) {
          smartCheckDirectory(path, TYPE_NODE_DIR, instance, alias, instance, admGroups,
                              permissions, true, true, false, message);

          int idx = -1;

          File[] list = inst.listFiles();

          if (list != null) {
            for (int i = 0; i < list.length; i++) {
              path = list[i].getAbsolutePath();
              // Keeps children whose path ends in NODE000 plus exactly one character, so
              // .../NODE0000 qualifies but .../NODE00001 does not. Only their contents are
              // checked, with dir false.
              if ((idx = path.indexOf(NODE)) > -1
                  && path.length() == idx + NODE.length() + 1) {
                smartCheckDirectory(path, TYPE_NODE_DIR, instance, alias, instance, admGroups,
                                    permissions, false, true, false, message);

                File[] nodeFiles = list[i].listFiles();

                if (nodeFiles != null) {
                  for (int j = 0; j < nodeFiles.length; j++) {
                    path = nodeFiles[j].getAbsolutePath();
                    // Inside such a node directory, a child named sqldbdir in any letter case has
                    // its contents checked too.
                    if (path.substring(path.lastIndexOf(File.separator) + 1).equalsIgnoreCase(SQLDBDIR)) {
                        smartCheckDirectory(path, TYPE_NODE_DIR, instance, alias, instance, admGroups,
                                            permissions, false, true, false, message);
                    }
                  }
                }
              }
            }
          }
        }

        // *************************************************************************
        // TABLESPACES
        // *************************************************************************
        ArrayList tsList = getTablespaces(instance, instanceHome, alias, hasStandardShell);

        // Each map stands for one container, and its ts.container.type decides the check. Because
        // type is overwritten with that value, a later failure is reported under the container
        // type.
        for (Iterator it = tsList.iterator(); it.hasNext();) {
          HashMap tsAtts = (HashMap) it.next();

          type = (String) tsAtts.get(TS_C_TYPE);
          path = (String) tsAtts.get(TS_C_NAME);

          if (log.isDebugEnabled()) {
            log.debug(M_PROCESS + "TABLESPACE_DIR = '" + path + "'");
          }

          // A "Path" container is a directory. It is checked itself with the directory pattern,
          // then its contents through the smart form with the file pattern.
          if (PATH.equals(type)) {
            smartCheckDirectory(path, TYPE_TS_SMS_DIR, instance, alias, instance, admGroups,
                                (String) PATTERNS.get(PERMS_TS_DIR), true, false, false, message);
            smartCheckDirectory(path, TYPE_TS_SMS_FILE, instance, alias, instance, admGroups,
                                (String) PATTERNS.get(PERMS_TS_FILE), false, false, true, message);
          }
          else {
            // Any other container type is checked as a single path with PERMS_TS_FILE, whose
            // leading '?' lets the type filter accept files and directories alike.
            smartCheckDirectory(path, TYPE_TS_DMS_FILE, instance, alias, instance, admGroups,
                                (String) PATTERNS.get(PERMS_TS_FILE), true, false, false, message);
          }
        }

        // *************************************************************************
        // LOGS
        // *************************************************************************
        path = (String) dbAtts.get("log.files.path");
        type = TYPE_LOG_DIR;

        if (log.isDebugEnabled()) {
          log.debug(M_PROCESS + " " + type + " = " + path);
        }

        // log.files.path may be absent. When it is present, the directory and, through the smart
        // form, its contents are checked.
        if (path != null) {
          smartCheckDirectory(path, TYPE_LOG_DIR, instance, alias, instance, admGroups,
                              (String) PATTERNS.get(PERMS_LOG_DIR), true, false, false, message);
          smartCheckDirectory(path, TYPE_LOG_FILE, instance, alias, instance, admGroups,
                              (String) PATTERNS.get(PERMS_LOG_FILE), false, false, true, message);
        }

        // This list must be present in dbAtts; a null list ends the run through the catch block.
        // Null entries inside it are skipped.
        List archivedLogs = (List) dbAtts.get("archived.logs.files.path");

        type = TYPE_ARCHIVED_LOG_DIR;

        for (Iterator it = archivedLogs.iterator(); it.hasNext();) {
          path = (String) it.next();

          if (log.isDebugEnabled()) {
            log.debug(M_PROCESS + " " + type + " = " + path);
          }

          if (path != null) {
            smartCheckDirectory(path, TYPE_ARCHIVED_LOG_DIR, instance, alias, instance, admGroups,
                                (String) PATTERNS.get(PERMS_ARCHIVED_LOGS_DIR), true, false, false, message);
            smartCheckDirectory(path, TYPE_ARCHIVED_LOG_FILE, instance, alias, instance, admGroups,
                                (String) PATTERNS.get(PERMS_ARCHIVED_LOGS_FILE), false, false, true, message);
          }
        }

        // *************************************************************************
        // BACKUPS
        // *************************************************************************
        Set locSet = getBackupLocations(instance, instanceHome, alias, hasStandardShell);

        type = TYPE_BACKUP_DIR;

        // Every location from getBackupLocations existed when it was read. Each gets a directory
        // check and a smart-form check of its contents.
        for (Iterator it = locSet.iterator(); it.hasNext();) {
          path = (String) it.next();

          if (log.isDebugEnabled()) {
            log.debug(M_PROCESS + " " + type + " = " + path);
          }

          smartCheckDirectory(path, TYPE_BACKUP_DIR, instance, alias, instance,
                              admGroups, (String) PATTERNS.get(PERMS_BACKUP_DIR), true, false, false, message);
          smartCheckDirectory(path, TYPE_BACKUP_FILE, instance, alias, instance,
                              admGroups, (String) PATTERNS.get(PERMS_BACKUP_FILE), false, false, true, message);
        }

        // *************************************************************************
        // DB
        // *************************************************************************
        String dbDir = getDatabaseDirectory(dbAtts);

        type = TYPE_DB_DIR;

        if (log.isDebugEnabled()) {
          log.debug(M_PROCESS + " " + type + " = " + dbDir);
        }

        // A null dbDir means find printed nothing. Instead of a check, an incident is raised and
        // the loop goes on to the next database.
        if (dbDir != null) {
          smartCheckDirectory(dbDir, TYPE_DB_DIR, instance, alias, instance,
                              admGroups, (String) PATTERNS.get(PERMS_DB_DIR), true, false, false, message);
        }
        else {
          // actor reads "<instance> [FilterFilePermsTask]", using the simple class name taken
          // after the last dot.
          String actor = getClass().getName();
          actor = instance + SPACE + B_L
                  + actor.substring(actor.lastIndexOf(DOT) + 1, actor.length()) + B_R;

          String[] details = new String[] {
                             "ERROR", actor,
                             "verifying files/directories of type '" + type
                             + "' for '" + alias + "': Database directory '"
                             + dbAtts.get("db.dir")
                             + "' is not found in '"
                             + dbAtts.get("local.db.dir")
                             + "' directory."
          };

          // The details sit in the context only for the AddIncidentTask call, which takes the
          // incidents message from CTXT_INCIDENTS_MESSAGE, and are removed right after it.
          context.setAttribute("CTXT_INCIDENT_DETAILS", details);
          AddIncidentTask.getInstance().process((Message) context.getAttribute("CTXT_INCIDENTS_MESSAGE"), context);
          context.removeAttribute("CTXT_INCIDENT_DETAILS");
        }
      }
    }
    catch (Throwable e) {
      // Any Throwable from the checks lands here. The whole instance is marked failed, and one
      // incident names the category held in type and the database alias at that moment, which is
      // null before the first database. Records added before the failure stay in the message.
      context.setAttribute("CTXT_INSTANCE_FAILS", new Boolean(true));

      String actor = getClass().getName();

      actor = instance + SPACE + B_L + actor.substring(actor.lastIndexOf(DOT) + 1, actor.length()) + B_R;

      String[] details = new String[] {
                         "ERROR", actor,
                         "verifying files/directories of type '" + type
                         + "' for '" + alias + "':" + e.getMessage()
      };

      context.setAttribute("CTXT_INCIDENT_DETAILS", details);
      AddIncidentTask.getInstance().process((Message) context.getAttribute("CTXT_INCIDENTS_MESSAGE"), context);
      context.removeAttribute("CTXT_INCIDENT_DETAILS");

      if (log.isDebugEnabled()) {
        log.debug(M_PROCESS + actor + " " + details[2]);
        log.debug(M_PROCESS + e.getClass().getName() + ": " + e.getMessage());
      }

      log.error(e.getMessage(), e);
    }
  }
}
