package com.ibm.jacx.tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 *  Runs external commands and collects their output lines.
 **/

public abstract class AbstractExecTask extends AbstractTask {
	/**
	 * <code>log</code> is a static variable that is used for logging
	 */
	private static Logger log = Logger.getLogger(AbstractExecTask.class);
	
	private static final String M_EXEC = "exec() - ";
	
	/**
	 * The platform default encoding, read once when the class loads.
	 */
	private static final String DEFAULT_ENCODING = System.getProperty("file.encoding");
	
	// time in milliseconds to wait for the process output
	private static final int TIMEOUT = 15000;
	
	/**
	 *  Creates an instance of AbstractExecTask
	 */
	public AbstractExecTask() {
		super();
	}
	
	/**
	 * Runs the command and returns its standard output lines. It waits at most TIMEOUT ms, then
	 * the finally block destroys the process, so any later output is lost. An interrupt is logged
	 * and swallowed, and the lines read so far are still returned.
	 */
	protected Iterator exec(String cmd) throws IOException {
		Process process = null;
		ArrayList list = new ArrayList();
		try {
			process = Runtime.getRuntime().exec(cmd);
			//time-out after 15 seconds: reading output via BufferedReader blocks!
			ProcessReaderOne t = new ProcessReaderOne(this, process, list, DEFAULT_ENCODING);
			t.start();
			t.join(TIMEOUT);
			if (t.getIOException() != null) {
				throw t.getIOException();
			}
		} catch (InterruptedException e) {
			if (log.isDebugEnabled()) {
				log.debug(M_EXEC + "InterruptedException caught: " + e.getMessage());
			}
		} finally {
			if (process != null) process.destroy();
		}
		return list.iterator();
	}
	
	/**
	 * 
	 * @param cmdarray
	 * @return Iterator
	 * @throws IOException
	 */
	protected Iterator exec(String[] cmdarray) throws IOException {
		return exec(cmdarray, null, null);
	}
	
	/**
	 * 
	 * @param cmdarray
	 * @param enc
	 * @return Iterator
	 * @throws IOException
	 */
	protected Iterator exec(String[] cmdarray, String enc) throws IOException {
		return exec(cmdarray, null, enc);
	}
	
	/**
	 * 
	 * @param cmdarray
	 * @param envp
	 * @param enc
	 * @return Iterator
	 * @throws IOException
	 */
	protected Iterator exec(String[] cmdarray, String[] envp, String enc) throws IOException {
		// Same as exec(String), but with an argument array. A null enc means the platform default.
		// A null envp makes the child inherit this process's environment.
		Process process = null;
		ArrayList list = new ArrayList();
		try {
			if (enc == null) {
				enc = DEFAULT_ENCODING;
			}
			process = Runtime.getRuntime().exec(cmdarray, envp);
			//time-out after 15 seconds: reading output via BufferedReader blocks!
			ProcessReaderTwo t = new ProcessReaderTwo(this, process, list, enc);
			t.start();
			t.join(TIMEOUT);
			if (t.getIOException() != null) {
				throw t.getIOException();
			}
		} catch (InterruptedException e) {
			if (log.isDebugEnabled()) {
				log.debug(M_EXEC + "InterruptedException caught: " + e.getMessage());
			}
		} finally {
			if (process != null) process.destroy();
		}
		return list.iterator();
	}
}
