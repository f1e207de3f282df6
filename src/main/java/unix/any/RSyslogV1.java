/*
 * Gathers rsyslog state on a Unix host into three tables: one running flag, one row per $
 * directive and one row per facility/priority selector. executeV2 gets the message array from
 * init, then getRSyslogInfo scans ps output for rsyslogd, writes the running flag into messages[2]
 * and returns the path given after -f, or the default path. parseRSyslogConfig greps that file for
 * non-blank, non-comment lines and fills messages[1] with directives and messages[0] with selector
 * rules. An $IncludeConfig in the main file is resolved by getIncludedConfigFiles, and each
 * resulting file is parsed without following its own includes.
 */
package unix.any;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;
import com.ibm.jacx.local.AbstractLocalCollector;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <p>
 * Collector for RSyslog service.
 * 
 * </p>
 * <p>
 * The collector gathers information about RSyslog configuration and it's configuration files.<br />
 * So the collector takes it from ps output String: [/usr/sbin/rsyslogd -f /etc/rsyslog.conf] - will be: /etc/rsyslog.conf
 * </p>
 * 
 * <pre>
 *                      /etc/rsyslog.conf file format example:
 *    
 *  #  if you want to use this, in rsyslog.conf you need also do
 *  $ModLoad omprog to be loaded to use this feature
                          
$template Talen,"%HOSTNAME%,%timereported:R,ISO%,%syslogtag%,%msg:F,58:2%\n"

if $hostname contains 'host_name' then :omprog:;/usr/local/scripts/some_program.sh
&   stop
if $timegenerated contains 'date_for_filter' then -/var/log/log_name.log
&   stop
-/var/log/other_log.log
&   stop
*              /tmp/module/file.log

*                 /var/log/log_name.log;Talen
$template Talen,"%HOSTNAME%,%timereported:R,ISO%,%syslogtag%,%msg:F,58:2%\n"

$ModLoad imfile  # this should be done only one time be sure you have to catch it from here
$InputFileName /tmp/module/file.log # or log which should be catch
$InputFileTag subagent1:
$inputfileStateFile listenerstate7489 # do not use just listener.state to avoid collisions (if this is not module folder)
$InputFileSeverity info
$InputFileFacility local4
$InputRunFileMonitor

local4.debug;*,kern.emerg;*                 /var/log/log_name.log;Talen
   
#  end of config file
</pre>
 */
public class RSyslogV1 extends AbstractLocalCollector {

    private static final int RELEASE = 7;

    private static final String DESCRIPTION = "Description: The collector gathers information about RSyslog service.";

    private static final String[] COMPATIBLE_OS = { "Linux", "AIX", "HP-UX", "SunOS" };

    /**
     * Order matters: index i names the table built from TABLE_DEFINITION[i] and filled through
     * messages[i].
     */
    private static final String[] TABLE_NAMES = new String[] { "UNIX_RSYSLOG_V1", "UNIX_RSYSLOG_CONF_DRC_V1",
            "UNIX_RSYSLOG_INFO_V1" };
    
    /**
     * Each group lists one table's columns in the order that the row arrays in the parse methods
     * fill them, so row[k] lands in the k-th column here.
     */
    private static final CollectorV2.CollectorTable.Column[][] TABLE_DEFINITION = {
            /* **************************************************************************************************************************************** */
            { new CollectorV2.CollectorTable.Column("FACILITY",    12, 128),
              new CollectorV2.CollectorTable.Column("PRIORITY",    12, 128),
              new CollectorV2.CollectorTable.Column("DESTINATION", 12, 256),
              new CollectorV2.CollectorTable.Column("ARGS",        12, 512),
              new CollectorV2.CollectorTable.Column("EXCEPT_STR",  12, 256),
              new CollectorV2.CollectorTable.Column("CONFIG_FILE", 12, 256) },
            /* **************************************************************************************************************************************** */
            { new CollectorV2.CollectorTable.Column("NAME",        12, 64),
              new CollectorV2.CollectorTable.Column("ARGS",        12, 512),
              new CollectorV2.CollectorTable.Column("CONFIG_FILE", 12, 256) },
            /* **************************************************************************************************************************************** */
            { new CollectorV2.CollectorTable.Column("RUNNING",     5, 0) } };

