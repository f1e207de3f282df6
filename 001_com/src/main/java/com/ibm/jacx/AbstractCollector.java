package com.ibm.jacx;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Base class for collectors, which implements common steps
 * for Log4J initialisation, runtime process execution etc.
 * 
 */
public abstract class AbstractCollector extends CollectorV2 {
	
	private static final String LOG_FILE_NAME = "Log4j.properties";
	private static final String M_FIND_ALL = "findAll() - ";
	private static final String M_READ_FILE = "readFile() - ";
	private static final String M_EXEC = "exec() - ";
	private static final String CONFIG = "config";
	private static final String DEFAULT_ENCODING = System.getProperty("file.encoding");
	private static final String SYSTEM_USR_DIR = System.getProperty("user.dir");
	private static final String SCRIPTS = "scripts";
	private static final String DOT = ".";
	private static final String EMPTY = "";
	private static final String HASH = "#";
	private static final String HOST_NAME = "host.name";
	/**
	 * The reader thread is joined for at most 15000 ms (15 s). After that the process is destroyed
	 * and only the lines read so far are returned.
	 */
	private static final int TIMEOUT = 15000; // miliseconds
	
	private int RELEASE = 1;
	
	private String configDir;
	
	static Logger log;

	/**
	 * Reads the log4j properties file from the <user.dir> (as specified in the system properties) 
	 * e.g. <user.dir>/scripts/<YourCollectorClassName>/config/Log4j.properties 
	 * Then registers the log4j properties 
	 *
	 */
	protected void initLog4j() {

		// getClass() gives the concrete subclass, so each collector has its own directory. For
		// example, user.dir "/opt/c" and class "a.B" give
		// "/opt/c/scripts/a.B/config/Log4j.properties".
		configDir = new StringBuffer(File.separator).append(SCRIPTS).append(File.separator).append(this.getClass().getName()).append(File.separator).append(CONFIG).append(File.separator).toString(); 
		
		final String absoluteFilePath = (new StringBuffer( SYSTEM_USR_DIR ).append( configDir ).append( LOG_FILE_NAME )).toString();
		File file = new File(absoluteFilePath);
		// Log4j is configured, and the static log is assigned, only on this path.
		if ( file.exists() ) {	
			try {
				// host.name must be set before configure(), because PropertyConfigurator
				// substitutes ${host.name} from system properties while it reads the file.
				setLog4jEnv();
				PropertyConfigurator.configure(absoluteFilePath);
			} catch (Throwable e) {
				e.printStackTrace();	
			}
			log = Logger.getLogger( AbstractCollector.class );
			if ( log.isDebugEnabled() )
				log.debug("Log4J has been successfully initialized.");
		}
	}
	
	/**
	 * Loads hostname identifier to be used in log4j properties file.
	 * @throws UnknownHostException Indicates that the IP address
	 * of a host could not be determined.
	 */
	private void setLog4jEnv() throws UnknownHostException {
		InetAddress addr = InetAddress.getLocalHost();
		String hostname = addr.getHostName();
		int idx = -1;
		// For example, "host1.dom.net" becomes "host1". A name without a dot is kept whole.
		if ( (idx = hostname.indexOf(DOT)) > -1){
			hostname = hostname.substring(0, idx); // to strip hostname after first dot.
		}
		// This is a JVM-wide system property, so every collector in the same JVM sees the last
		// value set.
		System.setProperty( HOST_NAME, hostname);	
	}
	
	/**
	 * Returns collector scripts version.
	 * 
	 * @return A int variable corresponding to the actual version of the scripts.
	 */
	public int getReleaseNumber() {
		return RELEASE;
	}

	/**
	 * Returns collector input parameters list.
	 * 
	 * @return An empty <code>Vector</code>.
	 */
	public Vector getParameters() {
		return new Vector();
	}

