package com.ibm.jacx.db.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.AbstractExecTask;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Executes DB2 command.
 * 
 */
public class ExecDB2CmdTask extends AbstractExecTask {
	
	private static Logger log = Logger.getLogger( ExecDB2CmdTask.class );
	
	/*
	 * Log message
	 */
	private static final String M_EXEC_DB2_CMD = "execDb2Cmd() - ";
	private static final String M_PROCESS = "process() - ";
	
	/**
	 * Operating system name.
	 */
	private static final String OS_NAME;
	/**
	 * Operating system name start with: "Windows"
	 */
	private static final String OS_WIN = "Windows";
	
	/**
	 * Shell invocation: <code>/bin/sh -c string</code> makes the shell
	 * take its commands from the given string.
	 */
	private static final String SHELL_CMD             = "/bin/sh";
	private static final String SHELL_FLAG_C          = "-c";
	private static final String SHELL_LANG            =  "LANG=C ";
	private static final String CMD_SU                =  "su - ";
	private static final String BLANK                 =  " ";
	private static final String TRUE                  =  "true";
	
	// Windows db2cmd
    private static final String DB2CMD                = "db2cmd";
    private static final String DB2CMD_FLAGS          = " /C /W /I ";
    
    private static final String SQLLIB_DB2PROFILE              = ". sqllib/db2profile; ";
    private static final String HOME_SQLLIB_DB2PROFILE         = ". {0}/sqllib/db2profile; ";
    	
    private static final String DB2_CONNECT_TO          = "db2 connect to ";
    private static final String DB2_CONNECT_TO_EXTENDED = SQLLIB_DB2PROFILE + DB2_CONNECT_TO;
    private static final String INSTANCE_HOME_DB2_CONNECT_TO_EXTENDED = HOME_SQLLIB_DB2PROFILE + DB2_CONNECT_TO;
    
	private static final String DB2_RESET               = " db2 connect reset ";
	private static final String DB2_RESET_EXTENDED      =  SQLLIB_DB2PROFILE + DB2_RESET;
	private static final String INSTANCE_HOME_DB2_RESET_EXTENDED = HOME_SQLLIB_DB2PROFILE + DB2_RESET;
	
	private static final String SET_DB2INSTANCE         = "set DB2INSTANCE=";
	
	private static final String CMD_SEPARATOR	        = " && ";
	
	private static final String QUOTE                   ="\"";
	private static final String EMPTY                   ="";
	private static final String LF                      ="\n";
	                          
	// DB2 connect statement with/witout parameters
	private String db2UserCmd = EMPTY;
	/**
	 * Appended after the database name in the Windows connect. Neither field is reassigned in this
	 * class, so nothing is added.
	 */
	private String db2PwdCmd = EMPTY;
	
    
    /**
     * Singleton instance.
     */
    private static ExecDB2CmdTask instance;
    
    /**
     * Context attributes:
     * CTXT_EXEC_DB2CMD - specifies the db2 command to execute.
	 * CTXT_EXEC_DB2CMD_RESULT_LIST - is the result output command placed into the session context
	 */
    public static final String CTXT_EXEC_DATABASE                  = "CTXT_EXEC_DATABASE";
    public static final String CTXT_EXEC_DB2CMD                    = "CTXT_EXEC_DB2CMD";
    public static final String CTXT_EXEC_DB2CMD_RESULT_LIST        = "CTXT_EXEC_DB2CMD_RESULT_LIST";
    
    static {
    	// os.name is read once at class load and decides the Windows or UNIX command form for the
    	// life of the JVM.
    	OS_NAME              = System.getProperty("os.name");;
    }

 
	/**
	 * CTOR.
	 */
	private ExecDB2CmdTask (){}
	
	/**
	 * Return the singleton instance of this class.
	 * @return singleton instance
	 */
	public synchronized static ExecDB2CmdTask getInstance() {
		// Lazy creation is guarded by the synchronized method, so only one instance is ever made.
		// Its fields are shared by all callers.
		if (instance == null) {
			instance = new ExecDB2CmdTask();
		}
		return instance;
	}
	  
