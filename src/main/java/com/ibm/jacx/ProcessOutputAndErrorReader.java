package com.ibm.jacx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <b>ProcessOutputAndErrorReader monitors the execution of a Process and captures its output and error streams.</b>
 *
 */
class ProcessOutputAndErrorReader extends Thread {

	/* **********************************************************************
	 *
	 *  Variables
	 *
	 * **********************************************************************
	 */

	Process process;
	
	ArrayList input;
	
	List error;
	
	String enc;
	
	String s = null;
	BufferedReader in = null;
	BufferedReader errorReader = null;
	IOException e = null;
	
    final AbstractCollector owner;

	/* **********************************************************************
	 *
	 *  Constructor,  methods
	 *
	 * **********************************************************************
	 */

	/**
	 * Constructor
	 */
	ProcessOutputAndErrorReader(AbstractCollector owner, Process process, ArrayList input, List error, String enc) {
		this.owner = owner;
		this.error = error;
		this.process = process; 
		this.input = input;
		this.enc = enc;
	}

	IOException getIOException() {
		return e;
	}
	
	/**
	 * Standard output is read to its end while a second thread reads the error stream, so a
	 * child that fills the error pipe cannot block; the error lines are handled after both end.
	 */
	public void run() {
			
		try {
			in = new BufferedReader(new InputStreamReader(process.getInputStream(), enc));
			ArrayList errorLines = new ArrayList();
			ProcessOutputReader errorThread = new ProcessOutputReader(owner, process.getErrorStream(), errorLines, enc);
			errorThread.start();
			
			while((s = in.readLine()) != null) {
				synchronized (input) {
					input.add(s);
				}
			}
			errorThread.join();
			if (errorThread.getIOException() != null) {
				throw errorThread.getIOException();
			}
			for (Iterator it = errorLines.iterator(); it.hasNext(); ) {
				s = (String) it.next();
				// A null error list means error lines are only logged, not collected.
				if(error != null) {
					error.add(s);
				}
				
				if (AbstractCollector.log.isDebugEnabled()) {
					AbstractCollector.log.debug("exec() -  errorStream: " + s);
				}
			}	
		} catch (IOException e) {
			// The read failure is kept for the caller, which rethrows it through getIOException.
			this.e = e;
			if (AbstractCollector.log.isDebugEnabled()) {
				AbstractCollector.log.debug("exec() - "
						+ "InterruptedException caught: "
						+ e.getMessage());
			}
		} catch (InterruptedException e) {
			if (AbstractCollector.log.isDebugEnabled()) {
				AbstractCollector.log.debug("exec() - "
						+ "InterruptedException caught: "
						+ e.getMessage());
			}
		}
	}
}
