/*
 * Activity that owns a seven-column file-listing table and produces its rows. `execute` reuses a
 * message already stored in the context, or otherwise creates one for this table and initializes
 * it. Either way, it then passes the message to `FilterFilePermsTask` and returns it.
 */
package unix.any.db2.activities;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

import unix.any.db.tasks.FilterFilePermsTask;

public class FilePermsV2 implements Activity {

    /**
     * Empty array, not null, so callers can iterate it without a check.
     */
    private final static String[] COMPATIBLE_RELEASES = new String[] {}; 


    private final static String EMPTY = "";
    private final static CollectorTable TABLE = new CollectorTable("UNIX_DB2_LIST_FILES_V3");
    /**
     * Columns are added in the order given here, which fixes the table's column order.
     */
    static
    {
        TABLE.addColumn(new CollectorTable.Column("INSTANCE",   Types.VARCHAR,   16, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("DB_ALIAS",   Types.VARCHAR,   16, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("TYPE",       Types.VARCHAR,   16, EMPTY));    
    	TABLE.addColumn(new CollectorTable.Column("PERMS",      Types.VARCHAR,   10, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("OWNER",      Types.VARCHAR,   64, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("GROUP",      Types.VARCHAR,   64, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("FILE_NAME",  Types.VARCHAR,  516, EMPTY));
    }        

    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorTable getTable() {
        return TABLE;
    }
    
    public String[] getCommands() {
        // Returns null rather than an empty array, so callers must handle null.
        return null;
    }
    
    public void init(CollectorContext ctx) {
        // NOP
    }
    
    public Message execute(CollectorContext ctx) {
        // A message already stored under this key is reused as is and skips the initialization
        // below.
        Message message = (Message)ctx.getAttribute("CTXT_MESSAGE_DATA");
        if ( message == null ) {
            message = new Message(TABLE.getTableName());
            // The table attribute is set only around the initialization call and removed
            // afterwards, as the collector does for its incidents table.
            ctx.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
            InitMessageTask.getInstance().process(message, ctx);
            ctx.removeAttribute("CTXT_COLLECTOR_TABLE");
        }
        // The filter runs on the message whether it came from the context or was freshly created.
        FilterFilePermsTask.getInstance().process(message, ctx);

        return message;
    }
}
