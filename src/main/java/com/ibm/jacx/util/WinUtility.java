package com.ibm.jacx.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import win.utils.NoSuchKeyException;
import win.utils.NoSuchValueException;
import win.utils.RegistryException;
import win.utils.RegistryKey;

/**
 * Utility class for extracting Windows Registry information and 
 * executing commands
 */
public class WinUtility {
  
  private static Logger log = Logger.getLogger(WinUtility.class);
  
  private static final String M_EXEC = "exec() - ";
  
  // timeout for exec() command - 30 seconds
  private static final int TIMEOUT = 30000;
  
  // net start command
  private static final String CMD_NET_START = "net start";
  
  // prefix of net start output
  private static final String PREFIX_NET_START = "   ";  // 3 spaces
  
  private static final String HKEY_SERVICES=
    "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services";
  
  private static final String EMPTY = "";
  
  
  /**
   * For given key(hive) in Windows Registry return all values whose names 
   * begin with given prefix
   * 
   * @param path
   * @param prefix
   * @return map of value name to value data
   * @throws NoSuchKeyException
   * @throws RegistryException
   */
  public HashMap getRegValues(String path, String prefix) throws NoSuchKeyException, RegistryException {
    RegistryKey key = new RegistryKey(path);
    HashMap map = new HashMap();
    
    // if prefix is null - set it to empty string
    if (prefix == null) {
      // An empty prefix matches every name, since every string starts with the empty string.
      prefix = EMPTY; 
    }
    
    // go through list of elements in the key
    for (Enumeration e = key.valueElements(); e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      if (!name.startsWith(prefix)) {
        continue;
      }
      
      String value = null;
      try {
        value = key.getStringValue(name);
      } catch (NoSuchValueException ex) {
        // When getStringValue throws NoSuchValueException, the name is still kept, mapped to an
        // empty string.
        value = EMPTY;
      } 
      map.put(name, value);
    }
    return map;
  }
  
  /**
   * Return value of the specific value name under a specific key
   * 
   * @param path registry key name 
   * @param valueName  name of the key value
   * @return value data, or null if not found
   * @throws NoSuchKeyException
   * @throws RegistryException
   * 
   * @note the value name is looked up in lower case
   */
  public String getRegValueData(String path, String valueName) throws NoSuchKeyException, RegistryException {
    HashMap values = getRegValues(path, EMPTY);
    // Only the lookup name is lowercased. Map keys keep the case returned by valueElements, so the
    // two must agree for a match, and a null valueName throws NullPointerException.
    return  (String) values.get(valueName.toLowerCase());
  }
  
  /**
   * Returns keys representing all Windows services registered with 
   * Windows Registry that begin with given prefix 
   * 
   * @param prefix
   * @return
   * @throws NoSuchKeyException
   * @throws RegistryException
   */
  public Iterator getRegServices(String prefix) throws NoSuchKeyException, RegistryException {
    return getSubKeys(HKEY_SERVICES, prefix);
  }
    
  /**
   * For given key(hive) in Windows Registry return all subkeys that begin
   * with given prefix
   * 
   * @param parentKey
   * @param prefix
   * @return
   * @throws NoSuchKeyException
   * @throws RegistryException
   */
  public Iterator getSubKeys(String parentKey, String prefix) throws NoSuchKeyException, RegistryException {
    RegistryKey key = new RegistryKey(parentKey);
    ArrayList list = new ArrayList();
    
    // if prefix is null - set it to empty string
    if (prefix == null) {
      prefix = EMPTY; 
    }

    // go through list of subkeys in the key
    for (Enumeration e = key.getSubKeys(); e.hasMoreElements(); ) {
      RegistryKey subKey = (RegistryKey) e.nextElement();      
      String name = subKey.getName();
      // The prefix match is case-sensitive.
      if (name.startsWith(prefix)) {
        list.add(name);
      }
    }

    return list.iterator();
  }
  
  
  /**
   * Returns all the started services that begin with given prefix
   * @param prefix
   * @return
   */
  public Iterator getStartedServices(String prefix) throws IOException {
    Process process = null;
    BufferedReader in = null;
    String s = null;
    ArrayList list = new ArrayList();
    
    // if prefix is null - set it to empty string
    if (prefix == null) {
      prefix = EMPTY; 
    }
    
    try {
    
      process = Runtime.getRuntime().exec(CMD_NET_START);
      
      in = new BufferedReader(
                    new InputStreamReader(
                      process.getInputStream()));

      // Service lines of the net start output begin with PREFIX_NET_START, so prefix "Win" becomes
      // "   Win". Returned lines keep that indent.
      prefix = new StringBuffer(PREFIX_NET_START).append(prefix).toString();
      while ((s = in.readLine()) != null) {
        // With an empty prefix, lines of only spaces would match, so the length check excludes
        // them.
        if (s.startsWith(prefix) && s.trim().length() > 0) {
          list.add(s);
        }
      }
      
    } finally {
      // in is null when the command failed to start; the child is ended and its error stream closed
      if (in != null) in.close();
      if (process != null) {
        process.getErrorStream().close();
        process.destroy();
      }
    }

    return list.iterator(); 
  }
  
