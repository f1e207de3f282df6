package com.ibm.jacx;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * <b>AbstractCollector defines a top class for collectors.</b>
 *
 */
public abstract class AbstractCollector extends CollectorV2 {

	/* **********************************************************************
	 *
	 *  Constants
	 *
	 * **********************************************************************
	 */

	/**
	 * Default Log4j configuration file name
	 */
	private static final String LOG_FILE_NAME = "Log4j.properties";
		
	/**
	 * Log message prefix for findAll
	 */
	private static final String M_FIND_ALL = "findAll() - ";
	
	/**
	 * Log message prefix for readFile
	 */
	private static final String M_READ_FILE = "readFile() - ";
	
	/**
	 * Log message prefix for exec
	 */
	private static final String M_EXEC = "exec() - ";

	/**
	 * Configuration folder name
	 */
	private static final String CONFIG = "config";

	/**
	 * File encoding (platform default)
	 */
	private static final String DEFAULT_ENCODING = System.getProperty("file.encoding");

	/**
	 * System user directory, from which java process has being launched
	 */
	private static final String SYSTEM_USR_DIR = System.getProperty("user.dir");

	/**
	 * Scripts folder name
	 */
	private static final String SCRIPTS = "scripts";

	/**
	 * Dot
	 */
	private static final String DOT = ".";

	/**
	 * Empty string
	 */
	private static final String EMPTY = "";

	/**
	 * Hash
	 */
	private static final String HASH = "#";

	/**
	 * Host name property name
	 */
	private static final String HOST_NAME = "host.name";

	/**
     * Specifies a 15 second timeout period
     */
    private static final int TIMEOUT = 15000;
	
	/* **********************************************************************
	 *
	 *  Variables
	 *
	 * **********************************************************************
	 */

    protected static Logger log = Logger.getLogger(AbstractCollector.class);
	
	/**
	 * Collector release number
	 */
	private int RELEASE = 1;
	
	/**
	 * Collector configuration dir
	 */
	private String configDir;
	
	/* **********************************************************************
	 *
	 *  Methods
	 *
	 * **********************************************************************
	 */

	/**
	 * Initialize Log4j settings
	 */
	protected void initLog4j() {
		
		//Path of the current collector's execution environment
		configDir = File.separator
				  + SCRIPTS
				  + File.separator
				  + this.getClass().getName()
				  + File.separator
                  + CONFIG
                  + File.separator;
		
		// Name of Log4j configuration file
		String absoluteFilePath = SYSTEM_USR_DIR + configDir + LOG_FILE_NAME;
  
		// test whether the configuration file exists
		File file = new File(absoluteFilePath);
		// Log4j is configured and the shared static log is reassigned only when this file exists
		// under user.dir/scripts/<class name>/config.
		if(!file.exists()){
			return;
		} else {
			
			// host.name is set before configure() runs so the properties file can refer to it as
			// ${host.name}.
			try {
				// Load Log4j configuration file
				setLog4jEnv();
				PropertyConfigurator.configure(absoluteFilePath);
			} catch (Throwable t) {
				// A failure here, including an unknown local host, is only printed; the logger
				// below is still obtained.
				t.printStackTrace();
			}
			
			// Get a logger instance for the current observer instance
	        log = Logger.getLogger(AbstractCollector.class);        
	        
			if (log.isDebugEnabled()) {
				log.debug("Log4J has been successfully initialized.");
			}
		}
	}

	/**
	 * Set Log4j environment
	 */
	private void setLog4jEnv() throws UnknownHostException {
			
		InetAddress addr = InetAddress.getLocalHost();
		String hostname = addr.getHostName();
		int idx = -1;
		// Only the part before the first dot is kept, so "host1.a.b" becomes "host1".
		if ((idx = hostname.indexOf(DOT)) > -1) {
			hostname = hostname.substring(0, idx);
		}
		// This is a JVM-wide system property, so every later Log4j configuration can see it.
		System.setProperty(HOST_NAME, hostname);
	}
	
	/**
	 * Get collector release number
	 * 
	 * @return integer
	 */
	public int getReleaseNumber() { return RELEASE; }
	
	/** 
	 * Get collector parameters
	 * 
	 * @return empty Vector
	 */
	
	public Vector getParameters() { return new Vector(); }

