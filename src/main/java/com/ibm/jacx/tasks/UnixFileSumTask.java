package com.ibm.jacx.tasks;

import any.common.Logger;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.util.UnixUtility;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Sets the checksums of the files listed in a column of the
 * <code>com.ibm.jac.Message</code> into the columns SUM_1 and SUM_2.
 */
public class UnixFileSumTask extends AbstractTask
{
    /**
     * Logger instance.
     */
	private static final transient Logger log = Logger.getInstance();
    /**
     * Constant representing a part of log file messages
     */
    private static final String M_PROCESS = 
    	"process() - ";
    /**
     * Constant for creating the shell command.
     */
    private static final String SHELL = 
    	"sh";
    /**
     * Constant for creating the shell command.
     */
    private static final String FLAG_C = 
    	"-c";
    /**
     * Shell command for creating the file checksums.
     */
    private static final String CMD_SUM = 
    	"sum ";
    /**
     * Column name used for storing the file checksums.
     */
    private static final String COLUMN_SUM_1 = 
    	"SUM_1";
    /**
     * Column name used for storing the file checksums.
     */
    private static final String COLUMN_SUM_2 = 
    	"SUM_2";
    /**
     * The collector's context attribute pointing to a column listing the 
     * local files. The file's checksums will be set into the checksum
     * columns of the message.
     */
    public static final String CTXT_COLUMN_SUM_FILES = 
    	"CTXT_COLUMN_SUM_FILES";
	/** 
	 * UnixFileSumTask singleton
	 */
	private static UnixFileSumTask instance;
	
	/**
	 * private constructor
	 */
	private UnixFileSumTask() { }
	
	/**
	 * singleton pattern
	 * 
	 * @return UnixFileSumTask
	 */
	public static synchronized UnixFileSumTask getInstance()
	{
		// Synchronized so that concurrent first calls still create only one instance.
		if (instance==null) instance = new UnixFileSumTask();
		return instance;
	}
	
	/**
	 * process <code>com.ibm.jac.Message</code>
	 */
	public void process(Message message, CollectorContext context)
	{
        String file = (String)context.getAttribute(CTXT_COLUMN_SUM_FILES);

        // get index of files and of the checksum columns
        int fileIdx = getColumnIndex(file, message);
        // The message must contain both SUM_1 and SUM_2 columns.
        int sumIdx1 = getColumnIndex(COLUMN_SUM_1, message);
        int sumIdx2 = getColumnIndex(COLUMN_SUM_2, message);

		// process each file in list
		for (int f=1; f<message.getDataVector().size(); f++) {
		 
			// Row 0 is the header, so the loop starts at 1.
			String[] row = (String[])message.getDataVector().get(f);

            // check column index and value
            if (row[fileIdx] == null) continue;
            // Null, blank or non-existent file names leave the row unchanged.
            if (row[fileIdx].trim().length()==0) continue;
            // check for existant file
            if (!new File(row[fileIdx]).exists()) continue;

            // Inside single quotes the shell takes every character literally. An embedded quote
            // closes the string, adds an escaped quote and reopens it, so a'b becomes 'a'\''b'.
            try {
                // build command, the file name quoted for the shell
                String cmd = CMD_SUM + "'" + row[fileIdx].replace("'", "'\\''") + "'";
                log.debug(      M_PROCESS
                                + "execute '"
                                + cmd
                                + "'"
                );
                // create checksum
                String result = (String)UnixUtility.getInstance().exec(
                            new String[]{
                                SHELL, FLAG_C, cmd
                            }
                ).next();
                log.debug(M_PROCESS
                            + "returns: "
                            + result
                );
                // extract information and set it into row 
                StringTokenizer tk = new StringTokenizer(result);
                // Only the first output line is split on whitespace. Its first two fields go to
                // SUM_1 and SUM_2, so that line must hold at least two fields.
                row[sumIdx1] = tk.nextToken().trim();
                row[sumIdx2] = tk.nextToken().trim();
                // set data in row for that file
                message.getDataVector().set(f, row);
            } catch (IOException e) {
                // A failing command is logged and the row keeps its earlier values.
                log.error(e.getMessage());
                log.debug(	M_PROCESS
                            + "no checksum returned for '"
                            + row[fileIdx] 
                            + "': "
                            + e.getMessage()
                );
            }	
		}
	}
}