    private static final String EXECUTE_METHOD_NAME = "executeV2()";

    private static final String SPACE = " ";

    private static final String VERTICAL_LINE = "|";

    private static final String REDIRECT = ">";

    private static final String SHELL_GREP = "grep";
    
    /**
     * With -v the grep keeps only lines that match neither pattern, dropping lines made of
     * optional spaces then # and empty lines; the file name is appended by parseRSyslogConfig.
     */
    private static final String SHELL_GREP_E = "grep  -v -e ^\"[ ]*#\" -e \"^$\"";
    
    private static final String SHELL_RSYSLOGD = "rsyslogd";

    private static final String OUT_FILE = "/tmp/grep_output";

    private static final String SHELL_RSYSLOG_CONF_FLAG = "-f";

    private static final String SHELL_PS_AUXWW = "ps auxww";

    private static final String SIGN_HASH = "#";

    private static final String SIGN_DOLLAR = "$";
    
    private static final String SIGN_AMPER = "&";
    
    private static final String SIGN_MINUS = "-";
    
    private static final String TAB = "\t";

    private static final String RSYSLOG_PATH_CONF = "/etc/rsyslog.conf";

    private static final String RS_TEMPLATE = "$template";

    private static final String WORD_IF = "if";

    private static final String WORD_THEN = "then";

    /**
     * Message key whose text takes one argument, filled into {0}.
     */
    protected static final String HCVUA5020E = "HCVUA5020E"; //can be used when script execution was not finished correctly

    static {

        // Registers the message text in the inherited messages map once, when the class loads.
        messages.put(HCVUA5020E, "{0} script execution was not finished correctly.");
    }

    /** {@inheritDoc} */
    @Override
    public int getReleaseNumber() {
        return RELEASE;
    }

    /** {@inheritDoc} */
    public String getDescription() {
        return DESCRIPTION;
    }

    /** {@inheritDoc} */
    @Override
    public String[] getCompatibleOS() {
        return COMPATIBLE_OS;
    }

