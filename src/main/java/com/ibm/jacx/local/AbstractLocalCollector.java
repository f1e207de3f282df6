package com.ibm.jacx.local;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;
import com.ibm.jacx.AbstractCollector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class AbstractLocalCollector extends AbstractCollector implements IAbstractLocalCollector {
    private static final String M_FIND = "find()";
    private static final String MSG_OMIT_RECURSION = "omitting recursion for ";

    /**
     * Read once when the class is loaded.
     */
    private static final String DEFAULT_ENCODING = System.getProperty("file.encoding");
    private static final int NORMAL_EXIT_CODE = 0;
    /**
     * exec treats this exit code as a successful run with no match.
     */
    private static final int EXIT_CODE_NO_MATCH = 1;
    
    protected static final String SHELL_ACCESS = "Access";
    protected static final String SHELL_ERR_OUT_STR = "Error output stream";

    private static final String M_READ_FILE = "readFile() - ";
    private static final String M_EXEC = "exec() - ";
    private static final String RUN_MSG = "*** Running: ";
    private static final String FILE_LINE_MSG = "line: ";
    private static final String MSG_EMPTY_CMD = "Empty command";

    protected static final String SHELL_CMD = "/bin/sh";
    /**
     * The third element is left null here and is filled in by runShCommand before each exec.
     */
    private static final String cmd [] = { SHELL_CMD, "-c", null };

    // message ids
    protected static final String HCVHC0002E = "HCVHC0002E";
    protected static final String HCVHC0003E = "HCVHC0003E";
    protected static final String HCVHC0004E = "HCVHC0004E";
    protected static final String HCVHC0006E = "HCVHC0006E";
    protected static final String HCVHC0007E = "HCVHC0007E";

    protected static final String HCVHC0028W = "HCVHC0028W";

    /**
     * Message id to default text ({0}, {1}... are the arguments); subclasses add their own ids.
     */
    protected static final HashMap messages = new HashMap();

    static {
        // populate the messages-table for use in generating the exceptions text
        messages.put(HCVHC0002E, "An error occured reading the file {0}.");
        messages.put(HCVHC0003E, "File {0} doesn't exist.");
        messages.put(HCVHC0028W, "An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}");
        
        messages.put(HCVHC0004E, "The {0} command returned the following error message: {1}.");
        messages.put(HCVHC0006E, "An error occurred running the {0} command.");
        messages.put(HCVHC0007E, "An error occured while reading the output from the {0} command.");
    }

    /**
     * Initialises log4j and returns one message per table of getTables(), in that order, each
     * holding the header row of its column names.
     */
    protected Message[] init() {
        initLog4j();
        CollectorV2.CollectorTable[] tables = getTables();
        Message[] msgs = new Message[tables.length];
        for (int i = 0; i < tables.length; i++) {
            msgs[i] = new Message(tables[i].getTableName());
            Vector columns = tables[i].getColumns();
            String[] header = new String[columns.size()];
            for (int j = 0; j < header.length; j++) {
                header[j] = ((CollectorV2.CollectorTable.Column) columns.get(j)).getName();
            }
            msgs[i].getDataVector().add(header);
        }
        return msgs;
    }

    /**
     * Gives each message that has no data row one empty row sized to its table's columns; with
     * null (init failed) the messages are built here first. Never returns null.
     */
    protected Message[] formEmptyRunContext(Message[] msgs) {
        if (msgs == null) {
            msgs = init();
        }
        CollectorV2.CollectorTable[] tables = getTables();
        for (int i = 0; i < msgs.length; i++) {
            Vector data = msgs[i].getDataVector();
            if (data.size() == 1) {
                data.addElement(new Object[tables[i].getColumns().size()]);
            }
        }
        return msgs;
    }

    protected LocalizedException getLocalizedException(String id, String... args) {
        return new LocalizedException(id, getClass().getName() + "Messages", (String) messages.get(id), args);
    }

    protected void logMethodEntry(String method) {
        if (log.isDebugEnabled()) log.debug("*** Entry to method : " + method);
    }

    protected void logMethodExit(String method) {
        if (log.isDebugEnabled()) log.debug("*** Exit from method : " + method);
    }

    protected void logError(LocalizedException e) {
        log.error(e.getMessage());
    }

    protected void logException(Exception e, String method) {
        log.error(method + " - " + e.getMessage(), e);
    }

    /**	reads the file {@param aFileName} and returns a list of the lines in the file (to allow to do further processing, e.g.
     * parsing the file for some reason)
     * <p>
     * Comments are not included (by default comments are denoted by a # (hash) at the start of the line)
     * Empty lines, by default are not included.
     * <br>
     * 
     * @param aFileName
     * @return
     * @throws LocalizedException
     * */
    protected List readFile(String aFileName) throws LocalizedException {
        // Default comment marker "#", with no continuation character.
        return readFile(aFileName, "#", null);
    }

    /**	reads the file {@param aFileName} and returns a list of the lines in the file (to allow to do further processing, e.g.
     * parsing the file for some reason).
     * <p>
     * Comments are not included (by default comments are denoted by a # (hash) at the start of the line)
     * Empty lines, by default are not included.
     * <br>
     * The specified aComment is used as the start of the comment.
     * 
     * @param aFileName
     * @param aComment - the comment identifier
     * @return
     * @throws LocalizedException
     * */
    protected List readFile(String aFileName, String aComment) throws LocalizedException {
        return readFile(aFileName, aComment, null);
    }

    /**	reads the file {@param aFileName} and returns a list of the lines in the file (to allow to do further processing, e.g.
     * parsing the file for some reason)
     * <p>
     * Comments are not included
     * Empty lines, by default are not included.
     * <br>
     * aComment is used to identify a comment
     * 
     * A continuation character can be specified (by a non null value for aConcater).  
     * Lines are joined, leaving out the aConcater, 
     * and a single entry is returned, when there is aConcater at the very end of the lines
     * 
     * @param aFileName
     * @param aComment -- if not null, then this is the String that identifies the comment
     * @param aConcater - String to identify line continutation
     * @return
     * @throws LocalizedException
     * */
    protected List readFile(String aFileName, String aComment, String aConcater) throws LocalizedException {
    	logMethodEntry(M_READ_FILE);
        BufferedReader br = null;
        String line = null;
        List theLines = new ArrayList();
        try {
            File file = new File(aFileName);
            // A missing file gives HCVHC0003E; an unreadable file or any read error gives
            // HCVHC0002E.
            if (!file.exists())
                throw getLocalizedException(HCVHC0003E, aFileName);
            if (!file.canRead())
                throw getLocalizedException(HCVHC0002E, aFileName);

            log.debug(M_READ_FILE + " - reading file:" + aFileName);

            br = new BufferedReader(new FileReader(aFileName));
            while ((line = br.readLine()) != null) {
                // Lines are trimmed first, so blank lines are skipped and a comment marker may
                // follow leading whitespace.
                line = line.trim();
                if (line.length() >= 1) {
                    // check or comment
                    if (aComment == null || (aComment != null && !line.startsWith((aComment)))) {
                        StringBuffer stringbuffer = new StringBuffer("");
                        // check for line continuation
                        if (aConcater != null) {
                            // get and concatenate till there is no more aConcater (or used by ksh shell '\' to indicate next line is concatenated)
                            while (line.length() != 0 && line.lastIndexOf(aConcater) == (line.length() - 1)) {
                                // add to buffer, but take off the actual concatenation character
                                stringbuffer.append(line.substring(0, line.length() - 1));
                                line = br.readLine();
                                // End of file in the middle of a continuation logs HCVHC0028W with
                                // the partial text and returns the lines gathered so far, without
                                // the partial entry.
                                if (line == null) {
                                	logError(getLocalizedException(HCVHC0028W, aFileName, stringbuffer.toString()));
                                    logMethodExit(M_READ_FILE);
                                    return theLines;
                                }
                            }
                        }
                        // even if was concatenating, it may be a full line, or may be started on the line that was concatenated
                        line = stringbuffer.toString() + line;
                        log.debug(aFileName + FILE_LINE_MSG + line);

                        theLines.add(line.trim());
                    }
                }
            }
        } catch (LocalizedException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw getLocalizedException(HCVHC0002E, aFileName);
        } finally {
            try {
                // br is still null when the file checks fail. The resulting exception is caught
                // below and only logged at debug level.
                br.close();
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Error closing file " + aFileName, e);
                }
            }
        }

        logMethodExit(M_READ_FILE);
        return theLines;
    }

    protected String getRealFilePath(String pathFileP) throws LocalizedException{
        if (log.isDebugEnabled()) {
			log.debug(METHOD_ENTRY_REAL_PATH_FILE);
		}

		if (log.isDebugEnabled()) {
			log.debug("Input file path is ___ " + pathFileP);
		}

		String realPathToFile = null;
        File file = new File(pathFileP);

		// Returns null for a missing path or a directory. A regular file that is not a link comes
		// back as the input path unchanged.
		if (file.exists() && !file.isDirectory()){
			realPathToFile = pathFileP;
		    String cmdLSFile = AbstractLocalCollector.SHELL_LS_L + " " + shellQuote(pathFileP);

		    for (Iterator itLSFile = runShCommand(cmdLSFile); itLSFile.hasNext();){
				String strFileLS = itLSFile.next().toString();
				
				// Keeps only lines that name an absolute path.
				if (!strFileLS.startsWith(AbstractLocalCollector.SHELL_ACCESS) &&
						!strFileLS.startsWith(AbstractLocalCollector.SHELL_ERR_OUT_STR) && strFileLS.indexOf("/") != -1){
					
					StringTokenizer tokenizerFile = new StringTokenizer(strFileLS);
					
					if (tokenizerFile.hasMoreTokens()){
						String permsFile = tokenizerFile.nextToken();
						
						if (log.isDebugEnabled()) {
							log.debug("Permissions for file is ___ " + permsFile);
						}

						// A leading "l" in the permissions field marks a symbolic link; for any
						// other entry the input path is kept.
						if (permsFile.startsWith("l")){
							int keyP = 0;
							String pathLink = null;
							String pathFile = null;
							
							while (tokenizerFile.hasMoreElements()){
								keyP++;
								String token = tokenizerFile.nextToken();
								
								// Token positions after the permissions field in an ls -l line for
								// a link: 1 hard links, 2 owner, 3 group, 4 size, 5-7 timestamp, 8
								// link name, 9 the arrow, 10 target. "lrwxrwxrwx 1 root root 11
								// Jan 5 10:00 /etc/alt/java -> ../bin/java" gives pathLink
								// /etc/alt/java and pathFile ../bin/java.
								if (keyP == 8)
									pathLink = token;
								
								if (keyP == 10)
									pathFile = token;					
							}
							
							if (log.isDebugEnabled()) {
								log.debug("Link Path is ___ " + pathLink);
							}

							if (log.isDebugEnabled()) {
								log.debug("File Path is ___ " + pathFile);
							}
							
							// A relative target is resolved against the link's own directory,
							// keeping every component of pathLink except the last. With the
							// example above, ../bin/java becomes /etc/alt/../bin/java, while
							// ./java and java both become /etc/alt/java.
							if (!pathFile.startsWith("/")){
								StringTokenizer tokenizerLink = new StringTokenizer(pathLink, "/");									
								StringBuffer bufferPath = new StringBuffer();
								
								while (tokenizerLink.hasMoreTokens()){
									String strDir = tokenizerLink.nextToken();
									
									if (tokenizerLink.hasMoreTokens()){
										bufferPath.append("/");
										bufferPath.append(strDir);
									}
								}
								
								// Only a "./" prefix is dropped; any other relative target, a hidden
								// name such as ".java" included, follows a slash.
								if (pathFile.startsWith("..")){
									bufferPath.append("/").append(pathFile);
								}
								else if (pathFile.startsWith("./")){
									bufferPath.append(pathFile.substring(1));
								}
								else{
									bufferPath.append("/").append(pathFile);
								}
								
								pathFile = bufferPath.toString();
							}
							
							// Recursing follows a chain of links to its end. A target that does
							// not exist or is a directory makes the inner call return null.
							realPathToFile = getRealFilePath(pathFile);
						}
					}
				}
		    }
		}
		
        if (log.isDebugEnabled()) {
			log.debug(METHOD_EXIT_REAL_PATH_FILE);
		}
        
		return realPathToFile;
	}
	
	protected String getRealDirPath(String pathDirP) throws LocalizedException{
        if (log.isDebugEnabled()) {
			log.debug(METHOD_ENTRY_REAL_PATH_DIR);
		}

		if (log.isDebugEnabled()) {
			log.debug("Input directory path is ___ " + pathDirP);
		}

		String realPathToDir = null;
		File dir = new File(pathDirP);

		// Returns null for a missing path or a non-directory. ls -ld lists the directory entry
		// itself rather than its contents, and link handling matches getRealFilePath.
		if (dir.exists() && dir.isDirectory()){
			realPathToDir = pathDirP;
		    String cmdLSDir = SHELL_LS_LD + " " + shellQuote(pathDirP);	    
		    
		    for (Iterator itLSDir = runShCommand(cmdLSDir); itLSDir.hasNext();){
				String strDirLS = itLSDir.next().toString();

				if (!strDirLS.startsWith(SHELL_ACCESS) && !strDirLS.startsWith(AbstractLocalCollector.SHELL_ERR_OUT_STR) && strDirLS.indexOf("/") != -1){
					StringTokenizer tokenizerDir = new StringTokenizer(strDirLS);	
					if (tokenizerDir.hasMoreTokens()){
						String permsDir = tokenizerDir.nextToken();
						if (log.isDebugEnabled()) {
							log.debug("Permissions for directory is ___ " + permsDir);
						}
						if (permsDir.startsWith("l")){
							int keyP = 0;
							String pathLink = null;
							String pathDir = null;
							
							while (tokenizerDir.hasMoreElements()){
								keyP++;
								String token = tokenizerDir.nextToken();
								
								if (keyP == 8)
									pathLink = token;
								
								if (keyP == 10)
									pathDir = token;					
							}					
							if (log.isDebugEnabled()) {
								log.debug("Link Path is ___ " + pathLink);
							}

							if (log.isDebugEnabled()) {
								log.debug("Directory Path is ___ " + pathDir);
							}
							if (!pathDir.startsWith("/")){
								StringTokenizer tokenizerLink = new StringTokenizer(pathLink, "/");									
								StringBuffer bufferPath = new StringBuffer();
								while (tokenizerLink.hasMoreTokens()){
									String strPDir = tokenizerLink.nextToken();
									if (tokenizerLink.hasMoreTokens()){
										bufferPath.append("/");
										bufferPath.append(strPDir);
									}
								}					

								if (pathDir.startsWith("..")){
									bufferPath.append("/").append(pathDir);
								}
								else if (pathDir.startsWith("./")){
									bufferPath.append(pathDir.substring(1));
								}
								else{
									bufferPath.append("/").append(pathDir);
								}								
								pathDir = bufferPath.toString();
							}							
							realPathToDir = getRealDirPath(pathDir);
						}
					}
				}

		    }		    
		}		    
        if (log.isDebugEnabled()) {
			log.debug(METHOD_EXIT_REAL_PATH_DIR);
		}
		return realPathToDir;
	}
	
	/**
	 * Lists each distinct existing file once with ls -l and parses every output line into a
	 * FileInfo. Null and missing entries are dropped, and duplicates are removed by equals,
	 * keeping first-seen order.
	 */
	protected ArrayList getListFileInfo(ArrayList listFile) throws LocalizedException, IOException{
        if (log.isDebugEnabled()) {
			log.debug(AbstractLocalCollector.METHOD_ENTRY_GET_LIST_FILE_INFO);
		}

        ArrayList retALF = new ArrayList();
        if (listFile.isEmpty()){
            if (log.isDebugEnabled()) {
    			log.debug(PARAMTER_METHOD_EMPTY);
    			log.debug(METHOD_EXIT_GET_LIST_FILE_INFO);		
    		}
            return retALF;
        }
        
		ArrayList diffListFile = new ArrayList();

		for (int i =0; i < listFile.size(); i++){		
			if (!diffListFile.contains(listFile.get(i))){
				diffListFile.add(listFile.get(i));
			}
		}

		StringBuffer strExistFile = new StringBuffer();
		HashMap map = new HashMap();

		for (int i = 0; i < diffListFile.size(); i++){
			if (diffListFile.get(i) != null){
				String pathFile = diffListFile.get(i).toString();
	        	File file = new File(pathFile);	
				String pathFileT = null;
	        	
	        	if (file.exists()){
	        		pathFileT = file.getCanonicalPath();
	        	}

	            // Only non-canonical inputs are recorded, keyed by canonical path, so token 8 of
	            // an ls line can be mapped back to the path the caller passed. linkPath stays null
	            // otherwise.
	            if (!pathFile.equals(pathFileT)){
	            	map.put(pathFileT, pathFile);
	            }
	            
	        	if (pathFileT != null){
	        		strExistFile.append(shellQuote(pathFileT));				
	        		strExistFile.append(" ");
	        	}				
			}			
		}
        
        String cmdLSFiles = AbstractLocalCollector.SHELL_LS_L + " " + strExistFile.toString();

		// With no existing file the command would be a bare ls -l, which lists the working
		// directory, so an empty result is returned instead.
		if (strExistFile.toString().trim().equals("")){
			return retALF;
		}
		if (log.isDebugEnabled()) {
			log.debug("The first command ___ " + cmdLSFiles);
		}
		if (log.isDebugEnabled()) {
			log.debug("The second command ___ " + cmdLSFiles);
		}
		for (Iterator itFiles = runShCommand(cmdLSFiles); itFiles.hasNext();){
			String strFileLS = itFiles.next().toString();
			if (strFileLS.startsWith(SHELL_ACCESS)|| strFileLS.indexOf("/") == -1 || strFileLS.startsWith(AbstractLocalCollector.SHELL_ERR_OUT_STR)){
				continue;
			}
			StringTokenizer tokenizerFLS = new StringTokenizer(strFileLS);
			FileInfo fileInfo = new FileInfo();			
			// Token index 0 permissions, 1 hard links, 2 owner, 3 group, 4 size, 5-7 the three
			// timestamp tokens (month, day, time or year), 8 path. Tokens past 8 are ignored.
			int keyStrFl = -1;
			while (tokenizerFLS.hasMoreTokens()){
				keyStrFl++;
				String tokenFLS = tokenizerFLS.nextToken();
				if (keyStrFl == 0){
					fileInfo.setPermissions(tokenFLS);
				}
				if (keyStrFl == 1){
					fileInfo.setNumHdLinks(tokenFLS);
				}
				if (keyStrFl == 2){
					fileInfo.setOwner(tokenFLS);
				}
				if (keyStrFl == 3){
					fileInfo.setGroup(tokenFLS);
				}
				if (keyStrFl == 4){
					fileInfo.setSize(tokenFLS);
				}
				if (keyStrFl >= 5 && keyStrFl < 8){
					fileInfo.appendToTimestamp(tokenFLS);
				}
				// ls prints the canonical path here, since that is what the command was given.
				if (keyStrFl == 8){
					String pathLink = null;
					
					if (map.containsKey(tokenFLS)){
						pathLink = map.get(tokenFLS).toString();
					}
					
					fileInfo.setFilePath(tokenFLS);
					fileInfo.setLinkPath(pathLink);
				}
			}	
			if (log.isDebugEnabled()) {
				log.debug("FileInfo object is ___ " + fileInfo.toString());
			}
			retALF.add(fileInfo);
		}
        if (log.isDebugEnabled()) {
			log.debug(METHOD_EXIT_GET_LIST_FILE_INFO);
		}
        return retALF;
    }
	
	/**
	 * Like getListFileInfo but with ls -ld, so each directory describes itself rather than its
	 * contents. Entries must not be null, because each is converted with toString. No link path is
	 * recorded.
	 */
	protected ArrayList getListAllDirInfo(ArrayList listDir) throws LocalizedException, IOException{
        if (log.isDebugEnabled()) {
			log.debug(AbstractLocalCollector.METHOD_ENTRY_GET_LIST_DIR_INFO);
		}

		ArrayList retALD = new ArrayList();
		if (listDir.isEmpty()){
		    if (log.isDebugEnabled()) {
				log.debug(PARAMTER_METHOD_EMPTY);
				log.debug(METHOD_EXIT_GET_LIST_DIR_INFO);		
			}
		    return retALD;
		}

		ArrayList diffListDir = new ArrayList();

		for (int i =0; i < listDir.size(); i++){		
			if (!diffListDir.contains(listDir.get(i))){
				diffListDir.add(listDir.get(i));
			}
		}

		StringBuffer strExistDir = new StringBuffer();
		
		for (int i = 0; i < diffListDir.size(); i++){
			String pathDir = diffListDir.get(i).toString();
			
        	String pathDirT = null;

        	File dir = new File(pathDir);	
        	if (dir.exists()){
        		pathDirT = dir.getCanonicalPath();
        	}

        	if (pathDirT != null){
        		strExistDir.append(shellQuote(pathDirT));				
        		strExistDir.append(" ");
        	}
				
		}
        
        // With no existing directory this is a bare ls -ld, whose only line describes "." and has
        // no slash. The filter below drops that line and the result is empty.
        String cmdLSDirs = SHELL_LS_LD + " " + strExistDir.toString();

		if (log.isDebugEnabled()) {
			log.debug("The first command ___ " + cmdLSDirs);
		}
		if (log.isDebugEnabled()) {
			log.debug("The second command ___ " + cmdLSDirs);
		}
		for (Iterator itDirs = runShCommand(cmdLSDirs); itDirs.hasNext();){
			String strDirLS = itDirs.next().toString();
			if (strDirLS.startsWith(SHELL_ACCESS)|| strDirLS.indexOf("/") == -1 || strDirLS.startsWith(SHELL_ERR_OUT_STR)){
				continue;
			}
			StringTokenizer tokenizerDLS = new StringTokenizer(strDirLS);
			DirInfo dirInfo = new DirInfo();			
			int keyStrDr = -1;
			while (tokenizerDLS.hasMoreTokens()){
				keyStrDr++;
				String tokenDLS = tokenizerDLS.nextToken();
				if (keyStrDr == 0){
					dirInfo.setPermissions(tokenDLS);
				}
				if (keyStrDr == 1){
					dirInfo.setNumHdLinks(tokenDLS);
				}
				if (keyStrDr == 2){
					dirInfo.setOwner(tokenDLS);
				}
				if (keyStrDr == 3){
					dirInfo.setGroup(tokenDLS);
				}
				if (keyStrDr == 4){
					dirInfo.setSize(tokenDLS);
				}
				if (keyStrDr >= 5 && keyStrDr < 8){
					dirInfo.appendToTimestamp(tokenDLS);
				}
				if (keyStrDr == 8){
					dirInfo.setDirPath(tokenDLS);
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("FileInfo object is ___ " + dirInfo.toString());
			}
			retALD.add(dirInfo);
		}
        if (log.isDebugEnabled()) {
			log.debug(METHOD_EXIT_GET_LIST_DIR_INFO);
		}
        return retALD;
    }

    protected Iterator exec(String cmd) throws LocalizedException {

        // An empty string is rejected here. A string of only spaces passes and yields an empty
        // array.
        if (cmd.length()==0) throw new IllegalArgumentException(M_EXEC + MSG_EMPTY_CMD);

        // tokenize string first
        StringTokenizer st = new StringTokenizer(cmd);
        String[] cmdarray = new String[st.countTokens()];
        int count=0;
        while (st.hasMoreTokens())
        {
            cmdarray[count++]=st.nextToken();
        }
         
        return exec(cmdarray);
    }
    
    /**
     * Any stderr line becomes HCVHC0004E, even with exit code 0. Exit code 1 clears the collected
     * errors first, so it never causes this exception.
     */
    protected Iterator exec(String[] cmdarray) throws LocalizedException {
        List errors = new ArrayList();
        Iterator list = exec(cmdarray, errors, null, null);
        if (!errors.isEmpty()) {
            StringBuffer cmd = new StringBuffer();
            for (int i=0; i<cmdarray.length; i++) {
                cmd.append(cmdarray[i]);
                cmd.append(" ");
            }
            StringBuffer error = new StringBuffer();
            for (Iterator it=errors.iterator(); it.hasNext();) {
                error.append(it.next());
                error.append(" ");
            }
            throw getLocalizedException(HCVHC0004E, cmd.toString().trim(), error.toString().trim());
        }

        return list;
    }  
    
    protected Iterator exec(String[] cmdarray, List errors) throws LocalizedException {
        return exec(cmdarray, errors, null, null);
    }
    
    protected Iterator exec(String[] cmdarray, List errors, String[] envp, String encoding) throws LocalizedException {
        Process process = null;
        BufferedReader in = null;
        InputStreamReader isr = null;
        BufferedReader errorsReader = null;
        String s = null;
        ArrayList list = new ArrayList();
        StringBuffer sb = new StringBuffer();
        // A null encoding falls back to the file.encoding system property read at class load.
        String enc = (encoding==null)?DEFAULT_ENCODING:encoding;
        for (int i=0; i<cmdarray.length; i++) {
            sb.append(cmdarray[i]);
            sb.append(" ");
        }
        String cmd = sb.toString().trim();
        if (log.isDebugEnabled()) log.debug(RUN_MSG + cmd);
        try {
            process = Runtime.getRuntime().exec(cmdarray, envp);
        } catch (java.io.IOException e) { 
            throw getLocalizedException(HCVHC0006E, cmd);
        }
        
        try {
            isr = new InputStreamReader(process.getInputStream(), enc);
            errorsReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), enc));
            in = new BufferedReader(isr);
            // Standard error is read on its own thread while standard output is read below, so a
            // command that fills the error pipe cannot block. Each line is logged, and collected
            // when errors is non-null.
            final BufferedReader errReader = errorsReader;
            final List errLines = errors;
            final IOException[] errFailure = new IOException[1];
            Thread errThread = new Thread() {
                public void run() {
                    String e;
                    try {
                        while ((e = errReader.readLine()) != null) {
                            log.error("Error output stream: " + e);
                            if (errLines!=null) errLines.add(e);
                        }
                    } catch (IOException io) {
                        errFailure[0] = io;
                    }
                }
            };
            errThread.start();

            String buffStr = ""; // buff String for merge
            boolean keyMerg = false; // key for merge
            while ((s = in.readLine()) != null) {
            	if(!buffStr.equals(""))   // a continued line is pending
            	{
            		s = buffStr+s;
            		buffStr = "";  // clear buff for merge                          
            	}
                // A line ending in a backslash is cut at its first backslash, held, and prefixed
                // to the next line: "abc\" followed by "def" gives "abcdef".
                if (s.endsWith("\\")) {                	
                 	//Expectation: comd output is ended with \
                	// set the buff variable for merge                	
            		buffStr = s.substring(0,s.indexOf("\\"));                	               
            		continue;
                } 	
            	
                if (log.isDebugEnabled()) {
                    log.debug("read:"+s);
                }
                list.add(s);
            }
            // Standard error is complete once its thread ends.
            errThread.join();
            if (errFailure[0] != null) throw errFailure[0];
            
        } catch (java.io.IOException e) { 
            throw getLocalizedException(HCVHC0007E, cmd);
        } catch (Exception e) { 
            if (log.isInfoEnabled()) log.info(M_EXEC + "Error while waiting for command thread finish.");
            throw getLocalizedException(HCVHC0006E, cmd);
        } finally {
        	try {
				// Exit codes 0 and 1 are both accepted, with 1 taken as a run that found no match.
				// Any other value throws HCVHC0006E.
				int exitCode = process.waitFor();
				if ((exitCode != NORMAL_EXIT_CODE)&&(exitCode != EXIT_CODE_NO_MATCH)) {
					// some error occurred
					if (log.isInfoEnabled()) {
						log.info(M_EXEC + " - " + " command execution was stopped with error " + exitCode);
					}
					process.destroy();
					throw getLocalizedException(HCVHC0006E, cmd);
				}

				if (exitCode == EXIT_CODE_NO_MATCH) {
					// clear errors since this exit code means that there was
					// no
					// match for command arguments
					if (errors != null) errors.clear();
				}

	            if(in !=null)
	            {
	                in.close();
	                in=null;
	            }
	            if(isr !=null)
	            {
	                isr.close();
	                isr=null;
	            }
	            process.getInputStream().close();
	            process.getOutputStream().close();
	            process.getErrorStream().close();
	        	process.destroy();
	        	process = null;
        	} catch(LocalizedException le){
        		throw le;
        	} catch(IOException io){
        		if (log.isInfoEnabled()) log.info(M_EXEC + "Error while closing exec process.");
        	} catch (InterruptedException e) {
                if (log.isInfoEnabled()) log.info(M_EXEC + "Error while waiting for command thread finish.");
                throw getLocalizedException(HCVHC0006E, cmd);
			}
        	        
        }
        
        return list.iterator();
    }  
    
    protected Iterator exec(String[] cmdarray, String enc) throws LocalizedException {
        return exec(cmdarray, null, null, enc);
    }
 
	protected Iterator runShCommand(String command) throws LocalizedException{
		// The command text becomes the third element, so it runs as /bin/sh -c <command> and the
		// shell interprets quoting, pipes and redirection. The array is one static instance that
		// every call rewrites.
		cmd[2] = command;
		return exec(cmd);
    }

	// quotes a single argument so that /bin/sh treats it literally
	private static String shellQuote(String arg) {
		// Wraps the argument in single quotes and turns each embedded quote into '\'' (close,
		// escaped quote, reopen), so a'b becomes 'a'\''b' and /bin/sh passes it through as one
		// literal word.
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	/**
     * search recursive for files starting with prefixFilter in the given absolutePath
     * @param absolutePath
     * @param prefixFilter
     * @return
     */
	protected List find(String absolutePath, String prefixFilter) {
	    // creates a file filter to filter out ONLY files starting with given prefixFilter
	    class PrefixFilter implements FileFilter{
	        private String prefix;
	        PrefixFilter(String prefix) {
	            this.prefix = prefix;
	        }

	        /* (non-Javadoc)
	         * @see java.io.FileFilter#accept(java.io.File)
	         */
	        public boolean accept(File pathname) {
	            // Directories always pass so the search can descend into them. Only files are
	            // tested against the prefix.
	            return pathname.isDirectory() || pathname.getName().startsWith(prefix);
	        }	        
	    }
	    
	    // A null prefix becomes "", which every name starts with, so all files are returned.
	    return find(absolutePath, 
	                new PrefixFilter(prefixFilter == null ? "" : prefixFilter), 
	                new ArrayList());
	}
	

    private List find(String absolutePath, FileFilter fileFilter, List files) {
        List newFiles = files;
        try {
            // A folder that cannot be listed (missing or unreadable) gives null and adds nothing.
            File[] entries = new File(absolutePath).listFiles(fileFilter);
            List list = Arrays.asList(entries == null ? new File[0] : entries);
            for (ListIterator iterator = list.listIterator(); iterator.hasNext(); ) {
                File file = (File) iterator.next();
                if (file.isDirectory()) {
                    // Subdirectories are searched but not added, except a link back to a folder
                    // on the path searched, which would loop. Results accumulate in the one
                    // list passed down.
                    if (!new File(absolutePath).getAbsoluteFile().toPath().startsWith(file.getCanonicalFile().toPath()))
                        newFiles = find(file.getAbsolutePath(), fileFilter, newFiles);
                    continue;
                }
                newFiles.add(file);
            }
            
        } catch (SecurityException | IOException e) {
            // A SecurityException, or a path that cannot be resolved, skips the rest of this
            // directory but keeps what was already found.
            if (log.isDebugEnabled()) log.debug(M_FIND + MSG_OMIT_RECURSION + absolutePath);
            // continue
            log.warn(e);
        }
        return newFiles; 
    }
    
}
