package com.ibm.jacx.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class UnixUtility {

  private static Logger log = Logger.getLogger(UnixUtility.class);
  private static final String EMPTY = "";
  private static final String SPACE = " ";
  private static final String SLASH = "/";
  private static final String LINK = "l";
  private static final String SYM = "->";
  private static final String COLON = ":";
  private static final String COMMA = ",";
  private static final String HASH = "#";
  private static final String NEW_LINE = "\n";
  private static final String MATCH_AT_START = "^";
  private static final String MATCH_AT_END = "$";
  private static final char QUESTION = '?';
  private static final char DOT = '.';
  private static final char CODE_CHAR = '%';

  private static final String ASTERIX = "*";
  private static final String SINGLE_QUOTE = "'";
  private static final String DOUBLE_SLASH = "//";
  private static final String LT_D = "d";
  private static final String DASH = "-";
  private static final String DIRFILE_EXPRESSION = "^[-d]";
  private static final String DIR_EXPRESSION = "^d";
  private static final String FILE_EXPRESSION = "^-";

  private static final String M_SMART_CHECK_DIRECTORY = "smartCheckDirectory() - ";

  private static final String SHELL = "/bin/sh";
  private static final String FLAG_C = "-c";
  private static final String LOCALE = "LANG=C";
  private static final String CMD_LIST_DIR_ALL = "ls -ald ";
	/**
	 * Constant representing a part of log statements.
	 */
	private static final String M_LIST = 
		"UnixUtility.list() - ";
    /**
     * Relative prefixes, stripped one at a time while resolving a link target.
     */
    private static final String CD =
        "./";
    private static final String PD =
        "../";
	/**
	 * Used when listing a file.
	 */
	private static final String CMD_LIST_ALL = 
			"ls -al ";

  private static final int LS_PARAMETERS_SIZE = 100;
  private static final int NORMAL_EXIT_CODE = 0;
  private static final int LIMIT_EXIT_CODE = 1;
  private static final int DEFAULT_LIMIT = 5000;
  private static final String TOO_MANY_LINKS_MSG = "too many levels of symbolic links";

  private static final String SCRIPT_FILE = "file_runner.pl";
  private static final String LOCALE_CMD = "LANG=C";
  private static final String SWITCH_ON_DEBUG_FLAG = "-d";
  private static final String FOLLOW_FILE_LINKS_FLAG = "-l";
  private static final String FOLLOW_DIR_AND_FILE_LINKS_FLAG = "-dl";
  private static final String IGNORE_FS_FLAG = "-i";
  private static final String ARGS_FILE_FLAG = "-f";
  private static final String CONDITION_FLAG = "-q";
  private static final String LIMIT_FLAG = "-m";

  private static final String WRITE_MODE = "rw";

  private static final String RUN_MSG = "*** Running: ";
  private static final String M_WRITE = "writing: ";
  private static final String M_READ = "reading: ";

  private static final int LIMIT = 500;

  private static final String SCRIPT_NAME = "file_runner.pl";
  private static final String ARGS_FILE = "temp_perl_file.args";
  private static final String SCRIPT_PATH = new StringBuffer(String.valueOf(System.getProperty("user.dir"))).append(File.separator).
      append("scripts").append(File.separator).append("{0}").append(File.separator).append(SCRIPT_NAME).toString();

  private static final String ARGS_SCRIPT_PATH = new StringBuffer(String.valueOf(System.getProperty("user.dir"))).append(File.
      separator).
      append("scripts").append(File.separator).append("{0}").append(File.separator).append(ARGS_FILE).toString();

  public static final String TYPE = "TYPE";
  public static final String MOD_OWNER = "MOD_OWNER";
  public static final String MOD_GROUP = "MOD_GROUP";
  public static final String MOD_OTHER = "MOD_OTHER";
  public static final String NAMES = "NAMES";
  public static final String OWNER = "OWNER";
  public static final String GROUP = "GROUP";
  public static final String BYTES = "BYTES";
  public static final String DATE = "DATE";
  public static final String FILE_NAME = "FILE_NAME";

  private static final HashMap ACL = new HashMap();

  static {
    ACL.put(TYPE, new Integer(0));
    ACL.put(MOD_OWNER, new Integer(1));
    ACL.put(MOD_GROUP, new Integer(2));
    ACL.put(MOD_OTHER, new Integer(3));
    ACL.put(NAMES, new Integer(4));
    ACL.put(OWNER, new Integer(5));
    ACL.put(GROUP, new Integer(6));
    ACL.put(BYTES, new Integer(7));
    ACL.put(DATE, new Integer(8));
    ACL.put(FILE_NAME, new Integer(9));

  }

  public static final String PATH_VAR = "$path";
  public static final String OWNER_VAR = "$user";
  public static final String GROUP_VAR = "$group";
  public static final String TEXTPERMS_VAR = "$tperm";
  public static final String OCTPERMS_VAR = "$operm";

  public static final String UID_VAR = "$uid";
  public static final String GID_VAR = "$gid";
  public static final String ID_VAR = "$id";
  public static final String MAJOR_VAR = "$major";
  public static final String MINOR_VAR = "$minor";
  public static final String SIZE_VAR = "$size";

  public static final String NUM_GREATER = ">";
  public static final String NUM_LESS = "<";
  public static final String NUM_GREATER_EQUAL = ">=";
  public static final String NUM_LESSS_EQUAL = "<=";
  public static final String NUM_EQUAL = "==";
  public static final String NUM_NOT_EQUAL = "!=";

  public static final String STR_GREATER = "gt";
  public static final String STR_LESS = "lt";
  public static final String STR_GREATER_EQUAL = "ge";
  public static final String STR_LESSS_EQUAL = "le";
  public static final String STR_EQUAL = "eq";
  public static final String STR_NOT_EQUAL = "ne";

  public static final String REGEXP_MATCH = "=~";
  public static final String REGEXP_NOT_MATCH = "!~";

  public static final String OR = "||";
  public static final String AND = "&&";
  public static final String LEFT_BRACKET = "(";
  public static final String RIGHT_BRACKET = ")";

  public static final String REGEXP_PATTERN = "m''{0}''";

  public static final int ID_FIELD = 0;
  public static final int CID_FIELD = 1;
  public static final int FILE_FIELD = 2;
  public static final int TEXT_PERMISSIONS_FIELD = 3;
  public static final int OCTAL_PERMISSIONS_FIELD = 4;
  public static final int OWNER_FIELD = 5;
  public static final int UID_FIELD = 6;
  public static final int GROUP_FIELD = 7;
  public static final int GID_FIELD = 8;
  public static final int MAJOR_FIELD = 9;
  public static final int MINOR_FIELD = 10;
  public static final int FILE_SIZE_FIELD = 11;
  public static final int ERROR_FIELD = 12;
  public static final int ERROR_TEXT_FIELD = 13;

  private static UnixUtility instance;

  private static final Map indexes = new HashMap(20);

  static {
    indexes.put(new Integer(ID_FIELD), new Integer(0));
    indexes.put(new Integer(CID_FIELD), new Integer(1));
    indexes.put(new Integer(ERROR_FIELD), new Integer(12));
    indexes.put(new Integer(ERROR_TEXT_FIELD), new Integer(13));
    indexes.put(new Integer(OCTAL_PERMISSIONS_FIELD), new Integer(4));
    indexes.put(new Integer(TEXT_PERMISSIONS_FIELD), new Integer(3));
    indexes.put(new Integer(OWNER_FIELD), new Integer(5));
    indexes.put(new Integer(UID_FIELD), new Integer(6));
    indexes.put(new Integer(GROUP_FIELD), new Integer(7));
    indexes.put(new Integer(GID_FIELD), new Integer(8));
    indexes.put(new Integer(MAJOR_FIELD), new Integer(9));
    indexes.put(new Integer(MINOR_FIELD), new Integer(10));
    indexes.put(new Integer(FILE_SIZE_FIELD), new Integer(11));
    indexes.put(new Integer(FILE_FIELD), new Integer(2));
  }

  public static final int NUMBER_OF_TOKENS = indexes.size();

  // error code marking records that are skipped by the directory check
  public static final int LIMIT_ERROR_CODE = -2;

  public static Map getFieldsMapping() {
    Map copy = new HashMap(20);
    copy.putAll(indexes);
    return copy;
  }

  private UnixUtility() {

  }

  public synchronized static UnixUtility getInstance() {
    if (instance == null) {
      instance = new UnixUtility();
    }
    return instance;
  }

  /**
   * Executes the command and collects its standard output line by line.
   *
   * @param cmdarray String[] - command that will be executed symbolized by tokens
   * @return Iterator - data that was returned by command execution
   */
  public Iterator exec(String[] cmdarray) throws IOException {
    Process process = null;
    ArrayList list = new ArrayList();
    BufferedReader in = null;
    InputStreamReader isr = null;
    InputStream is = null;
    ArrayList errors = new ArrayList();
    String s = null;
    int exitCode = NORMAL_EXIT_CODE;
    try {
      StringBuffer cmd = new StringBuffer();
      for (int i = 0; i < cmdarray.length; i++) {
        cmd.append(cmdarray[i]).append(SPACE);
      }
      if (log.isDebugEnabled()) {
        log.debug(new StringBuffer(RUN_MSG).append(cmd.
            toString()).toString());
      }
      process = Runtime.getRuntime().exec(cmdarray);
      // the error stream is read by a thread of its own, so the child cannot block on a full pipe
      ProcessReader errorReader = new ProcessReader(process.getErrorStream(), errors);
      errorReader.start();
      is = process.getInputStream();
      isr = new InputStreamReader(is);
      in = new BufferedReader(isr);
      while ( (s = in.readLine()) != null) {
        list.add(s);
      }

      try {
        errorReader.join();
        exitCode = process.waitFor();
      }
      catch (InterruptedException e) {
        throw new IOException(e.getMessage());
      }

      /**
       * if exitCode != 0 we are in trouble
       * if script is not running it is acceptable for some as now
       * but if it is file runner script => means problems are sufficient
       */
      if ( (exitCode != NORMAL_EXIT_CODE) && (cmd.toString().indexOf(SCRIPT_NAME) > -1)) {
        // exit code 1 is accepted as well
        if (exitCode != LIMIT_EXIT_CODE) {
          StringBuffer error = new StringBuffer();
          for (Iterator i = errors.iterator(); i.hasNext(); ) {
            error.append(i.next()).append(SPACE);
          }
          throw new IOException(error.toString().trim());
        }
      }
    }

    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException e2) {}
        in = null;
      }
      if (isr != null) {
        try {
          isr.close();
        }
        catch (IOException e2) {}
        isr = null;
      }
      if (is != null) {
        try {
          is.close();
        }
        catch (IOException e2) {}
        is = null;
      }
      if (process != null) {
        try {
          process.getOutputStream().close();
        }
        catch (Exception e1) {}
        try {
          process.getErrorStream().close();
        }
        catch (Exception e1) {}
        process.destroy();
        process = null;
      }
    }

    return list.iterator();

  }

  /**
   * Searchs files violated specified in files List conditions in conditions List
   *
   * @param scriptPath String - path to script that will do the job
   * @param argsPath String - path to file where arguments for script will be stored
   * @param files List - should contain Strings that describes files mask to be processed
   * For description of file mask format consult man for perl script that's using in current
   * search
   * @param conditions List - should contain Strings that describes conditions mask to be processed
   * For description of file mask format consult man for perl script that's using in current
   * search
   * @param ignoredFS List - filesystem types that should not been inspected
   * @param maximum int - maximum files number from which search engine should collect data
   * @param switchOnDebug boolean turn on debug in perl script
   * @param followFLinks boolean turn on following by perl script file symlinks
   * @param followDFLinks boolean turn on following by perl script file and directory symlinks
   * @return Iterator - String[] rows of colon separated fields read from the script output
   */
  public Iterator findViolatedFiles(String scriptPath, String argsPath, List files, List conditions, List ignoredFS,
                                    int maximum, boolean switchOnDebug, boolean followFLinks, boolean followDFLinks) throws
      IOException {
    File argsFile = null;

    List data = new ArrayList();

    try {
      String[] cmdArr = new String[3];
      cmdArr[0] = SHELL;
      cmdArr[1] = FLAG_C;
      StringBuffer sb = null;

      argsFile = new File(argsPath);

      prepareSpecs(files);
      prepareSpecs(conditions);

      createArgsFile(argsFile, files, conditions);

      if ( (ignoredFS != null) && (!ignoredFS.isEmpty())) {
        Iterator fsTypes = ignoredFS.iterator();
        while (fsTypes.hasNext()) {
          if (sb == null) {
            sb = new StringBuffer( (String) fsTypes.next());
            continue;
          }
          sb.append(COMMA);
          sb.append( (String) fsTypes.next());
        }
      }

      StringBuffer command = new StringBuffer(LOCALE_CMD);
      command.append(SPACE);
      command.append(quoteForShell(scriptPath));
      command.append(SPACE);

      if (sb != null) {
        command.append(IGNORE_FS_FLAG);
        command.append(SPACE);
        command.append(quoteForShell(sb.toString()));
        command.append(SPACE);
      }

      if (switchOnDebug) {
        command.append(SWITCH_ON_DEBUG_FLAG);
        command.append(SPACE);
      }

      if (followFLinks) {
        command.append(FOLLOW_FILE_LINKS_FLAG);
        command.append(SPACE);
      }

      if (followDFLinks) {
        command.append(FOLLOW_DIR_AND_FILE_LINKS_FLAG);
        command.append(SPACE);
      }

      command.append(ARGS_FILE_FLAG);
      command.append(SPACE);
      command.append(quoteForShell(argsFile.getPath()));

      if (maximum != DEFAULT_LIMIT) {
        command.append(SPACE);
        command.append(LIMIT_FLAG);
        command.append(SPACE);
        command.append(maximum);
      }

      cmdArr[2] = command.toString();

      int count = 0;
      boolean previousColon = false;
      boolean first = true;

      for (Iterator out = exec(cmdArr); out.hasNext(); ) {
        String line = ( (String) out.next()).trim();
        if (log.isDebugEnabled()) {
          log.debug(new StringBuffer(M_READ).append(line).toString());
        }
        String[] row = new String[NUMBER_OF_TOKENS];
        count = 0;
        previousColon = false;
        first = true;
        // a leading colon or two colons in a row leave an empty (null) field
        StringTokenizer st = new StringTokenizer(line, COLON, true);
        while (st.hasMoreTokens()) {
          String token = st.nextToken();
          if (!token.equals(COLON)) {
            row[count++] = token;
            previousColon = false;
          }
          else {
            if (previousColon || first) {
              count++;
            }
            previousColon = true;
          }
          first = false;
        }
        data.add(row);
      }
    }
    finally {
      if (argsFile != null) {
        argsFile.delete();
      }
    }
    return data.iterator();
  }

  private void createArgsFile(File f, List files, List conditions) throws IOException {
    RandomAccessFile file = new RandomAccessFile(f, WRITE_MODE);
    if (log.isDebugEnabled()) {
      log.debug(new StringBuffer("creating file ").append(f.getAbsolutePath()).toString());
    }

    try {
      if ( (files != null) && (!files.isEmpty())) {
        for (Iterator i = files.iterator(); i.hasNext(); ) {
          String parameter = ( (String) i.next()).trim();
          if (parameter.equals(EMPTY)) {
            continue;
          }
          if (log.isDebugEnabled()) {
            log.debug(new StringBuffer(M_WRITE).append(parameter).toString());
          }
          file.writeBytes(new StringBuffer(parameter).append(NEW_LINE).toString());
        }
      }

      if ( (conditions != null) && (!conditions.isEmpty())) {
        String msg = new StringBuffer(M_WRITE).append(CONDITION_FLAG).toString();
        for (Iterator i = conditions.iterator(); i.hasNext(); ) {
          String condition = ( (String) i.next()).trim();
          if (condition.equals(EMPTY)) {
            continue;
          }
          file.writeBytes(new StringBuffer(CONDITION_FLAG).append(NEW_LINE).toString());
          file.writeBytes(new StringBuffer(condition).append(NEW_LINE).toString());
          if (log.isDebugEnabled()) {
            log.debug(msg);
            log.debug(new StringBuffer(M_WRITE).append(condition).toString());
          }
        }
      }
    }
    finally {
      file.close();
    }
  }

  private void prepareSpecs(List args) {
    int size = args.size();
    for (int i = 0; i < size; i++) {
      String fileName = (String) args.get(i);
      args.set(i, new StringBuffer(String.valueOf(i + 1)).append(COLON).append(fileName).toString());
    }
  }

  public String transformPermsToRegexp(String perms) {
    StringBuffer result = new StringBuffer(12);
    result.append(MATCH_AT_START);
    result.append(perms.replace(QUESTION, DOT));
    result.append(MATCH_AT_END);
    return result.toString();
  }

  public String decodeFileName(String path) {
    if (path.indexOf(CODE_CHAR) == -1) {
      return path;
    }
    StringBuffer sb = new StringBuffer(path);
    for (int i = 0; i < sb.length(); i++) {
      if (sb.charAt(i) == CODE_CHAR) {
        String code = sb.substring(i + 1, i + 3);
        try {
          sb.replace(i, i + 3, new String(new char[] {
              (char) Integer.decode(new StringBuffer(HASH).append(code).
                                    toString()).intValue()}));
        }
        catch (NumberFormatException e) {
          // sequences that are not hex codes are left as they are
        }
      }
    }
    return sb.toString();
  }

  /**
   * List is the Unix like ls
   * In case when we provide to this method List with file paths, with ls command we can verify initial list
   * and get extended info about items from the list
   * If list is very big (more then 100 items etc) then we split list and execute ls by parts and finally
   * take it all togather
   * Second purpose of this method is requirement to follow links
   * It means that lists of filenames provided to ls are processed two times
   *  firstly It is done to get info about files from list, if the links flag is on, it is checked
   *  that some files in initial list was links and all links are stored in separate map called
   *  "resolvedLinks" where map's key store absolute from root path of file that this link references
   *  to and map's value store link's name
   *  Secondly if map "resolvedLinks" is not empty it means that links was reloved and now we should
   *  process files referenced by links
   *  This method saves file names appropriately because we keep temporary map of resolved files and
   *  links that were used for links file referencing, and on the end when we processed all files from
   *  resolved part (and all details like file type, permissions and so on arrived) we take all these
   *  data and substitute links file names onto receved items
   *
   * @param filePaths List - list of file paths to process with ls command
   * @param aclProps String[] - properties of files from list which should be returned
   * @param links boolean - if flag set then links will be followed to references files
   * @return List - list of items and all their specific info that receved from ls command execution
   */
  public List list(List filePaths, String[] aclProps, boolean links) throws IOException {
    ArrayList out = new ArrayList();
    int size = filePaths.size();

    if (size == 0) {
      return out;
    }

    int counter = size;
    int limit = 0;
    int start = 0;
    StringBuffer comm = null;
    String s = null;
    int length = aclProps.length;
    int idx = -1, spaceIdx = -1;
    String filename = null;
    File file = null;
    HashMap resolvedLinks = new HashMap();
    ArrayList result = new ArrayList();
    ArrayList list = new ArrayList();

    String[] cmdArr = new String[3];
    cmdArr[0] = SHELL;
    cmdArr[1] = FLAG_C;

    while (counter > 0) {
      limit = counter > LS_PARAMETERS_SIZE ? LS_PARAMETERS_SIZE : counter;
      limit += start;
      comm = new StringBuffer();
      comm.append(LOCALE);
      comm.append(SPACE);
      comm.append(CMD_LIST_DIR_ALL);

      for (int i = start; i < limit; i++) {
        // here we suppose that all filePaths are start from "/"
        comm.append(SPACE);
        comm.append(quoteForShell((String) filePaths.get(i)));
      }

      cmdArr[2] = comm.toString();

      for (Iterator i = exec(cmdArr); i.hasNext(); ) {
        String[] acl = new String[ACL.keySet().size()];
        String[] record = new String[length + 1];

        s = (String) i.next();
        // idx - index of first "/" we found, it's possible that other filename starts with some letters and then "/"
        idx = s.indexOf(File.separator);
        if (idx == -1) {
          continue;
        }

        // spaceIdx - index of first space after first "/" this whould be end of filepath but may be
        // file not contains spaces in name so in that case we get next space in string or,
        // symbolic link may be in this record so if spaceIdx index is below "->" symlink symbol index
        // then spaceIdx =  symlink symbol index
        spaceIdx = s.indexOf(SPACE, idx);

        if (spaceIdx == -1) {
          filename = s.substring(idx);
          record[0] = filename;
        }
        else if ( (spaceIdx = s.indexOf(SYM, idx) - 1) > -1) {
          filename = s.substring(idx, spaceIdx);
          record[0] = filename;
        }
        else {
          // a path with a space in it, not a link
          filename = s.substring(idx);
          record[0] = filename;
        }

        if (links && s.startsWith(LINK)) {
          file = new File(filename);
          try {
            file = file.getCanonicalFile();
          }
          catch (IOException e) {
            if (e.getMessage().toLowerCase().indexOf(TOO_MANY_LINKS_MSG) != -1) {
              continue;
            }
            throw e;
          }
          String resolved = file.getAbsolutePath();
          if (file.exists() && !resolved.equals(filename)) {
            resolvedLinks.put(resolved, filename);
            if (resolvedLinks.size() == LS_PARAMETERS_SIZE) {
              list.addAll(resolvedLinks.keySet());
              result = (ArrayList) list(list, aclProps, links);
              list.clear();
              for (Iterator rslv = result.iterator(); rslv.hasNext(); ) {
                Object temp[] = (Object[]) rslv.next();
                temp[0] = resolvedLinks.remove(temp[0]);
                out.add(temp);
              }
              resolvedLinks.clear();
            }
          }
          file = null;
          continue;
        }

        int ptr = 0;
        acl[ptr++] = s.substring(0, 1);

        for (int ind = 1; ind < 10; ind = ind + 3) {
          acl[ptr++] = s.substring(ind, ind + 3);
        }

        StringTokenizer st = new StringTokenizer(s.substring(10, s.length()));

        while (st.hasMoreTokens()) {
          acl[ptr++] = st.nextToken();
          // after BYTES: DATE takes the next three tokens, FILE_NAME the rest
          if (ptr == 8) {
            acl[ptr] = EMPTY;
            for (int j = 0; j < 3; j++) {
              acl[ptr] = new StringBuffer(acl[ptr]).append(st.nextToken()).append(SLASH).toString();
            }
            ptr = 9;
          }
          if (ptr == 9) {
            acl[ptr] = EMPTY;
            while (st.hasMoreTokens()) {
              acl[ptr] = new StringBuffer(acl[ptr]).append(acl[ptr].length() == 0 ? EMPTY : SPACE)
                  .append(st.nextToken()).toString();
            }
          }
        }
        st = null;

        for (int ind = 0; ind < length; ind++) {
          record[ind + 1] = acl[ ( (Integer) ACL.get(aclProps[ind])).intValue()];
        }
        out.add(record);
      }

      counter -= LS_PARAMETERS_SIZE;
      start += LS_PARAMETERS_SIZE;
    }

    if (resolvedLinks.size() != 0) {
      list.addAll(resolvedLinks.keySet());
      result = (ArrayList) list(list, aclProps, false);
      list.clear();
      for (Iterator rslv = result.iterator(); rslv.hasNext(); ) {
        Object temp[] = (Object[]) rslv.next();
        temp[0] = resolvedLinks.remove(temp[0]);
        out.add(temp);
      }
      resolvedLinks.clear();
    }
    return out;
  }

  private String roundWithQuotes(String s) {
    return new StringBuffer(SINGLE_QUOTE).append(s).append(SINGLE_QUOTE).toString();
  }

  private String quoteForShell(String s) {
    return new StringBuffer(SINGLE_QUOTE).append(s.replace(SINGLE_QUOTE, "'\\''")).append(SINGLE_QUOTE).toString();
  }

  private void addSimpleCondition(StringBuffer buffer, String param, String operator, String value) {
    buffer.append(SPACE).append(param).append(SPACE).append(operator).append(SPACE).append(value);
  }
  
  protected void logMethodEntry(final Logger aLogger,
                                final String aMethodName)
  {
    if (aLogger.isDebugEnabled())
    {
      aLogger.debug(new StringBuffer(aMethodName).append(" - method entry").toString());
    }
  }

  protected void logMethodExit(final Logger aLogger,
                               final String aMethodName)
  {
    if (aLogger.isDebugEnabled())
    {
      aLogger.debug(new StringBuffer(aMethodName).append(" - method exit").toString());
    }
  }
  /**
   * Method checks directory for violated files.
   *
   * @param filePath String - smth like '/a/b'
   * @param owner String
   * @param groups List - list of user groups
   * @param permissions String - unix file permissions
   * @param dir boolean
   * @param files
   * @param smart
   * @return List - String[] items of text permissions, owner, group and file name,
   * or null when nothing is to be checked
   */
  public List smartCheckDirectory(String filePath, String owner, List groups,
                                  String permissions, boolean dir, boolean files, boolean smart, String collectorName) {
    logMethodEntry(log, M_SMART_CHECK_DIRECTORY);
    String perms = permissions;
    String path = filePath.endsWith(SLASH)?filePath.substring(0, filePath.length() - 1):filePath;

    List fileNames = new ArrayList();


    if (smart) {
      fileNames.add(new StringBuffer(path).append(DOUBLE_SLASH).toString());
    }
    if (dir) {
      fileNames.add(path);
    }
    if (files) {
      fileNames.add(new StringBuffer(path).append(SLASH).append(ASTERIX).toString());
    }

    if (fileNames.isEmpty()) {
      logMethodExit(log, M_SMART_CHECK_DIRECTORY);
      return null;
    }

    List<String[]> list = new ArrayList<String[]>();

    String fileType = DIRFILE_EXPRESSION;
    if (perms.startsWith(DASH)) {
      fileType = FILE_EXPRESSION;
    }
    else if (perms.startsWith(LT_D)) {
      fileType = DIR_EXPRESSION;
    }

    perms = new StringBuffer().append(QUESTION).append(perms.substring(1)).toString();

    StringBuffer conditionParameter = new StringBuffer();
    conditionParameter.append(LEFT_BRACKET);
    addSimpleCondition(conditionParameter, TEXTPERMS_VAR, REGEXP_NOT_MATCH,
                       MessageFormat.format(REGEXP_PATTERN, getInstance().transformPermsToRegexp(perms)));
    if (owner != null) {
      conditionParameter.append(SPACE).append(OR);
      addSimpleCondition(conditionParameter, OWNER_VAR, STR_NOT_EQUAL, roundWithQuotes(owner));
    }
    if ( (groups != null) && (groups.size() != 0)) {
      Iterator it = groups.iterator();
      conditionParameter.append(SPACE).append(OR).append(SPACE).append(LEFT_BRACKET);
      addSimpleCondition(conditionParameter, GROUP_VAR, STR_NOT_EQUAL, roundWithQuotes( (String) it.next()));
      while (it.hasNext()) {
        conditionParameter.append(SPACE).append(AND);
        addSimpleCondition(conditionParameter, GROUP_VAR, STR_NOT_EQUAL, roundWithQuotes( (String) it.next()));
      }
      conditionParameter.append(SPACE).append(RIGHT_BRACKET);
    }
    conditionParameter.append(RIGHT_BRACKET).append(SPACE).append(AND);

    addSimpleCondition(conditionParameter, TEXTPERMS_VAR, REGEXP_MATCH, MessageFormat.format(REGEXP_PATTERN, fileType));

    List conditions = new ArrayList();
    conditions.add(conditionParameter.toString());
    if (log.isDebugEnabled()) {
      log.debug("Condition: ");
      log.debug(conditionParameter.toString());
    }
    try {
      Map fieldsMap = getFieldsMapping();
      String script_path = MessageFormat.format(SCRIPT_PATH, new String[] {collectorName});
      String args_script_path = MessageFormat.format(ARGS_SCRIPT_PATH, new String[] {collectorName});
      Iterator output = getInstance().findViolatedFiles(script_path, args_script_path, fileNames,
          conditions, null, LIMIT, false, false, false);

      nextRecord:
      while (output.hasNext()) {
        String[] perm = new String[4];
        String[] record = (String[]) output.next();
        for (int i = 0; i < NUMBER_OF_TOKENS; i++) {
          switch ( (Integer) fieldsMap.get(new Integer(i))) {
            case OCTAL_PERMISSIONS_FIELD:
              break;
            case TEXT_PERMISSIONS_FIELD:
              if ( (record[i] != null) && (record[i].length() >= 10)) {
                perm[0] = record[i];
              }
              break;
            case FILE_FIELD:
              perm[3] = getInstance().decodeFileName(record[i]);
              if (!dir && perm[3].equals(path)) {
                continue nextRecord;
              }
              break;
            case OWNER_FIELD:
              perm[1] = record[i];
              break;
            case GROUP_FIELD:
              perm[2] = record[i];
              break;
            case ERROR_FIELD:
              try {
                int errorCode = Integer.parseInt(record[i]);
                if (errorCode == LIMIT_ERROR_CODE) {
                  continue nextRecord;
                }
              }
              catch (NumberFormatException e) {
                continue nextRecord;
              }
            default:
              break;
          }
        }
        list.add(perm);
      }
    }
    catch (IOException e) {
      log.error(e.getMessage(), e);
    }
    logMethodExit(log, M_SMART_CHECK_DIRECTORY);
    return list;
  }

	/**
	 * Lists the given file or directory entry and returns the requested
	 * attributes parsed from the <code>ls</code> output.
	 * If followSymbolicLinks is set, a symbolic link is resolved and the
	 * attributes of its target are returned; for a dangling symbolic link
	 * the attributes of the link itself are returned.
	 * A non-existant file yields an array of nulls.
	 * 
	 * @param localPath
	 * @param attributes
	 * @param followSymbolicLinks
	 * @throws IOException
	 * @return String[]
	 */
	public String[] list(String localPath, String[] attributes, boolean followSymbolicLinks) throws IOException
	{
        // build the ACL access vector
        String[] access = new String[ACL.keySet().size()];
		// File.exists and isDirectory follow symbolic links.
		File dir = new File(localPath);
		String[] result = new String[attributes.length];
		
		if (!dir.exists()) return result;// returns an array of nulls on non-existant file
			
		// With -d, ls lists a directory entry itself. The first line then describes that entry
		// rather than a "total" line and the directory's contents.
		String cmd = dir.isDirectory() ? CMD_LIST_DIR_ALL : CMD_LIST_ALL;
		
		// create the unix ls command: shell & flag_c & command
        String path = escapeUnixPath(localPath);
        Iterator it = exec(
				new String[]{ 
                     		SHELL, FLAG_C, cmd + path
				}
		);
		// ls writes errors to standard error, which is not read. No output line therefore means
		// the entry could not be listed.
		if (!it.hasNext()) {
			log.debug(      M_LIST
							+ "File not found: "
							+ path
							+ "'"
			);
			throw new FileNotFoundException(localPath);
		}
		// Only the first output line is parsed.
		String line = (String)it.next();
		/* now test if we are testing a symbolic link */
		if ( followSymbolicLinks && line.startsWith(LINK) ){
            // The text after the arrow is the link target.
            int idx = line.indexOf(SYM);
            String link = line.substring(idx+SYM.length(), line.length()).trim();
            // directory containing the link; leading ../ is handled while resolving
            String linkDir = localPath.substring(0, localPath.lastIndexOf( SLASH )+1);
            // Relative targets are taken from the directory holding localPath. For example,
            // localPath "/a/b/x" with target "../c" resolves to "/a/c".
            link = resolveSymbolicLinks(linkDir, link);
         	File f = new File(link);
			/* test for a dangling link ..., and try to get attributes of the link */
			if ( f.exists() ) {
                // The target is listed by its absolute path with the same command. If this second
                // ls prints nothing, the link's own line is kept.
                link = escapeUnixPath(f.getAbsolutePath());
			    Iterator i = exec(
						new String[]{ 
                                SHELL, FLAG_C, cmd + link 
						}
					);
			    if (i.hasNext()) {
			        line = (String)i.next();
			    } else {
			        log.debug(      M_LIST
			                        + "' "
			                        + cmd
									+ link
			                        + "' returns no results"
			        );
			    }
			} else {
			    log.debug(      M_LIST
							    + "dangling symbolic link to '"
							    + line.substring(idx, line.length()).trim()
							    + "'"
		        );				   
			}
		}
		// The mode "-rwxr-x---" gives the type "-" in slot 0, then "rwx", "r-x" and "---" in slots 1
		// to 3. The line must have at least ten characters.
		int idx = 0;
		access[idx++] = line.substring(0, 1);
		for (int s=1; s<10; s+=3) {	
			access[idx++] = line.substring(s, s+3);
		} 
		// The fields after the mode fill slot 4 (NAMES, the link count), then owner in 5, group in
		// 6 and size in 7.
		StringTokenizer stk = new StringTokenizer(
				line.substring(10, line.length())
		); 
		while (stk.hasMoreTokens()) {
			// now NAMES ...
			access[idx++] = stk.nextToken();
			/* DATE absolute time specified */
			if ( idx == 8 ) {
                // The next three tokens d1, d2 and d3 become "d1/d2/d3/".
                access[idx] = EMPTY;
				for (int i=0; i<3; i++) {
					access[idx] += stk.nextToken() + SLASH;
				}
				/* step one, because we did read ahead */
				idx = 9; 
			}
			// Everything left goes into FILE_NAME, and the outer loop then ends because no tokens
			// remain. For a link that was not followed, this includes the arrow and the target.
			if ( idx == 9 ) {
				access[idx] = EMPTY;
				/* FILE_NAME may contain spaces ... */
				while (stk.hasMoreTokens()) {
					access[idx] += (access[idx].length() == 0 ? EMPTY : SPACE) + stk.nextToken();
				}
			}
		}
		// get attributes ...
		for (int i=0; i<attributes.length; i++) {
			// Each requested attribute must be an ACL key. result[i] belongs to attributes[i].
			result[i] = access[((Integer)ACL.get(attributes[i])).intValue()];
		}
		
		return result;		
	}

    /**
     * Recursively resolving a symbolic link.
     * @param actual
     * @param nested
     * @return String
     */
    private String resolveSymbolicLinks(String actual, String nested) {

        // absolute link, on a filesystem level
        if ( nested.startsWith(SLASH) ) return nested;
        
        // The search starts before the trailing slash of actual. For example, "/a/b/" with "../c"
        // becomes "/a/" with "c", which resolves to "/a/c". Going up from "/" gives an empty
        // prefix, which the last branch turns into the root.
        if ( nested.startsWith(PD) ) {
            // recurse
            int idx = actual.lastIndexOf( SLASH, actual.length()-2 );
            return resolveSymbolicLinks(
                    actual.substring(0, idx+1), 
                    nested.substring(PD.length(), nested.length())
            );
            
        } else if ( nested.startsWith(CD) ) {
            // recurse
            return 
            resolveSymbolicLinks(
                    actual, 
                    nested.substring(CD.length(), nested.length())
            );
        } else {
            // in terminated mode
            return (actual.length()==0?SLASH:actual) + nested;
        }
    }
    // $ \ * ? ' " { } ( ) [ ] SPACE ! @ ; & | ^ < > ` ,
    private static final String escapeCharacters = "$\\*?'\"{}()[] !@;&|^<>`,";
    /**
     * Escapes unix path names by enclosing them in single quotes, if no
     * single quote is found; otherwise every shell special character within
     * the given string will be prefixed by a backslash.
     * @param path
     * @return String
     */
    private String escapeUnixPath(String path) {
        
        // Inside single quotes the shell takes every character literally, so wrapping is enough
        // when the path has no quote of its own.
        if ( path.indexOf('\'')==-1 ) {
            return new StringBuffer().append('\'').append(path).append('\'').toString();
        }
        
        char c;
        StringBuffer out = new StringBuffer();
        
        for (int i=0; i<path.length(); i++) {
            c = path.charAt(i);
            // Each listed character gets a backslash in front. For example, it's becomes it\'s and
            // a space becomes "\ ".
            if ( escapeCharacters.indexOf(c)!=-1 ) {
                out.append('\\');
                out.append(c);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