	/**
	 * Executes the command.
	 * 
	 * @param cmd Command to be executed.
	 * @return An iterator over the command output lines.
	 * @throws IOException If encounters IO error while reading the command output.
	 */
	protected Iterator exec(final String cmd) throws IOException {		
		// Runtime.exec(String) splits the command on whitespace, so arguments cannot contain
		// quoted blanks. Only stdout is read.
		Process process=null;
		final ArrayList list = new ArrayList();
		
		try {
			process= Runtime.getRuntime().exec(cmd);	
			final ProcessReader t = new ProcessReader( process, list, DEFAULT_ENCODING );
			t.start();
			// join returns early once the reader reaches EOF on stdout. Otherwise it waits up to
			// TIMEOUT.
			t.join(TIMEOUT);
			if ( t.getIOException() != null ) {				
				throw t.getIOException();  
			}			
			
		} catch (InterruptedException e) {
			if ( log.isDebugEnabled() )
				log.debug(new StringBuffer(M_EXEC).append("InterruptedException caught: ").append( e.getMessage()).toString());		
		} finally {
			// destroy() runs on every path, including after a timeout, so the command is ended on
			// every return from this method.
			if (process != null) process.destroy();
		}
		return list.iterator();
	}
	
	/**
	 * Executes the command, see {@link #exec(String[] cmdarray, String[] envp, String enc) exec} for details. 
	 * @param cmdarray
	 * @return
	 * @throws IOException
	 */
	protected Iterator exec(final String[] cmdarray) throws IOException{
		// A null envp inherits this process's environment, and a null enc falls back to
		// file.encoding.
		return exec(cmdarray, null, null);
	}
	
	/**
	 * Executes the command, see {@link #exec(String[] cmdarray, String[] envp, String enc) exec} for details.
	 * 
	 * @param cmdarray
	 * @param enc
	 * @return
	 * @throws IOException
	 */
	protected Iterator exec(final String[] cmdarray, final String enc) throws IOException{
		return exec(cmdarray, null, enc);
	}
	
	/**
	 * Executes the command, see {@link #exec(String[] cmdarray, String[] envp, String enc) exec} for details.
	 * 
	 * @param cmdarray
	 * @param envp
	 * @param enc
	 * @return
	 * @throws IOException
	 */
	protected Iterator exec(final String[] cmdarray, final String[] envp, final String enc) throws IOException {
		// A null errors list means stderr is not read.
		return exec(cmdarray, envp, enc, null).iterator();
	}
	
	/**
	 * Executes the command specified by the given command array,
	 * which consists of command, flags, arguments etc, e.g.
	 * <code>
	 *     String[] cmdarray = {"/bin/ls","/"}; 
	 * </code>
	 * optionally with given environment variables in envp, 
	 * and returns command output lines as list of strings, 
	 * each string is one line from command output.
	 * <p>
	 *    envp == null - use the default environment
	 * @param cmdarray  the list of command tokens, must not be null or empty.
	 * @param envp      environmental variables
	 * @param enc       encoding of the command output, 
	 *                    if enc == null, then the system property <code>file.encoding</code> is used
	 * @param errors    gathers the command error stream, 
	 * 				  if errors==null then the error stream is not read.
	 * @return List of output lines of command execution in string format
	 * @throws IOException If encounters IO error while reading the command output.
	 * @see  #exec(String cmd)
	 */
	protected List exec(final String[] cmdarray, final String[] envp, final String enc, final List errors) throws IOException {
		Process process=null;
		final ArrayList list = new ArrayList();
		
		try {
			String encoding = enc;
			if(enc == null){
				encoding = DEFAULT_ENCODING;
			}

			if(log.isDebugEnabled())
				for (int i = 0; i < cmdarray.length; i++) {
					log.debug( new StringBuffer("exec() -  command: ").append( cmdarray[i] ).toString() );
				}
			// When envp is null, the child inherits the current process environment.
			process = Runtime.getRuntime().exec(cmdarray, envp);
			// stdout lines go to list and stderr lines go to errors. The reader handles stderr
			// only after stdout reaches EOF.
			final ProcessReader t = new ProcessReader( process, list, errors, encoding );
			if ( log.isDebugEnabled() )
				log.debug("exec() -  process started");
			t.start();	
			t.join(TIMEOUT);
			if ( log.isDebugEnabled() )
				log.debug("exec() -  process finished");
			if ( t.getIOException() != null ) {				
				throw t.getIOException();  
			}			
			
		} catch (InterruptedException e) {
			if ( log.isDebugEnabled() )
				log.debug(new StringBuffer(M_EXEC).append("InterruptedException caught: ").append( e.getMessage()).toString());
		} finally {
			if (process != null) process.destroy();
		}
		return list;
	}
	
