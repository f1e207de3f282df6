package com.ibm.jacx.util;

import any.common.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Runs unix shell commands and reads file attributes from the output of
 * <code>ls</code>.
 * <p>
 * Use the exec(...) method like this.<br>
 * <code>
 *  Iterator it = exec( new String[]{ SHELL, FLAG_C, command } );
 * </code></p>
 */
public class UnixUtility
{
	
    /**
     * Logger instance.
     */
	private static final transient Logger log = Logger.getInstance();
	/**
	 * Constant representing a part of log statements.
	 */
	private static final String M_LIST = 
		"UnixUtility.list() - ";
	/**
	 * Constant representing a part of log statements.
	 */
	private static final String M_EXEC = 
		"UnixUtility.exec() - ";
	/**
	 * Constant used for defining timeout when executing unix command.
	 */
	private static final int TIMEOUT = 
		30000;

    /**
     * Start value for fields built up by concatenation.
     */
    private static final String EMPTY =
         "";

    /**
     * Path separator. It is also appended after each date token.
     */
    private static final String SLASH =
        "/";
    /**
     * The ls mode string of a symbolic link starts with this letter.
     */
    private static final String LINK =
        "l";
    /**
     * ls prints a symbolic link as "name -> target".
     */
    private static final String SYM =
        "->";
    /**
     * Relative prefixes, stripped one at a time while resolving a link target.
     */
    private static final String CD =
        "./";
    private static final String PD =
        "../";

    /**
	 * The unix shell used to run unix commands.    
	 */
	private static final String SHELL = 
		"sh";
	/**
	 * The flag leading a command given to the shell SHELL.
	 */
	private static final String FLAG_C = 
		"-c";
	/**
	 * Used when listing a file.
	 */
	private static final String CMD_LIST_ALL = 
			"ls -al ";
	/**
	 * Used when listing a directory entry itself.
	 */
	private static final String CMD_LIST_DIR_ALL = 
            "ls -ald ";
	/**
	 * Flag indicating the ACL attribute MOD_OWNER.
	 */
	public static final String MOD_OWNER = 
		"MOD_OWNER";
	/**
	 * Flag indicating the ACL attribute MOD_GROUP.
	 */
	public static final String MOD_GROUP = 
		"MOD_GROUP";
	/**
	 * Flag indicating the ACL attribute MOD_OTHER.
	 */
	public static final String MOD_OTHER = 
		"MOD_OTHER";
	/**
	 * Flag indicating the ACL attribute NAMES. 
	 */
	public static final String NAMES = 
		"NAMES";
	/**
	 * Flag indicating the ACL attribute OWNER.
	 */
	public static final String OWNER = 
		"OWNER";
	/**
	 * Flag indicating the ACL attribute GROUP.
	 */
	public static final String GROUP = 
		"GROUP";
	/**
	 * Flag indicating the ACL attribute BYTES.
	 */
	public static final String BYTES = 
		"BYTES";
	/**
	 * Flag indicating the ACL attribute DATE.
	 */
	public static final String DATE = 
		"DATE";
    /**
     * Flag indicating the ACL attribute FILE_NAME.
     */
    public static final String FILE_NAME =
        "FILE_NAME";
	/**
	 * allowes mappings from access types to field of tokenized outputs.
	 */
	private static final HashMap ACL = new HashMap();
	
	/**
	 * instance of UnixUtility
	 */
	private static UnixUtility instance;

	/**
	 * default constructor
	 */	
	private UnixUtility() { 
	}
	
	/**
	 * singleton pattern
	 * 
	 * @return UnixUtility
	 */
	static synchronized public UnixUtility getInstance()
	{
		// Synchronized so that concurrent first calls still create only one instance.
		if (instance==null) instance = new UnixUtility();
		return instance;
	}
	
	static {
	    /* fill keys with values; indexes represent the array values */
		ACL.put(MOD_OWNER, new Integer(0));
		// The numbers are slots of the access array in list(), which fills them in exactly this
		// order. Changing one requires changing the parsing there too.
		ACL.put(MOD_GROUP, new Integer(1));
		ACL.put(MOD_OTHER, new Integer(2));
		ACL.put(NAMES, new Integer(3));
		ACL.put(OWNER, new Integer(4));
		ACL.put(GROUP, new Integer(5));
		ACL.put(BYTES, new Integer(6));
		ACL.put(DATE, new Integer(7));
		ACL.put(FILE_NAME, new Integer(8));
	}
	
