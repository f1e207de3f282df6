package com.ibm.jacx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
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
	 * Standard output is read to its end first; only then is the error stream read.
	 */
	public void run() {
			
		try {
			in = new BufferedReader(new InputStreamReader(process.getInputStream(), enc));
			errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), enc));
			
			while((s = in.readLine()) != null) {
				input.add(s);
			}
			while((s = errorReader.readLine()) != null) {
				// A null error list means error lines are only logged, not collected.
				if(error != null) {
					error.add(s);
				}
				
				if (AbstractCollector.log.isDebugEnabled()) {
					AbstractCollector.log.debug("exec() -  errorStream: " + s);
				}
			}	
		} catch (IOException e) {
			// Read failures are logged at debug level only; e is not assigned here, so
			// getIOException returns null.
			if (AbstractCollector.log.isDebugEnabled()) {
				AbstractCollector.log.debug("exec() - "
						+ "InterruptedException caught: "
						+ e.getMessage());
			}
		}
	}
}
