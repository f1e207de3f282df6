/*
 * Declares a DB2 file-permission collector for AIX, SunOS and Linux, and builds its output tables
 * once per class load. The static block puts the incidents log table first and then each
 * activity's table, which is `FilePermsV2`'s here. `init()` prepares the incidents message against
 * that first table. It then publishes the message and the message catalogue name as context
 * attributes and initializes `FilterFilePermsTask` before handing over to the parent
 * initialization.
 */
package unix.any;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.db.DB2Collector;
import com.ibm.jacx.tasks.InitMessageTask;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unix.any.db.tasks.FilterFilePermsTask;
import unix.any.db2.activities.FilePermsV2;

public class DB2FilePermsV3 extends DB2Collector {
    
    /** 
     * Collector Release Number
     */  
    private final static int RELEASE = 2010121306;

    /** 
     * Collector Messages Catalogue
     */  
    private final static String COLLECTOR_MESSAGES_CATALOGUE = "unix.any.DB2FilePermsV3Messages";
    
    /** 
     * Collector Short Help Description 
     */  
    private final static String DESCRIPTION = "HH: The collector checks for violated permissions of instance configuration files, node directory files, tablespace files and database configuration files."; 
    
    /**
     * Passed as the last argument of every column definition in the static block.
     */
    private final static String EMPTY = ""; 
    
    /**
     * Compatible Operating Systems
     */
    private final static String[] COMPATIBLE_OS = new String[] { "AIX",
                                                                 "SUNOS",
                                                                 "LINUX" };
    
    /**
     * Collector Activities
     */
    private final static Activity[] ACTIVITIES = { 
                                                   new FilePermsV2() 
                                                 };  

    /**
     * Collector tables: the incidents log followed by
     * the tables of the activities
     */
    private final static CollectorTable TABLES[];
    /**
     * The log table is added first so `TABLES[0]` is always the incidents table, which the
     * `incidents` field and `init()` both depend on; with the single `FilePermsV2` activity,
     * `TABLES` ends up holding two tables.
     */
    static
    {  	
    	// Raw list only used as a growable buffer; its contents are copied into the typed `TABLES`
    	// array at the end of this block.
    	List dataTables = new ArrayList();
    	CollectorTable table = null;
    	
        // Detected config, node dir file 
        // errors ( Incidents )
    	table = new CollectorTable("UNIX_DB2_FILE_PERMS_LOG_V3");
    	table.addColumn(new CollectorTable.Column("TIMESTAMP",  Types.VARCHAR,    64, EMPTY));
    	table.addColumn(new CollectorTable.Column("LEVEL",      Types.VARCHAR,    64, EMPTY));
    	table.addColumn(new CollectorTable.Column("ACTOR",      Types.VARCHAR,   128, EMPTY));
    	table.addColumn(new CollectorTable.Column("DETAILS",    Types.VARCHAR,   512, EMPTY));
    	dataTables.add(table);

        // Records for the more critical 
        // incidents found in the collected data. 
        // The content of the table depends on 
        // the activities    	
        for ( int i = 0 ; i < ACTIVITIES.length ; i++ ) {
            table = ACTIVITIES[i].getTable();
            // An activity that returns no table adds nothing, so `TABLES` can be shorter than one
            // plus the number of activities.
            if ( table != null ) {
                dataTables.add(table);
            }
        }
        
        // Copies element by element with a cast because the list is untyped; the order of
        // `dataTables` is kept.
        TABLES = new CollectorTable[dataTables.size()]; 
        for ( int i = 0 ; i < TABLES.length ; i++ ) {
            TABLES[i] = (CollectorTable)dataTables.get(i);
        }
    }

    /**
     * Incidents message object
     */
    private Message incidents = new Message(TABLES[0].getTableName());
    
    /* (non-Javadoc)
     * @see com.ibm.jac.CollectorV2#getTables()
     */
    public CollectorTable[] getTables() {
        // Returns the shared static array itself, so any change to its elements affects every
        // instance.
        return TABLES;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.jac.Collector#getDescription()
     */
    public String getDescription() {
        return DESCRIPTION;
    }

    /* (non-Javadoc)
     * @see com.ibm.jac.Collector#getReleaseNumber()
     */
    public int getReleaseNumber() {
        return RELEASE;
    }

    /* (non-Javadoc)
	 * @see com.ibm.jac.Collector#getCompatibleOS()
	 */
    public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}
    
    /* (non-Javadoc)
     * @see com.ibm.jac.CollectorV2#getActivities()
     */
    protected List getActivities() {
        // `Arrays.asList` gives a fixed-size list backed by `ACTIVITIES`, so adding or removing
        // entries throws `UnsupportedOperationException`.
        return Arrays.asList(ACTIVITIES);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.jac.CollectorV2#init()
     */
    protected void init() throws IOException, LocalizedException {
        // The table attribute is bound only for the `InitMessageTask` call and removed straight
        // after, so the key is free when an activity later binds it to its own table.
        setAttribute("CTXT_COLLECTOR_TABLE", TABLES[0]);
        InitMessageTask.getInstance().process(incidents, this);
        removeAttribute("CTXT_COLLECTOR_TABLE");
        // Published only after `incidents` has been processed, so later readers of this attribute
        // get the initialized message.
        setAttribute("CTXT_INCIDENTS_MESSAGE", incidents);
        setAttribute("CTXT_COLLECTOR_MESSAGES_CATALOGUE", COLLECTOR_MESSAGES_CATALOGUE);
        FilterFilePermsTask.init();
        // Parent initialization runs last, after all context attributes and the filter task are
        // set up.
        super.init();
    }    

}