	/**
	 * Finds all files using given directory and both prefix and sufix,
	 * ignores directories.
	 * @param absoluteDirPath
	 * @param prefix
	 * @param suffix
	 * @return file list, all <code>File</code> object found
	 */
	protected List find(String absoluteDirPath, String prefix, String suffix) {
		// Accepts only regular files. A null prefix or suffix puts no constraint on that end of
		// the name.
		final class PrefixAndSuffixFilter implements FileFilter {
			private String prefix;
			private String suffix;
			PrefixAndSuffixFilter(String prefix, String suffix) {
				this.prefix = (prefix == null) ? EMPTY : prefix;	
				this.suffix = (suffix == null) ? EMPTY : suffix;
			}
			public boolean accept(final File pathname) {
				if(pathname.isFile() && pathname.getName().startsWith(prefix) && pathname.getName().endsWith(suffix))
					return true;
				else
					return false;
			}
		}	
		
		final File dir = new File(absoluteDirPath);
    	// The returned list is fixed-size and backed by the array, so add or remove throws
    	// UnsupportedOperationException.
    	return Arrays.asList(dir.listFiles(new PrefixAndSuffixFilter(prefix, suffix)));
	}
	
	/**
	 * Finds all files using given directory and both prefix and sufix,
	 * ignores directories,
	 * recursively finds all files found in sub dirs.
	 * @param absolutePath
	 * @param prefix
	 * @param suffix
	 * @return list, all <code>File</code> object found
	 */
	protected List findAll(String absolutePath, String prefix, String suffix) {
		// Every directory is accepted regardless of its name so that recursion can descend into
		// it. Non-directories are matched by name only.
		final class PrefixAndSuffixFilter implements FileFilter {	
			private String prefix;
			private String suffix;
			PrefixAndSuffixFilter(String prefix, String suffix) {
				this.prefix = (prefix == null) ? EMPTY : prefix;
				this.suffix = (suffix == null) ? EMPTY : suffix;
			}

			public boolean accept(final File pathname) {
				if (pathname.isDirectory() ){
					return true;
				}
				if(pathname.getName().startsWith(prefix) && pathname.getName().endsWith(suffix))
					return true;
				else
					return false;
			}
			
		}
		// A fresh accumulator is used for each call, so repeated calls never share results.
		return findAll(absolutePath, new PrefixAndSuffixFilter(prefix, suffix), new ArrayList()); 
	} 
	
	/**
	 * Finds all files using given directory and both prefix and sufix,
	 * ignores directories,
	 * recursively finds all files found in sub dirs.
	 * @param absolutePath
	 * @param fileFilter
	 * @param files 
	 * @return list, all <code>File</code> object found
	 */
	private List findAll(final String absolutePath, final FileFilter fileFilter, List files) {		
		try {
			final File dir = new File(absolutePath);
			// The order within each directory follows listFiles(), which is not guaranteed to be
			// sorted.
			final List list = Arrays.asList( dir.listFiles(fileFilter) );
			final ListIterator iterator = list.listIterator();

			while ( iterator.hasNext() ) {
				final File file = (File) iterator.next();				
				if ( file.isDirectory() ) {
					// The search is depth-first. The same files list is passed down and returned,
					// so all levels add to one list.
					files = findAll(file.getAbsolutePath(), fileFilter, files);
				} else {
					files.add(file);
				}
			}			
		} catch( SecurityException e) {
			if( log.isDebugEnabled() )
				log.debug(new StringBuffer(M_FIND_ALL).append( "omitting recursion for ").append(absolutePath).toString());
			log.warn(e);
		}
		return files;
	}
	