	/**
	 * Yields an iterator containing all lines returned from
     * the exec of the unix command.
	 * 
	 * @param list, containing three string entries, the first representing
	 * 				the executable shell, the second a shell flag,
	 * 				while the third represents the command to be executed
	 * @return <code>Iterator</code>
	 * @throws IOException 
	 */
	public Iterator exec(String[] list) throws IOException
	{
        // Stays null if exec fails, so the finally block only destroys a started process.
        Process proc = null;
		ArrayList result = new ArrayList();
		try {
		
			// Ausführen eines Befehls
			proc = Runtime.getRuntime().exec(list);
            // Reading on a separate thread lets the wait be bounded by TIMEOUT. Only standard
            // output is read.
            UnixUtility.ProcessReader reader = 
                this.new ProcessReader(proc, result);

			/* start collecting the output */
			reader.start();
			/* wait up to TIMEOUT milliseconds for the thread */
			reader.join( TIMEOUT );
			/* throw any io exception */
			if ( reader.getIOException() != null ) {
			    // An IOException raised while reading in the reader thread is rethrown to the
			    // caller here.
			    throw reader.getIOException();
			}

		} catch (InterruptedException ie) {
			/* interrupted while waiting for the reader */
			log.debug(	M_EXEC
						+ "InterruptedException caught: "
						+ ie.getMessage()
			);
		// throw away any resources ...
		} finally {
			// The process is destroyed in every case, including after normal completion. The lines
			// read by then are returned, and that list may be empty.
			if (proc != null) proc.destroy();
		}
		
		return result.iterator();
	}

    /**
     * Inner class for reading asynchronously the output of a process
     * into a list.
     */
    public class ProcessReader extends Thread {
        private Process process;
        private IOException exception;
        private java.util.List list;

        /**
         * The constructor implying the parameters for reading.
         * @param process
         * @param pList
         */
        public ProcessReader(Process process, java.util.List pList){
            super();
            this.process = process;
            this.list = pList;
        }
        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run() {
            BufferedReader buffer = null;
            String line;
            try {
                // create the reader
                buffer =
                    new BufferedReader(
                        new InputStreamReader(
                            this.process.getInputStream()
                        )
                );
                // read the output line by line
                while ((line = buffer.readLine()) != null) {
                    // This is the caller's list, which the caller reads after join.
                    this.list.add(line);
                }
            } catch (IOException e) {
                // kept for the caller
                this.exception = e;
            } finally {
                // throw all resources
                if (buffer != null) try { buffer.close(); } catch (IOException e) { /* cannot handle IOException ... */}
            }
        }
        /**
         * Gets the io exception thrown while reading.
         * @return
         */
        public IOException getIOException(){ 
            return exception; 
        }
    }

	
	/**
	 * Lists the given file or directory entry and returns the requested
	 * attributes parsed from the <code>ls</code> output.
	 * If followSymbolicLinks is set, a symbolic link is resolved and the
	 * attributes of its target are returned; for a dangling symbolic link
	 * the attributes of the link itself are returned.
	 * A non-existant file yields an array of nulls.
	 * 
	 * @param localPath
	 * @param attributes
	 * @param followSymbolicLinks
	 * @throws IOException
	 * @return String[]
	 */
	public String[] list(String localPath, String[] attributes, boolean followSymbolicLinks) throws IOException
	{
        // build the ACL access vector
        String[] access = new String[ACL.keySet().size()];
		// File.exists and isDirectory follow symbolic links.
		File dir = new File(localPath);
		String[] result = new String[attributes.length];
		
		if (!dir.exists()) return result;// returns an array of nulls on non-existant file
			
		// With -d, ls lists a directory entry itself. The first line then describes that entry
		// rather than a "total" line and the directory's contents.
		String cmd = dir.isDirectory() ? CMD_LIST_DIR_ALL : CMD_LIST_ALL;
		
		// create the unix ls command: shell & flag_c & command
        String path = escapeUnixPath(localPath);
        Iterator it = exec(
				new String[]{ 
                     		SHELL, FLAG_C, cmd + path
				}
		);
		// ls writes errors to standard error, which is not read. No output line therefore means
		// the entry could not be listed.
		if (!it.hasNext()) {
			log.debug(      M_LIST
							+ "File not found: "
							+ path
							+ "'"
			);
			throw new FileNotFoundException(localPath);
		}
		// Only the first output line is parsed.
		String line = (String)it.next();
		/* now test if we are testing a symbolic link */
		if ( followSymbolicLinks && line.startsWith(LINK) ){
            // The text after the arrow is the link target.
            int idx = line.indexOf(SYM);
            String link = line.substring(idx+SYM.length(), line.length()).trim();
            // directory containing the link; leading ../ is handled while resolving
            String tmp = localPath.substring(0, localPath.lastIndexOf( SLASH )+1);
            // Relative targets are taken from the directory holding localPath. For example,
            // localPath "/a/b/x" with target "../c" resolves to "/a/c".
            link = resolveSymbolicLinks(tmp, link);
         	File f = new File(link);
			/* test for a dangling link ..., and try to get attributes of the link */
			if ( f.exists() ) {
                // The target is listed by its absolute path with the same command. If this second
                // ls prints nothing, the link's own line is kept.
                link = escapeUnixPath(f.getAbsolutePath());
			    Iterator i = exec(
						new String[]{ 
                                SHELL, FLAG_C, cmd + link 
						}
					);
			    if (i.hasNext()) {
			        line = (String)i.next();
			    } else {
			        log.debug(      M_LIST
			                        + "' "
			                        + cmd
									+ link
			                        + "' returns no results"
			        );
			    }
			} else {
			    log.debug(      M_LIST
							    + "dangling symbolic link to '"
							    + line.substring(idx, line.length()).trim()
							    + "'"
		        );				   
			}
		}
		// The mode "-rwxr-x---" gives "rwx", "r-x" and "---" in slots 0 to 2. The line must have
		// at least ten characters.
		int idx = 0;
		for (int s=1; s<10; s+=3) {	
			access[idx++] = line.substring(s, s+3);
		} 
		// The fields after the mode fill slot 3 (NAMES, the link count), then owner in 4, group in
		// 5 and size in 6.
		StringTokenizer stk = new StringTokenizer(
				line.substring(10, line.length())
		); 
		while (stk.hasMoreTokens()) {
			// now NAMES ...
			access[idx++] = stk.nextToken();
			/* DATE absolute time specified */
			if ( idx == 7 ) {
                // The next three tokens d1, d2 and d3 become "d1/d2/d3/".
                access[idx] = EMPTY;
				for (int i=0; i<3; i++) {
					access[idx] += stk.nextToken() + SLASH;
				}
				/* step one, because we did read ahead */
				idx = 8; 
			}
			// Everything left goes into FILE_NAME, and the outer loop then ends because no tokens
			// remain. For a link that was not followed, this includes the arrow and the target.
			if ( idx == 8 ) {
				access[idx] = EMPTY;
				/* FILE_NAME may contain spaces ... */
				while (stk.hasMoreTokens()) {
					access[idx] += stk.nextToken();
				}
			}
		}
		// get attributes ...
		for (int i=0; i<attributes.length; i++) {
			// Each requested attribute must be an ACL key. result[i] belongs to attributes[i].
			result[i] = access[((Integer)ACL.get(attributes[i])).intValue()];
		}
		
		return result;		
	}

