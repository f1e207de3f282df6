package com.ibm.jacx.tasks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Abstract Task class to be used for tasks that execute commands. Methods
 * in this class execute commands and return result of output stream.
 */
public abstract class AbstractExecTask extends AbstractTask {

  // default encoding
  private static final String DEFAULT_ENCODING = 
          System.getProperty("file.encoding");
  
  protected static final String SPACE = " ";
  protected static final String DASH_MSG = " - ";
  
  private static final int NORMAL_EXIT_CODE = 0;
  
  // time in milliseconds to wait for the process output
  private static final int TIMEOUT = 15000;
    
  private static final String M_EXEC = "exec() - ";
  private static final String RUN_MSG = "*** Running: ";
  
  private static Logger log = Logger.getLogger(AbstractExecTask.class);
  
  /**
   * Run command and return the lines of its standard output stream.
   * 
   * The output stream is parsed with the default encoding.
   * 
   * @note This method should only be used to execute simple commands that
   * @note don't have whitespaces in their parameters.
   * 
   * @param cmd command as a single string
   * @return <code>Iterator</code> over <code>java.lang.String</code>
   * @throws IOException
   */
  protected Iterator exec(String cmd) throws IOException {
    
    // Runtime.exec splits this string on whitespace, so an argument containing spaces cannot be
    // passed through this method.
    Process process = null;
    ArrayList list = new ArrayList();
    
    BufferedReader in = null;
    String s = null;
    
    // exec() - Run command
    process = Runtime.getRuntime().exec(cmd);      
    
    // The error stream is drained by a thread of its own, so a child that writes much to it
    // cannot block before it closes standard output; its lines are not examined.
    new ProcessReaderTwo(this, process.getErrorStream(), new ArrayList(), DEFAULT_ENCODING).start();
    
    in = new BufferedReader(
                  new InputStreamReader(
                      process.getInputStream(), DEFAULT_ENCODING));

    // Reads until the child closes its standard output. The process is destroyed only afterwards.
    // Its exit code is never examined.
    while ((s = in.readLine()) != null) {
      list.add(s);
    }
    
    if (process != null) {
      process.destroy();
    }
    
    // A command that prints nothing yields an empty iterator.
    return list.iterator();
  }
  