	/**
	 * Read 'fileName' and return records as for each line as single string.
	 * <p>
	 * The file is read with the platform default encoding.
	 * @param fileName
	 * 
	 * @param ignoreComments  if is true then comments is not include to the result stream.
	 * @return Iterator over file rows in string format, 
	 * @throws IOException
	 */
	protected Iterator readFile(String fileName, boolean ignoreComments) throws IOException  {
		File file = new File(fileName);
		// A missing or unreadable file is reported as an IOException with a message rather than by
		// the reader constructor.
		if (file.exists() && file.canRead()) {			
			BufferedReader in=null;
			String s = null;	
			final ArrayList list = new ArrayList();
			try {									
				in = new BufferedReader(new FileReader(fileName));			
				while ((s = in.readLine()) != null) {	
					// Only lines whose first character is '#' are dropped. A line with blanks
					// before '#' is kept.
					if (ignoreComments && s.startsWith(HASH)) continue;				
					list.add(s);
				}
				return list.iterator();
			} finally {	
				try {
					// Close errors are ignored so that they cannot replace the returned result or
					// an exception already thrown.
					if (in!=null) in.close();
				} catch (Throwable e) {
					// ignore error result
				}
			}			
		}else{
			throw new IOException(new StringBuffer(M_READ_FILE).append("Error reading file '").append(fileName).append("', does not exists or is not readable.").toString());
		}
	}
	
	// --------------------------- Helper Class -------------------------
	
	/**
	 * Reads process input and error stream (if errors != null) 
	 * until EOF according to enc encoding.
	 */
	private static class ProcessReader extends Thread {
		
		/**
		 * Runs as a separate thread so the caller can bound the wait with join(TIMEOUT) while
		 * reads block.
		 */
		private Process process;
		private Collection col;
		private IOException exception;
		private List list;
		private String encoding;
		
		/**
		 * @param process  <code>Process</code> from which output will be read.
		 * @param col      Result list.
		 * @param enc      Specified encoding of <code>Process</code> results.
		 */
		public ProcessReader ( final Process process,  final Collection col, String enc ) {
			this(process, col, null, enc); 
		}
		
		/**
		 * Gather process results in <code>col</code> list and <code>process</code> erros in <code>list</code>. 
		 * @param process  <code>Process</code> from which output will be read.
		 * @param col      Result list.
		 * @param list	   <code>Process</code> errors list, if <code>null</code> the error stream is not read.
		 * @param enc	   Specified encoding of <code>Process</code> results.
		 */
		public ProcessReader( final Process process, final Collection col, final List list, String enc ) {
			this.col = col;
			this.process = process;		
			this.list = list;
			this.encoding = enc;
		}
		
		public void run() {
			BufferedReader in = null;
			try {
				
				in = new BufferedReader( new InputStreamReader( this.process.getInputStream(), this.encoding ) );				
				readProcessResults(in, this.col);
				
				// stderr is read only after stdout has reached EOF.
				if(this.list != null)
					readProcessResults( new BufferedReader( new InputStreamReader( process.getErrorStream(), this.encoding ) ) , this.list);

			} catch (IOException e) {
				// The stored exception is picked up by the caller through getIOException() after
				// join.
				this.exception = e;
				
			} finally {
				try {
					if (in!=null) in.close();
				} catch (Throwable e) {
					// ignore error result 
				}

			}
		}
		
		/**
		 * Reads the <code>BufferedReader</code>
		 * @param in   Contains process output results
		 * @param col  Gather process output results. 
		 */
		private void readProcessResults(BufferedReader in, Collection col) throws IOException {
			String s;
			while ( (s = in.readLine()) != null ) {
				col.add(s);
			}
		}
		
		public IOException getIOException() {
			return this.exception;
		}
		
	}// ProcessReader
	
}