    /**
     * Recursively resolving a symbolic link.
     * @param actual
     * @param nested
     * @return String
     */
    private String resolveSymbolicLinks(String actual, String nested) {

        // absolute link, on a filesystem level
        if ( nested.startsWith(SLASH) ) return nested;
        
        // The search starts before the trailing slash of actual. For example, "/a/b/" with "../c"
        // becomes "/a/" with "c", which resolves to "/a/c". Going up from "/" gives an empty
        // prefix, which the last branch turns into the root.
        if ( nested.startsWith(PD) ) {
            // recurse
            int idx = actual.lastIndexOf( SLASH, actual.length()-2 );
            return resolveSymbolicLinks(
                    actual.substring(0, idx+1), 
                    nested.substring(PD.length(), nested.length())
            );
            
        } else if ( nested.startsWith(CD) ) {
            // recurse
            return 
            resolveSymbolicLinks(
                    actual, 
                    nested.substring(CD.length(), nested.length())
            );
        } else {
            // in terminated mode
            return (actual.length()==0?SLASH:actual) + nested;
        }
    }
    // $ \ * ? ' " { } ( ) [ ] SPACE ! @ ; & | ^ < > ` ,
    private static final String escapeCharacters = "$\\*?'\"{}()[] !@;&|^<>`,";
    /**
     * Escapes unix path names by enclosing them in single quotes, if no
     * single quote is found; otherwise every shell special character within
     * the given string will be prefixed by a backslash.
     * @param path
     * @return String
     */
    private String escapeUnixPath(String path) {
        
        // Inside single quotes the shell takes every character literally, so wrapping is enough
        // when the path has no quote of its own.
        if ( path.indexOf('\'')==-1 ) {
            return new StringBuffer().append('\'').append(path).append('\'').toString();
        }
        
        char c;
        StringBuffer out = new StringBuffer();
        
        for (int i=0; i<path.length(); i++) {
            c = path.charAt(i);
            // Each listed character gets a backslash in front. For example, it's becomes it\'s and
            // a space becomes "\ ".
            if ( escapeCharacters.indexOf(c)!=-1 ) {
                out.append('\\');
                out.append(c);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
