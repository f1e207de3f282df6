package com.ibm.jacx.util;

import java.io.BufferedReader;
import java.io.IOException;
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
  ArrayList input;
  
  String s;
  BufferedReader in;
  IOException e;
      
  ProcessReader(Process process, ArrayList output) {
    this.s = null;
    this.in = null;
    this.e = null;
    this.process = process;
    // The caller's list is filled in place and is the same object the caller returns.
    this.input = output; 
  }

  IOException getIOException() {
    return e;
  }
  
  public void run() {
    try {
      in = new BufferedReader(
                new InputStreamReader(
                  process.getInputStream()));
  
      while ((s = in.readLine()) != null) {
        input.add(s);
      }
      
    } catch (IOException e) {
      // run cannot throw checked exceptions, so the exception is stored for WinUtility.exec to
      // rethrow.
      this.e = e;
    }
  }
}