  /**
   * Run command list and return the lines of its standard output stream;
   * the error stream is logged. It is not checked whether the command list
   * was ran successfully or not.
   * 
   * The streams are parsed with the default encoding.
   *  
   * @param cmdarray array of String objects, where each object represents
   * separate part of a command
   * @return <code>Iterator</code> over <code>java.lang.String</code>
   * @throws IOException
   */
  protected Iterator exec(String[] cmdarray) 
                                      throws IOException {
    
    // A null environment inherits the current one, and a null encoding selects DEFAULT_ENCODING.
    return exec(cmdarray, null, null);
  }
  
  
  /**
   * Run command list and return the lines of its standard output stream;
   * the error stream is logged. It is not checked whether the command list
   * was ran successfully or not.
   * 
   * @param cmdarray array of String objects, where each object represents
   * separate part of a command
   * @param enc stream encoding to use
   * @return <code>Iterator</code> over <code>java.lang.String</code>
   * @throws IOException
   */
  protected Iterator exec(String[] cmdarray, String enc) 
                                      throws IOException {
    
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
      // the error stream is drained by a thread of its own so the child cannot block on it
      new ProcessReaderTwo(this, process.getErrorStream(), new ArrayList(), enc).start();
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
    // After a timeout the reader thread may still add lines, so a copy is taken under its lock.
    synchronized (list) {
      return new ArrayList(list).iterator();
    }
  }
  
  
  /**
   * Run command list and return the lines of its standard output stream;
   * the lines of the error stream are logged. A non-zero exit code is only
   * logged.
   * 
   * Allows caller to specify encoding to parse the streams with 
   * as well as passing in a list to which error stream lines, if 
   * any, will be added.
   * 
   * @param cmdarray array of String objects, where each object represents
   * separate part of a command
   * @param errors if provided, all error stream lines will be added to it
   * @param envp environment variables, or null to inherit the current ones
   * @param encoding stream encoding to use, or null for the default encoding
   * @return <code>Iterator</code> over <code>java.lang.String</code>
   * @throws Exception
   */
  protected Iterator exec(String[] cmdarray, List errors, String[] envp, String encoding) 
                                      throws Exception {
    
    Process process = null;
    
    BufferedReader in = null;
    InputStreamReader isr = null;
    ProcessReaderTwo errorsReader = null;
    ArrayList errorLines = new ArrayList();

    String s = null;
    
    ArrayList list = new ArrayList();
    StringBuffer sb = new StringBuffer();
    
    // if encoding has been specified - use it
    String enc = (encoding == null)? DEFAULT_ENCODING : encoding;
    
    // compose command string
    for (int i=0; i<cmdarray.length; i++) {
      // The joined string is used only for the debug log. The process receives the array
      // unchanged, so arguments containing spaces stay intact.
      sb.append(cmdarray[i])
        .append(SPACE);
    }
    // trim drops the trailing separator, e.g. {"net", "start"} becomes "net start".
    String cmd = sb.toString().trim();

    // exec() - start of command execution
    if (log.isDebugEnabled()) {
      log.debug(new StringBuffer(RUN_MSG).append(cmd).toString());
    }
    
    // execute command
    process = Runtime.getRuntime().exec(cmdarray, envp);      
    
    try {
      // attach readers to process streams
      isr = new InputStreamReader(
              process.getInputStream(), enc);
      
      // Both streams are decoded with the same encoding. The error stream is read by a thread of
      // its own while standard output is read, so a child that fills the error pipe cannot block.
      errorsReader = new ProcessReaderTwo(this, process.getErrorStream(), errorLines, enc);
      errorsReader.start();
      
      in = new BufferedReader(isr);
      
      // process standard output stream
      while ((s = in.readLine()) != null) {
        list.add(s);
      }
      // The error lines are handled only after standard output ends and the error stream ends.
      errorsReader.join();
      if (errorsReader.getIOException() != null) {
        throw errorsReader.getIOException();
      }

      // process error stream
      for (Iterator it = errorLines.iterator(); it.hasNext(); ) {
        s = (String) it.next();
        // exec() - Error output stream
        log.error(new StringBuffer("Error output stream: ").append(s).toString());

        // add error message to the list, if one was given
        if (errors != null) {
          // Lines are appended, so a list passed in keeps its earlier entries.
          errors.add(s);
        }                
      }
      
    } finally {
      // Waiting and cleanup run in finally, so they also happen when reading throws.
      try {
        // wait for process to finish execution
        int exitCode = process.waitFor();
        // A non-zero exit code is only logged at info level, and the collected output is still
        // returned.
        if ((exitCode != NORMAL_EXIT_CODE)) {
          if (log.isInfoEnabled()) {
            // exec() -  -  command execution was stopped with exit code
            log.info(new StringBuffer(M_EXEC)
                                  .append(DASH_MSG)
                                  .append(" command execution was stopped with exit code ")
                                  .append(exitCode).toString());
          }
        }
        
        // close streams
        if (in != null) { in.close(); in=null;}
        // Closing in already closes isr, so this second close has no further effect.
        if (isr != null) { isr.close(); isr=null;}

        // close process streams
        process.getInputStream().close();
        // Standard input of the child is closed as well, since this method never writes to it.
        process.getOutputStream().close();
        process.getErrorStream().close();
        
        // terminate process
        process.destroy();
        process = null;
        
      } catch (IOException io) {
        // An IOException from any close is logged and swallowed, and the steps after the failing
        // one are skipped.
        if (log.isInfoEnabled()) {
          // exec() - Error while closing exec process.
          log.info(new StringBuffer(M_EXEC)
                                  .append("Error while closing exec process.").toString());
        }
      } catch (InterruptedException e) {
        if (log.isInfoEnabled()) {
          // exec() - Error while waiting for command thread finish.
          log.info(new StringBuffer(M_EXEC)
                                  .append("Error while waiting for command thread finish.").toString());
        }
        // The interruption is rethrown after logging, so it replaces any exception from the try
        // block.
        throw e;
      }
    }

    // return iterator over output stream
    return list.iterator();
  }
  
}