  /**
   * Returns true if given service is started
   * @param service
   * @return
   * @throws IOException
   */
  public boolean isStartedService(String service) throws IOException {
    Process process = null;
    BufferedReader in = null;
    String s = null;
    
    try {
    
      process = Runtime.getRuntime().exec(CMD_NET_START);
      
      in = new BufferedReader(
                    new InputStreamReader(
                      process.getInputStream()));

      while ((s = in.readLine()) != null) {
        // This is a case-sensitive suffix match against the upper-cased name. A line ending
        // "MYSVC" matches service "mysvc", but a line ending "MySvc" does not. The reader is still
        // closed in finally on the early return.
        if (s.endsWith(service.toUpperCase())) {
          return true;
        }
      }
      
    } finally {
      // in is null when the command failed to start; the child is ended and its error stream closed
      if (in != null) in.close();
      if (process != null) {
        process.getErrorStream().close();
        process.destroy();
      }
    }

    return false; 
  }
  
  
  /**
   * Returns true if given service is started
   * @param serviceName
   * @return
   * @throws IOException
   */
  public boolean isStarted(String serviceName) throws IOException {
    String service;
    
    // The name serves as the prefix, then an exact match after trimming is required. "Server" does
    // not match a started "Server Service".
    for (Iterator rs = getStartedServices(serviceName); rs.hasNext(); ) {
      service = (String) rs.next();
        if (serviceName.equals(service.trim())) {
          return true;
        }
    }
    return false;
  }
  
  /**
   * Run command and return the lines of its standard output stream,
   * waiting at most 30 seconds for it.
   * 
   * @note This method should only be used to execute simple commands that
   * @note don't have whitespaces in their parameters.
   * 
   * @param cmd command as a single string
   * @return <code>Iterator</code>
   * @throws IOException
   */
  public Iterator exec(String cmd) throws IOException { 
    
    Process process = null;
    ArrayList list = new ArrayList();
    
    try {
      // execute command
      process = Runtime.getRuntime().exec(cmd);      
      // the error stream is drained by a thread of its own so the child cannot block on it
      new ProcessReader(process.getErrorStream(), new ArrayList()).start();
      
      // The output is read on a separate thread so that the wait below can be bounded by TIMEOUT.
      ProcessReader t = new ProcessReader(process, list);
      t.start();
      
      // wait for result for given configured interval (30 seconds)
      t.join(TIMEOUT);
    
      
      // After a timeout, join returns normally with the lines gathered so far. e is set only if
      // reading failed before then.
      IOException e = t.getIOException();
      if (e!=null) {
        throw e;
      }
      
    } catch (InterruptedException e) {
      // An interruption is logged and kept in the thread's interrupt flag for the caller, and the
      // lines read up to that point are returned.
      if (log.isDebugEnabled()) {
        log.debug(new StringBuffer(M_EXEC)
                                 .append("InterruptedException caught: ")
                                 .append(e.getMessage()).toString());
      }
      Thread.currentThread().interrupt();
      
    } finally {
      if (process != null) {
        // The process is destroyed in every case, which also ends a command still running after
        // the timeout.
        process.destroy();
      }
    }
    
    // After a timeout the reader may still add lines, so a copy is taken under the list's lock.
    synchronized (list) {
      return new ArrayList(list).iterator();
    }
  }  
}
