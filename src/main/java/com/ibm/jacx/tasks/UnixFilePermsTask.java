package com.ibm.jacx.tasks;

import any.common.Logger;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.util.UnixUtility;

import java.io.IOException;
import java.util.Arrays;

/**
 * Sets the permissions of the files listed in a column of the
 * <code>com.ibm.jac.Message</code> into the requested attribute columns.
 * 
 * ATTENTION:
 * --------------
 * 
 * The rows of the data vector which is available within the message will be altered!
 * 
 */
public class UnixFilePermsTask extends AbstractTask
{
    /**
     * Logger instance.
     */
	private static final transient Logger log = Logger.getInstance();
	/**
	 * constant representing a part of log statements.
	 */
    private static final String M_PROCESS = 
    	"process() - ";
    /**
     * the column name where the SID is stored in. If this column exists,
     * then only the files of the local SID will be checked. This avoids
     * errors of unaccessible files.
     */
    private static final String SID = 
    	"SID";
    /**
     * The collector's context attribute for a column name containing the 
     * local filenames. The file permissions will be set into the
     * attribute columns of the message.
     */
    public static final String CTXT_COLUMN_FILE_NAMES = 
    	"CTXT_COLUMN_FILE_NAMES";
    /**
     * The collector's context attribute used to specify the detail 
     * of permission checks. See constants in UnixUtility class.
     * ex.: MOD_OWNER, MOD_GROUP, MOD_OTHER, OWNER GROUP
     */
    public static final String CTXT_LIST_ATTRIBUTES = 
    	"CTXT_LIST_ATTRIBUTES";
	/** 
	 * UnixFilePermsTask singleton
	 */
	private static UnixFilePermsTask instance;
	
	/**
	 * private constructor
	 */
	private UnixFilePermsTask() { }
	
	/**
	 * singleton pattern
	 * 
	 * @return UnixFilePermsTask
	 */
	public static synchronized UnixFilePermsTask getInstance()
	{
		// Synchronized so that concurrent first calls still create only one instance.
		if (instance==null) instance = new UnixFilePermsTask();
		return instance;
	}
	
	/**
	 * process <code>com.ibm.jac.Message</code>
	 */
	public void process(Message message, CollectorContext context)
	{
        String file = (String)context.getAttribute(CTXT_COLUMN_FILE_NAMES);
        // Each name must be both a UnixUtility ACL key and a column of the message. result[i] is
        // written into the column named list[i].
        String[] list = (String[])context.getAttribute(CTXT_LIST_ATTRIBUTES);
    
        // column holding the file names
        int idx = getColumnIndex(file, message);
        
        // get local sid
        String[] sids = (String[])context.getAttribute("CTXT_ORA_SID_ATTS");
        // The first entry of CTXT_ORA_SID_ATTS is taken as the local SID, so that attribute must
        // be set with at least one entry.
        String sid = sids[0];
        // The SID filter applies only when this index is above -1.
        int sidIdx = getColumnIndex(SID, message);

		// process each file in list
		for (int f=1; f<message.getDataVector().size(); f++) {
		 
			// Row 0 is the header, so the loop starts at 1.
			String[] row = (String[])message.getDataVector().get(f);

            // check column index and value
            if (row[idx] == null) continue;
            if (row[idx].trim().length()==0) continue;
            // collect for local SID only
            if (sidIdx > -1) {
                // Rows of other SIDs are left untouched. When the SID column exists, its value
                // must not be null.
                if ( !row[sidIdx].equals(sid) ) continue;
            }
            
            try {
                // return permissions of the file
                log.debug(      "com.ibm.jacx.tasks.UnixFilePermsTask - " + M_PROCESS
                                + "Requested permissions for file: " + row[idx] + " --- " + Arrays.asList(list)
                );
                // Symbolic links are followed, so the target's permissions are recorded. A missing
                // file yields nulls, and those nulls are written into the columns.
                String[] result = UnixUtility.getInstance().list(row[idx], list, true);
                log.debug(      "com.ibm.jacx.tasks.UnixFilePermsTask - " + M_PROCESS
                                + "Returned permissions for file: " + row[idx] + " --- " + Arrays.asList(result)
                );
                int col = -1;
                for (int i=0; i<list.length; i++ ) {
                    col = getColumnIndex(list[i], message);
                    // The row array is changed in place. The set below stores that same array
                    // back.
                    row[col] = result[i];
                }
                // set data in row for that file
                message.getDataVector().set(f, row);
            } catch (IOException e) {
                // A file that fails is logged and skipped. Its row keeps its earlier values and
                // the loop goes on with the next row.
                log.error(e.getMessage());
                log.debug(	M_PROCESS
                            + "no file permissions returned for '"
                            + row[idx] 
                            + "': "
                            + e.getMessage()
                );
            }	
		}
	}
}