    /** {@inheritDoc} */
    @Override
    public CollectorV2.CollectorTable[] getTables() {

        CollectorV2.CollectorTable[] tables = new CollectorV2.CollectorTable[TABLE_NAMES.length];

        for (int i = 0; i < TABLE_NAMES.length; i++) {

            tables[i] = new CollectorV2.CollectorTable(TABLE_NAMES[i]);

            for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
                tables[i].addColumn(TABLE_DEFINITION[i][j]);
            }
        }
        return tables;
    }

    /**
     * Returns the config path of the last rsyslogd process line that carries -f, or the default
     * path; always adds exactly one row to messages[2].
     */
    private String getRSyslogInfo(final Message[] messages) throws LocalizedException, IOException {
        logMethodEntry("getRSyslogInfo");

        boolean running = false;
        String configFile = null;
        Iterator<String> iter = new ArrayList<String>().iterator();

        String strPS;
        // The pipeline output also holds the grep process itself, because its command line
        // contains "rsyslogd".
        iter = runShCommand(SHELL_PS_AUXWW + SPACE + VERTICAL_LINE + SPACE + SHELL_GREP + SPACE + SHELL_RSYSLOGD);
        //look for rsyslogd in the ps output
        while (iter.hasNext()) {

            strPS = iter.next().toString().trim();

            // Any line containing "grep" is skipped, which removes the grep process from the
            // search.
            if (strPS.indexOf(SHELL_GREP) != -1) {

                continue;
            }

            // Every other line counts as a running rsyslogd, even one without -f.
            running = true;

            //get path for config file from the ps output like: /usr/sbin/rsyslogd -f /etc/rsyslog.conf
            StringTokenizer tokenizerPS = new StringTokenizer(strPS);
            boolean keyConf = false;

            while (tokenizerPS.hasMoreTokens()) {

                String tokenPS = tokenizerPS.nextToken().trim();

                // This check runs before the -f test so the flag token itself is never taken as
                // the path; in "/usr/sbin/rsyslogd -f /etc/rsyslog.conf" the token after -f gives
                // "/etc/rsyslog.conf". A trailing -f with nothing after it sets no path.
                if (keyConf) {

                    configFile = tokenPS.trim();
                    keyConf = false;
                }

                if (tokenPS.equals(SHELL_RSYSLOG_CONF_FLAG)) {

                    keyConf = true;
                }
            }

        }// end of outer while

        int width = getTables()[2].getColumns().size();
        Object[] row = new Object[width];

        if (running) {

            // The single RUNNING column holds 1 when a process line was found and 0 otherwise.
            row[0] = new Integer(1);
        } else {

            row[0] = new Integer(0);
        }

        messages[2].getDataVector().addElement(row);

        if (configFile == null) {

            configFile = RSYSLOG_PATH_CONF;
        }

        logMethodExit("getRSyslogInfo");
        return configFile;
    }

    /**
     * Only a call with isMainConfig true expands $IncludeConfig, so included files are read one
     * level deep; a path that is missing or not a plain file adds no rows.
     */
    private void parseRSyslogConfig(final Message[] messages, final String configFile, boolean isMainConfig) throws LocalizedException,
            IOException {
        logMethodEntry("parseRSyslogConfig");

        String strConf;
        String cmd;
        Iterator<String> iter;

        File file = new File(configFile);

        if (file.exists() && file.isFile()) {

            // the file name is single-quoted so the shell takes it literally
            cmd = SHELL_GREP_E + SPACE + "'" + configFile.replace("'", "'\\''") + "'";

            String name;
            String args;

            iter = runShCommand(cmd);

            while (iter.hasNext()) {

                strConf = iter.next().toString().trim();
                //if it is comment delete it from current command
                if (strConf.indexOf(SIGN_HASH) != -1) {

                    // Drops an inline comment, so "$ModLoad imfile  # this should be..." becomes
                    // "$ModLoad imfile"; a line that becomes empty later fails the two-token test
                    // and is skipped.
                    strConf = strConf.substring(0, strConf.indexOf(SIGN_HASH)).trim();
                }

                //-- condition action
                if (log.isDebugEnabled()) {

                    log.debug("FromConfig::\t" + strConf);
                }

                // Skips templates, "if ... then" filter lines and "&" continuation lines; && binds
                // tighter than ||, so a line starting with "if" is skipped only when it also
                // contains "then".
                if (strConf.startsWith(RS_TEMPLATE) 
                        || strConf.startsWith(WORD_IF) && strConf.indexOf(WORD_THEN) != -1 
                        || strConf.startsWith(SIGN_AMPER)) {

                    continue;
                }

                //Manage $ directives - something like [$ModLoad imfile]
                if (strConf.startsWith(SIGN_DOLLAR)) {
                    // The name is the text between $ and the first space, the rest trimmed is
                    // args: "$InputFileTag subagent1:" gives "InputFileTag" and "subagent1:". A
                    // tab is used only when there is no space, and "$InputRunFileMonitor" gives
                    // that name with empty args.
                    if (strConf.indexOf(SPACE) > 0) {
                        name = strConf.substring(strConf.indexOf(SIGN_DOLLAR) + 1, strConf.indexOf(SPACE));
                        args = strConf.substring(strConf.indexOf(SPACE)).trim();
                    } else if (strConf.indexOf(TAB) > 0) {
                        name = strConf.substring(strConf.indexOf(SIGN_DOLLAR) + 1, strConf.indexOf(TAB));
                        args = strConf.substring(strConf.indexOf(TAB)).trim();
                    } else {
                        name = strConf.substring(strConf.indexOf(SIGN_DOLLAR) + 1);
                        args = "";
                    }


                    // Included files are parsed before this directive's own row is added, so their
                    // rows come earlier in the tables; a file whose canonical path equals this
                    // configFile string is not parsed again.
                    if (name.equals("IncludeConfig") && isMainConfig) { //$IncludeConfig - include other config files
                        String[] includedConfigFiles = getIncludedConfigFiles(args);
                        if (includedConfigFiles != null) {
                            for (int i = 0; i< includedConfigFiles.length; i++) {
                                String config = includedConfigFiles[i];
                                if (!config.equals(configFile)) { //if it is another config file, process it
                                    parseRSyslogConfig(messages, config, false);
                                }
                            }
                        }
                    }

                    // The directive row is written for every $ line, $IncludeConfig included.
                    int width = getTables()[1].getColumns().size();
                    Object[] row = new Object[width];
                    row[0] = name;
                    row[1] = args;
                    row[2] = configFile;

                    messages[1].getDataVector().addElement(row);

                } else {

                    StringBuffer strBuff;
                    StringTokenizer tokenizer = null;   
                    tokenizer = new StringTokenizer(strConf);
                    
                    //-- out fix
                    if (tokenizer.countTokens() > 2) { //manage types tokens [facility.priority;proto.priority  destination]

                        strBuff = new StringBuffer();

                        while (tokenizer.hasMoreTokens()) {

                            String token = tokenizer.nextToken().trim();

                            if (tokenizer.hasMoreTokens()) {

                                strBuff.append(token);
                            } else {

                                strBuff.append(SPACE).append(token);
                            }
                        }

                        strConf = strBuff.toString();

                        if (log.isDebugEnabled()) {

                            log.debug("STR_CONF_FIX-->>" + strConf);
                        }
                    }

                    tokenizer = new StringTokenizer(strConf);

                    // Only selector-plus-destination lines remain; a single token such as
                    // "-/var/log/other_log.log" is skipped.
                    if (tokenizer.countTokens() != 2) {

                        continue;
                    }

                    String actions = tokenizer.nextToken().toString().trim();
                    String output = tokenizer.nextToken().toString().trim();

                    ArrayList<String[]> actionsAL = new ArrayList<String[]>();

                    args = "";
                    String except = "";

                    StringBuffer exceptStrBuff = new StringBuffer();

                    //manage action types tokens [facility.priority;proto.priority;proto.none]
                    StringTokenizer actTokenizer = new StringTokenizer(actions, ";");

                    while (actTokenizer.hasMoreTokens()) {

                        String actToken = actTokenizer.nextToken().trim();

                        // Each facility before the first dot is paired with the priority after it:
                        // "*,kern.emerg" gives (*, emerg) and (kern, emerg). Selectors without a
                        // dot add nothing.
                        if (actToken.indexOf(".none") == -1 && actToken.indexOf(".") != -1) {

                            String facilities = actToken.substring(0, actToken.indexOf(".")).trim();
                            String priority = actToken.substring(actToken.indexOf(".") + 1).trim();

                            StringTokenizer tokenizerFacils = new StringTokenizer(facilities, ",");

                            while (tokenizerFacils.hasMoreTokens()) {

                                String facility = tokenizerFacils.nextToken().trim();
                                String actPair[] = new String[] { facility, priority };
                                actionsAL.add(actPair);
                            }

                        } else if (actToken.indexOf(".none") != -1) {

                            // Every ".none" selector is kept in EXCEPT_STR, joined with ";", and
                            // shared by all rows of this line.
                            if (exceptStrBuff.toString().trim().equals("")) {

                                exceptStrBuff.append(actToken);
                            } else {

                                exceptStrBuff.append(";").append(actToken);
                            }

                        } else {

                            if (log.isDebugEnabled()) {

                                log.debug("bad_act_token:" + actToken);
                            }
                        }
                    }

                    except = exceptStrBuff.toString().trim();

                    // A leading minus before a file destination is stripped:
                    // "-/var/log/log_name.log" becomes "/var/log/log_name.log".
                    if (output.startsWith(SIGN_MINUS)) {

                        output = output.substring(1);
                    }

                    // Text after the first ";" becomes ARGS: "/var/log/log_name.log;Talen" gives
                    // destination "/var/log/log_name.log" and args "Talen".
                    if (output.indexOf(";") != -1) {

                        args = output.substring(output.indexOf(";") + 1);
                        output = output.substring(0, output.indexOf(";"));
                    }

                    int widthTable0;

                    widthTable0 = getTables()[0].getColumns().size();

                    // One row per facility/priority pair, all sharing destination, args and
                    // exceptions; a line with only ".none" selectors adds no row.
                    for (int i = 0; i < actionsAL.size(); i++) {

                        Object[] row = new Object[widthTable0];
                        String[] actPair = actionsAL.get(i);
                        
                        row[0] = actPair[0];
                        row[1] = actPair[1];
                        row[2] = output;
                        row[3] = args;
                        row[4] = except;
                        row[5] = configFile;

                        messages[0].getDataVector().addElement(row);
                    }
                }
            }

            logMethodExit("parseRSyslogConfig");
        } else {
            if (log.isDebugEnabled()) {
                log.debug("The file " + configFile + " or is a directory");
            }
        }
    }

    /**
     * Resolves an $IncludeConfig argument to canonical paths, or null when the argument is empty
     * or nothing matches.
     */
    private String[] getIncludedConfigFiles(String includeConfigArgument) throws IOException {
        if (includeConfigArgument == null || includeConfigArgument.length() == 0)
            return null;

        List<File> filesList = new ArrayList<File>();

        File includedFile = new File(includeConfigArgument);
        if (includedFile.exists()) {
            if (includedFile.isFile()) {
                filesList.add(includedFile);
            } else if (includedFile.isDirectory()) {
                // Every entry of the directory is returned, subdirectories included;
                // parseRSyslogConfig skips those that are not plain files. A directory that
                // cannot be listed adds nothing.
                File[] dirListFiles = includedFile.listFiles();
                if (dirListFiles != null) filesList.addAll(Arrays.asList(dirListFiles));
            }
        } else {
            int asteriskIndex = includeConfigArgument.lastIndexOf('*');
            int slashIndex = includeConfigArgument.lastIndexOf('/');
            boolean isAsteriskRightAfterSlash = (asteriskIndex - slashIndex) == 1;

            if (slashIndex != -1 && asteriskIndex != -1 && isAsteriskRightAfterSlash &&
                    asteriskIndex + 1 <= includeConfigArgument.length()) {

                String dirPart = includeConfigArgument.substring(0, slashIndex + 1);
                String nameLikePart = includeConfigArgument.substring(asteriskIndex + 1, includeConfigArgument.length());

                File file = new File(dirPart);
                if (file.exists() && file.isDirectory()) {
                    File[] listFiles = file.listFiles(new EndsWithFilter(nameLikePart));
                    if (listFiles != null) filesList.addAll(Arrays.asList(listFiles));
                }
            }
        }

        // getCanonicalPath may throw IOException, which ends the whole parse through executeV2's
        // catch.
        Object[] files = filesList.toArray();
        String[] canonicalFileNames = new String[files.length];

        for (int i = 0; i < files.length; i++) {
            canonicalFileNames[i] = ((File)files[i]).getCanonicalPath();
        }

        return (canonicalFileNames.length != 0) ? canonicalFileNames : null;
    }

    /**
     * Accepts only plain files whose lower-cased canonical path ends with the given suffix; a path
     * that cannot be resolved is rejected.
     */
    private static class EndsWithFilter implements FileFilter {
        private final String endsWith;

        public EndsWithFilter(String endsWith) {
            this.endsWith = endsWith;
        }

        @Override
        public boolean accept(File pathname) {
            boolean isAccepted = false;

            try {
                if (pathname.isFile()) {
                    isAccepted = pathname.getCanonicalPath().toLowerCase().endsWith(endsWith);
                }
            } catch (IOException e) {
                // ignored
            }

            return isAccepted;
        }
    }

    /** {@inheritDoc} */
    public Message[] executeV2() {

        Message[] messages = null;

        try {

            messages = init();
            logMethodEntry(EXECUTE_METHOD_NAME);

            String configFile = getRSyslogInfo(messages);

            if (log.isDebugEnabled()) {

                log.debug("The next config file will be processed : " + configFile);
            }

            parseRSyslogConfig(messages, configFile, true);

        } catch (Exception e) {

            logException(e, EXECUTE_METHOD_NAME);
        }

        messages = formEmptyRunContext(messages);

        logMethodExit(EXECUTE_METHOD_NAME);
        return messages;
    }
}
