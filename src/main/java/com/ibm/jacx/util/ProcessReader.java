package com.ibm.jacx.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Thread that collects the lines of the given process's output stream
 */
class ProcessReader extends Thread {
  
  /**
   * The fields are package-private. WinUtility reads the stored exception after join returns.
   */
  Process process;
  InputStream stream;
  ArrayList input;
  
  String s;
  BufferedReader in;
  IOException e;
      
  ProcessReader(Process process, ArrayList output) {
    // The caller's list is filled in place, each line under its lock; the caller copies it.
    this(process.getInputStream(), output);
    this.process = process;
  }

  /**
   * Reads another stream of a process, e.g. its error stream, into the given list.
   */
  ProcessReader(InputStream stream, ArrayList output) {
    this.s = null;
    this.in = null;
    this.e = null;
    this.stream = stream;
    this.input = output; 
  }

  IOException getIOException() {
    return e;
  }
  
  public void run() {
    try {
      in = new BufferedReader(
                new InputStreamReader(
                  stream));
  
      while ((s = in.readLine()) != null) {
        synchronized (input) {
          input.add(s);
        }
      }
      
    } catch (IOException e) {
      // run cannot throw checked exceptions, so the exception is stored for WinUtility.exec to
      // rethrow.
      this.e = e;
    }
  }
}
