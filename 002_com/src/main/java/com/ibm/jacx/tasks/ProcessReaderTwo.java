package com.ibm.jacx.tasks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

class ProcessReaderTwo extends Thread {
	Process process = null;
	ArrayList input = null;
	String enc = null;
	String s = null;
	BufferedReader in = null;
	IOException e = null;
	final AbstractExecTask owner;
	
	ProcessReaderTwo(final AbstractExecTask owner, 
						final Process process, 
						final ArrayList input, 
						final String enc) {
		this.owner = owner;
		this.process = process;
		this.input = input;
		this.enc = enc;
	}
	
	IOException getIOException() {
		return this.e; 
	}
	
	/**
	 * Reads standard output line by line into the shared list until end of stream. run() cannot
	 * throw a checked exception, so an IOException is stored for the caller to pick up through
	 * getIOException().
	 */
	public void run() {
		try {
			in = new BufferedReader(new InputStreamReader(this.process.getInputStream(), enc));
			while ((s = in.readLine()) != null) {
				input.add(s);
			}
		} catch (IOException e) {
			this.e = e;
		}
	}
}