	/**
	 * Connects to given database, executes a list of DB2 commands,
	 * and disconnects. If no database is specified, no connection
	 * is used, and just the command list is executed.
	 * 
	 * e.g. db2mtrk -m
	 * 
	 * @param db2BinHome
	 * @param instance
	 * @param instHome
	 * @param database
	 * @param db2cmds
	 * @param isShellStandard
	 * @return  Iterator over result string list.
	 * @throws IOException If encounters IO error while reading
	 *   the output of the process.
	 */
	private Iterator execDb2Cmd (String db2BinHome, String instance, String instHome, String database,
			String[] db2cmds, boolean isShellStandard) throws IOException {
		
		final StringBuffer execDB2Cmd = new StringBuffer();
		
		if (OS_NAME.startsWith(OS_WIN)) {
			/*
			 * MS WIN DB2
			 */
			 execDB2Cmd.append(QUOTE).append(db2BinHome).append(File.separator).append(DB2CMD).append(QUOTE).append(DB2CMD_FLAGS);
			 execDB2Cmd.append(QUOTE).append(SET_DB2INSTANCE).append(instance).append(CMD_SEPARATOR);
			 
			 if (database != null) {
				 execDB2Cmd.append(DB2_CONNECT_TO).append(database).append(db2UserCmd).append(db2PwdCmd).append(CMD_SEPARATOR);
			 }
			 if(db2cmds != null) {
				for (int i = 0; i < db2cmds.length; i++) {
					execDB2Cmd.append(db2cmds[i]).append(CMD_SEPARATOR); 
				}
			 }
			 if (database != null) {
				 execDB2Cmd.append(DB2_RESET).append(CMD_SEPARATOR);
			 }
			 // The trailing "true" ends the && chain, so every segment above can end with
			 // CMD_SEPARATOR.
			 execDB2Cmd.append(TRUE).append(QUOTE);
			 
			 if(log.isDebugEnabled())
				log.debug( new StringBuffer(M_EXEC_DB2_CMD).append( "\n\n").append(execDB2Cmd.toString()).append(LF).toString() );

			 // Windows has no /bin/sh: the db2cmd line is started as it stands.
			 return exec(execDB2Cmd.toString());
		} else {
			/*
			 * UNIX DB2
			 */
			
			if(isShellStandard) {
				// The commands then run through su - as the instance owner, with LANG=C set for
				// su.
				execDB2Cmd.append(BLANK).append(SHELL_LANG).append(CMD_SU).append(instance);
			} else { // case non-standard shell: no su, a shell of its own takes the -c string
				execDB2Cmd.append(SHELL_CMD);
			}
			execDB2Cmd.append(BLANK).append(SHELL_FLAG_C).append(BLANK).append(QUOTE);

			if (database != null) {
				if(isShellStandard) {
					// For a standard shell, db2profile is sourced relative to the su login
					// directory. Otherwise instHome is used, so "/home/i1" gives ".
					// /home/i1/sqllib/db2profile; db2 connect to ".
					execDB2Cmd.append(DB2_CONNECT_TO_EXTENDED).append(database).append(CMD_SEPARATOR);
				} else { // case non-standard shell
					final String instHomeDb2Connect = MessageFormat.format(INSTANCE_HOME_DB2_CONNECT_TO_EXTENDED, instHome);
					execDB2Cmd.append(instHomeDb2Connect).append(database).append(CMD_SEPARATOR);
				}
			}
			
			// This yields "sqllib/db2profile; ". A command that already contains it is not
			// prefixed a second time.
			String sqllib = SQLLIB_DB2PROFILE.substring(2);
			if (db2cmds != null) {
		        for (int i = 0; i < db2cmds.length; i++) {
		            if (db2cmds != null)
		                if (db2cmds[i].indexOf(sqllib) == -1) {
		                	if(isShellStandard) {
		                		execDB2Cmd.append(SQLLIB_DB2PROFILE);
		                	} else { // case non-standard shell
		                		final String instHomeDb2Profile = MessageFormat.format(HOME_SQLLIB_DB2PROFILE, instHome);
		                		execDB2Cmd.append(instHomeDb2Profile);
		                	}
		                }
		            // Under sh, && stops at the first failing segment, so later commands and
		            // connect reset are then skipped.
		            execDB2Cmd.append(db2cmds[i]).append( CMD_SEPARATOR );
		        }
		    }
			
			if (database != null) {
				if(isShellStandard) {
					execDB2Cmd.append(DB2_RESET_EXTENDED).append(CMD_SEPARATOR);					
				} else { // case non-standard shell
					final String instHomeDb2Reset = MessageFormat.format(INSTANCE_HOME_DB2_RESET_EXTENDED, instHome);
					execDB2Cmd.append(instHomeDb2Reset).append(CMD_SEPARATOR);
				}
			}
			
			execDB2Cmd.append(TRUE).append(QUOTE);

			// trim() drops the leading blank. For example, instance "i1" and command "db2mtrk -m"
			// give: LANG=C su - i1 -c ". sqllib/db2profile; db2mtrk -m && true", or with a
			// non-standard shell: /bin/sh -c ". /home/i1/sqllib/db2profile; db2mtrk -m && true".
			final String[] cmd = {SHELL_CMD, SHELL_FLAG_C, execDB2Cmd.toString().trim()};
			if(log.isDebugEnabled())
				log.debug( new StringBuffer(M_EXEC_DB2_CMD).append( "\n\n").append(execDB2Cmd.toString().trim()).append(LF).toString() );

			return exec(cmd);
		} // if OS
	}

	/**
	 * Executes the db2 command stored in the context under
	 * <code>CTXT_EXEC_DB2CMD</code> for the DB2 instance described by the
	 * <code>CTXT_DB2_INST_ATTS</code> context attribute, and stores the
	 * output lines in the context under <code>CTXT_EXEC_DB2CMD_RESULT_LIST</code>.
	 */
	public void process(final Message message, final CollectorContext context) {
		// Requires CTXT_DB2_INST_ATTS to hold a map with "db2home.bin", "inst.name" and
		// "inst.home". It must also hold "inst.standard_shell" as a Boolean, which is unboxed
		// here.
		final HashMap instAtts = (HashMap) context.getAttribute("CTXT_DB2_INST_ATTS");
		final String db2BinHome = (String) instAtts.get("db2home.bin");
		final String instance = (String) instAtts.get("inst.name");
		final String instanceHome = (String) instAtts.get("inst.home");
		final String db2cmd = (String) context.getAttribute(CTXT_EXEC_DB2CMD);
		final boolean hasStandardShell = (Boolean) instAtts.get("inst.standard_shell");
		
		// Run db2 commands
		try {
			ArrayList result = new ArrayList();
			// With a null database there is no connect or reset, only the single context command.
			Iterator it = execDb2Cmd(db2BinHome, instance, instanceHome, null, new String []{db2cmd}, hasStandardShell);
			while (it.hasNext()){
				String s = (String) it.next();
				result.add(s);
			}
			// The result is stored only on success. After an IOException, any earlier value under
			// this key stays in the context.
			context.setAttribute(CTXT_EXEC_DB2CMD_RESULT_LIST, result);
		} catch (IOException e) {
			// The failure is logged at debug level only and is not rethrown to the caller.
			log.debug( new StringBuffer( M_PROCESS ).append( e ).toString());
		} finally {
			log.debug( M_PROCESS );
		}
	}
}