	/**
	 * Execute a command
	 *
	 * @param cmd String with command
	 * @return Iterator a list of command output lines 
	 * @throws IOException
	 */
	protected Iterator exec(String cmd) throws IOException {

		Process process = null;
		ArrayList list = new ArrayList();
		try {
			// Runtime.exec splits this string on whitespace, so arguments that contain spaces need
			// the String[] form.
			process = Runtime.getRuntime().exec(cmd);
			// The error stream is drained by a thread of its own so the child cannot block on it.
			new ProcessOutputReader(this, process.getErrorStream(), new ArrayList(), DEFAULT_ENCODING).start();
	        ProcessOutputReader reader = new ProcessOutputReader(this, process, list, DEFAULT_ENCODING);
	        reader.start();  
	        // Waits at most TIMEOUT ms (15000 ms, 15 s). After that, the lines captured so far are
	        // returned and the process is destroyed in finally.
	        reader.join(TIMEOUT);  
	        
	        // A read failure in the reader thread is rethrown here on the caller's thread.
	        if(reader.getIOException() != null) {
	        	throw reader.getIOException();
	        }
		} catch (InterruptedException e) {
			if (log.isDebugEnabled()) {
				log.debug("exec() - "
						+ "InterruptedException caught: "
						+ e.getMessage());
			}
		} finally {
			// process stays null if exec itself threw, so there is nothing to destroy.
			if (process != null) {
				process.destroy();
			}
		}
		// After a timeout the reader may still add lines, so a copy is taken under the list's lock.
		synchronized (list) {
			return new ArrayList(list).iterator();
		}
    }
	
	/**
	 * Execute a command
	 *
	 * @param cmdarray String Array with command and parameters passed to it.
	 * @return Iterator A list of command output lines
	 * @throws IOException
	 */
	protected Iterator exec(String[] cmdarray) throws IOException {
		// A null envp makes the child inherit this process's environment; a null enc selects the
		// platform default.
		return exec(cmdarray, null, null);
    }

	/**
	 * Execute a command
	 *
	 * @param cmdarray String Array with command and parameters passed to it.
	 * @return Iterator A list of command output lines
	 * @throws IOException
	 */
	protected Iterator exec(String[] cmdarray, String enc) throws IOException {
		return exec(cmdarray, null, enc);
    }

	/**
	 * Execute a command
	 *
	 * @param cmdarray String Array with command and parameters passed to it.
	 * @param envp a ASCII String Array with a set of environment variables. Set this parameter to null to create a default sub-process environment.
	 * @return An Iterator a list of command output lines
	 * @throws IOException
	 */
	protected Iterator exec(String[] cmdarray, String[] envp, String enc) throws IOException {
		// Use default error handling.
		return exec(cmdarray, envp, enc, null).iterator();
	}
	
