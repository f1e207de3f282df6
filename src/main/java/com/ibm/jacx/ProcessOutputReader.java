package com.ibm.jacx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * <b>ProcessOutputReader monitors the execution of a Process and captures its output stream.</b>
 *
 */
class ProcessOutputReader extends Thread {

	/* **********************************************************************
	 *
	 *  Variables
	 *
	 * **********************************************************************
	 */

	Process process;
	
	InputStream stream;
	
	/**
	 * This is the caller's list; the caller reads it after join returns, under its lock.
	 */
	ArrayList input;
	
	String enc;
	
	String s = null;
	BufferedReader in = null;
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
	ProcessOutputReader(AbstractCollector owner, Process process, ArrayList input, String enc) {
		this(owner, process.getInputStream(), input, enc);
		this.process = process; 
	}

	/**
	 * Constructor for another stream of a process, e.g. its error stream
	 */
	ProcessOutputReader(AbstractCollector owner, InputStream stream, ArrayList input, String enc) {
		this.owner = owner;
		this.stream = stream;
		this.input = input;
		this.enc = enc;
	}

	IOException getIOException() {
		return e;
	}
	
	/**
	 * Reads the stream (standard output unless another was given), appending each line under the
	 * list's lock until end of stream.
	 */
	public void run() {
			
		try {
			in = new BufferedReader(new InputStreamReader(stream, enc));
			
			while((s = in.readLine()) != null) {
				synchronized (input) {
					input.add(s);
				}
			}
			
		} catch (IOException e) {
			// The failure is stored so the waiting thread can rethrow it instead of it ending with
			// this thread.
			this.e = e;
		}
	}
}
