/*
 * Collects one row for each of two script files that exists under a directory taken from the
 * context, then fills in checksums and permissions for those rows. execute reuses a message
 * already stored in the context or builds and initialises a new one, and appends a row for each
 * relative path found on disk. It then passes the message to a checksum task and a permissions
 * task in turn. Each task is configured through context attributes set just before its call and
 * removed right after it. No commands are run, so getCommands returns null.
 */
package unix.any.oracle.activities;

import any.common.Logger;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.InitMessageTask;
import com.ibm.jacx.tasks.UnixFilePermsTask;
import com.ibm.jacx.tasks.UnixFileSumTask;

import java.io.File;
import java.sql.Types;

public class BsqFilesV1 implements Activity {

    private static final Logger log = Logger.getInstance();

    private static final String M_EXECUTE = "execute() - ";
    private static final String[] COMPATIBLE_RELEASES = new String[]{"8.0.4", "8.1", "9.2", "10", "11"};
    private static final String EMPTY = "";
    private static final String FILE_NAME = "FILE_NAME";
    /**
     * Paths relative to the directory in sidAtts[1]. Each begins with a slash, so plain
     * concatenation gives a full path: a base of "/opt/db" yields "/opt/db/rdbms/admin/sql.bsq".
     */
    private static final String[] PATH_BSQ_FILES = {"/rdbms/admin/sql.bsq", "/rdbms/admin/catalog.bsq"};

    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_BSQ_FILE_V1");

    static {
        // Column order matters because execute writes the SID into index 0 and the path into index
        // 1, so SID and FILE_NAME must stay first and second.
        TABLE.addColumn(new Column("SID", Types.VARCHAR, 64, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column(FILE_NAME, Types.VARCHAR, 256, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("MOD_OWNER", Types.VARCHAR, 4, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("MOD_GROUP", Types.VARCHAR, 4, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("MOD_OTHER", Types.VARCHAR, 4, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("OWNER", Types.VARCHAR, 64, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("GROUP", Types.VARCHAR, 64, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("SUM_1", Types.INTEGER, 10, EMPTY)); //NON-NLS-1$
        TABLE.addColumn(new Column("SUM_2", Types.INTEGER, 10, EMPTY)); //NON-NLS-1$
    }

    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorTable getTable() {
        return TABLE;
    }

    public String[] getCommands() {
        return null;
    }

    public void init(CollectorContext cc) {
    }

    public Message execute(CollectorContext cc) {
        // A message left in the context by an earlier step is extended rather than replaced. A new
        // one is created and initialised against this table only when none exists.
        Message msg = (Message)cc.getAttribute("CTXT_MESSAGE_DATA");
        if (msg == null) {
            msg = new Message(TABLE.getTableName());
            // The table is exposed to InitMessageTask only for the duration of its call.
            cc.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
            InitMessageTask.getInstance().process(msg, cc);
            cc.removeAttribute("CTXT_COLLECTOR_TABLE");
        }
        // Row width is taken from the first entry of the data vector, so the message must already
        // hold at least one String[] entry here. A freshly created message relies on
        // InitMessageTask for that entry.
        int colCount = ((String[])msg.getDataVector().get(0)).length;
        // Index 0 holds the SID copied into each row and index 1 the base directory. A missing
        // attribute, or an array shorter than two, fails in the loop below.
        String[] sidAtts = (String[])cc.getAttribute("CTXT_ORA_SID_ATTS");
        for (int i = 0; i < PATH_BSQ_FILES.length; i++) {
            File file = new File(sidAtts[1] + PATH_BSQ_FILES[i]);
            if (file.exists()) {
                // Only the SID and path are set here; the remaining slots stay null until the
                // checksum and permission tasks run.
                String[] record = new String[colCount];
                record[0] = sidAtts[0];
                record[1] = file.getAbsolutePath();
                msg.getDataVector().add(record);
            } else {
                // A missing file adds no row, so the message can end up with no rows for this SID.
                log.debug(M_EXECUTE + "'" + file.getAbsolutePath() + "' does not exist");
            }
        }

        // Poluci soucty 1 a soucty 2.
        cc.setAttribute("CTXT_COLUMN_SUM_FILES", FILE_NAME);
        // The checksum task is told through CTXT_COLUMN_SUM_FILES which column holds the paths.
        // The attribute is removed afterwards so later tasks sharing the context do not pick it
        // up.
        UnixFileSumTask.getInstance().process(msg, cc);
        cc.removeAttribute("CTXT_COLUMN_SUM_FILES");

        // Poluci vlastnika a skupinu.
        cc.setAttribute("CTXT_COLUMN_FILE_NAMES", FILE_NAME);
        // Names the five target columns; FILE_NAME is passed separately as the source of the
        // paths.
        cc.setAttribute("CTXT_LIST_ATTRIBUTES", new String[]{"MOD_OWNER", "MOD_GROUP", "MOD_OTHER", "OWNER", "GROUP"});
        UnixFilePermsTask.getInstance().process(msg, cc);
        cc.removeAttribute("CTXT_COLUMN_FILE_NAMES");
        cc.removeAttribute("CTXT_LIST_ATTRIBUTES");

        //return message result
        return msg;
    }
}