	/**
	 * Execute a command
	 *
	 * @param cmdarray String Array with command and parameters passed to it.
	 * @param envp a ASCII String Array with a set of environment variables. Set this parameter to null to create a default sub-process environment.
	 * @param errorHandling A List that takes the error stream contend
	 * @return A List with the command output
	 * @throws IOException
	 */
	protected List exec(String[] cmdarray, String[] envp, String enc, List errorHandling) throws IOException {
		// Returns the List itself, not an iterator. When errorHandling is not null, it receives
		// the error-stream lines; when it is null, those lines are only logged at debug level.
		Process process = null;
        ArrayList list = new ArrayList();
		try {
			if (enc == null) {
				// Use platform default encoding
				enc = DEFAULT_ENCODING;
			}
			// Each element is logged on its own line so argument boundaries stay visible.
			if(log.isDebugEnabled()) {
				for (int i=0; i<cmdarray.length; i++){
					log.debug("exec() -  command: " + cmdarray[i]);
				}	 
			}
			process = Runtime.getRuntime().exec(cmdarray, envp);
			
			ProcessOutputAndErrorReader reader = new ProcessOutputAndErrorReader(this, process, list, errorHandling, enc);
	        if(log.isDebugEnabled()) {
	        	log.debug("exec() -  process started");
	        }
	        reader.start();  
	        // This wait uses the same 15 s bound as the single-string exec.
	        reader.join(TIMEOUT);  
	        if(log.isDebugEnabled()) {
	        	log.debug("exec() -  process finished");
	        }
	        
	        if(reader.getIOException() != null) {
	        	throw reader.getIOException();
	        }
		} catch (InterruptedException e) {
			if (log.isDebugEnabled()) {
				log.debug("exec() - "
						+ "InterruptedException caught: "
						+ e.getMessage());
			}
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		// After a timeout the reader may still add lines, so a copy is taken under the list's lock.
		synchronized (list) {
			return new ArrayList(list);
		}
    }

	/**
	 * Get the list of files by a given prefix and suffix under the give directory
	 *
	 * @param absoluteDirPath the absolute directory path containing files to be found.
	 * @param prefix the prefix of file names to be found.
	 * @param suffix the suffix of file names to be found.
	 * @return The list of files under the directory with the given prefix and suffix
	 */
	protected List find(String absoluteDirPath, String prefix, String suffix) {
		
		// Accepts regular files only; a null prefix or suffix becomes "", which matches every
		// name.
		class PrefixAndSuffixFilter implements FileFilter {
			
			private String prefix;
			private String suffix;
			
			PrefixAndSuffixFilter(String prefix, String suffix) {
				//Default values as empty string if null values have been passed to constructor
				this.prefix = (prefix == null) ? "" : prefix;
				this.suffix = (suffix == null) ? "" : suffix;
			}
			
			public boolean accept(File pathname) {
				// Both tests apply to the name only; prefix "app" and suffix ".log" accept
				// "app-1.log".
				if(pathname.isFile() && pathname.getName().startsWith(prefix) && pathname.getName().endsWith(suffix)) return true;
				return false;
			}
		}
		
		// Entries come in listFiles order, which is unspecified. A missing or unreadable directory
		// gives an empty list.
		File[] found = new File(absoluteDirPath).listFiles(new PrefixAndSuffixFilter(prefix, suffix));
		return (found == null) ? new ArrayList() : Arrays.asList(found);
	}
	
	/**
	 * Get the list of all files by a given prefix and suffix under the give directory. All subdirectories are scanned.
	 *
	 * @param absolutePath the absolute directory path which must not point to a file
	 * @param prefix the prefix of file names to be found.
	 * @param suffix the suffix of file names to be found.
	 * @return The list of files under the directory with the given prefix and suffix
	 */
	protected List findAll(String absolutePath, String prefix, String suffix) {
		
		class PrefixAndSuffixFilter implements FileFilter {
			
			private String prefix;
			private String suffix;
			
			PrefixAndSuffixFilter(String prefix, String suffix) {
				//keep a default value as empty string 
				this.prefix = (prefix == null) ? "" : prefix;
				this.suffix = (suffix == null) ? "" : suffix;
			}
			
			public boolean accept(File pathname) {
				// Directories always pass so the recursion can descend into them; the name test
				// applies only to non-directories.
				if(pathname.isDirectory()) return true;
				else if(pathname.getName().startsWith(prefix) && pathname.getName().endsWith(suffix)) return true;
				return false;
			}
		}
		
		// Starts with a fresh list that every recursion level appends to.
		return findAll(absolutePath, new PrefixAndSuffixFilter(prefix, suffix), new ArrayList());
	}

    /**
     * Get all files by a given file filter under the give directory, descending into subdirectories
     * 
     * @param absolutePath
     * @param fileFilter
     * @param files the file list to be returned
     * @return the file list with the found files added
     */
    private List findAll(String absolutePath, FileFilter fileFilter, List files) {
        
        try {
            File[] found = new File(absolutePath).listFiles(fileFilter);
            // A missing or unreadable directory adds nothing, and the scan goes on.
            List list = (found == null) ? new ArrayList() : Arrays.asList(found);
            
            // Depth first: a subdirectory's files are added before later siblings.
            for(ListIterator iterator = list.listIterator(); iterator.hasNext();) {
                File file = (File)iterator.next();
                //Get subDir file list by a recursion
                if(file.isDirectory()) {
                    // The same list is passed down and returned, so results accumulate across
                    // levels.
                    files = findAll(file.getAbsolutePath(), fileFilter, files);
                } else {
                    files.add(file);
                }
            }
            return files;
        } catch (SecurityException e) {
            if(log.isDebugEnabled()) {
                log.debug(M_FIND_ALL + "omitting recursion for " + absolutePath);
            }
            log.warn(e);
        }
        
        return files;
	}

	/**
	 * Reads in data from a configuration file and returns it as an Iterator.
	 *
	 * @param fileName Absolute path of file
	 * @param ignoreComments skip comment lines if ignoreComments == true
	 * @return A Iterator with all lines from the text file. Lines starting with a '#' are omittet if ignoreComments == true.
	 * 
	 * @throws IOException
	 */
	protected Iterator readFile(String fileName, boolean ignoreComments) throws IOException {
		String s = null;
		ArrayList list = new ArrayList();
		File file = new File(fileName);
		
		// A missing or unreadable file fails early with an IOException that names the path.
		if(file.exists() && file.canRead()) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(fileName));
				// FileReader decodes with the platform default charset.
				while((s = in.readLine()) != null) {
					// Only lines whose first character is '#' are skipped; an indented '#' line is
					// kept.
					if (ignoreComments && s.startsWith(HASH)) continue;
					list.add(s);
				}
				
				return list.iterator();
			} finally {
				// A failure to close is ignored so it cannot replace the result or an exception
				// already thrown.
				try {
					if(in != null) in.close();
				} catch (Throwable t) {}
			}
		} else {
			throw new IOException(M_READ_FILE + "Error reading file '" + fileName + "', does not exists or is not readable.");
		}
	}


}
