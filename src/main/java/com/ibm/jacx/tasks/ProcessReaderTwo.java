package com.ibm.jacx.tasks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

class ProcessReaderTwo extends Thread {
	Process process = null;
	InputStream stream = null;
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
		this(owner, process.getInputStream(), input, enc);
		this.process = process;
	}
	
	/**
	 * Reads the given stream of a process instead, e.g. its error stream.
	 */
	ProcessReaderTwo(final AbstractExecTask owner, 
						final InputStream stream, 
						final ArrayList input, 
						final String enc) {
		this.owner = owner;
		this.stream = stream;
		this.input = input;
		this.enc = enc;
	}
	
	IOException getIOException() {
		return this.e; 
	}
	
	/**
	 * Reads the stream (standard output unless another was given) line by line into the shared
	 * list until end of stream; each line is added while holding the list's lock. run() cannot
	 * throw a checked exception, so an IOException is stored for the caller to pick up through
	 * getIOException().
	 */
	public void run() {
		try {
			in = new BufferedReader(new InputStreamReader(this.stream, enc));
			while ((s = in.readLine()) != null) {
				synchronized (input) {
					input.add(s);
				}
			}
		} catch (IOException e) {
			this.e = e;
		}
	}
}
