/*
 * Gathers the data files of temporary tablespaces for one instance and adds each file's Unix
 * permission and ownership columns. execute picks one of two query listings by the release in
 * CTXT_ORA_SID_ATTS and has ReadOraLstFilesTask read it. It then runs UnixFilePermsTask over the
 * FILE_NAME column and finally deletes the other query's listing file. Each context attribute is
 * set just before its task and removed after it.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.activities.InstanceActivity;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;
import com.ibm.jacx.tasks.UnixFilePermsTask;

import java.io.File;
import java.sql.Types;

public class TemporaryFilesV1 extends InstanceActivity {
	private static final String EMPTY = "";

	private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10", "11"};

	private static final String FILE_NAME = "FILE_NAME";
	private static final String UNDERSCORE = "_";
	private static final String V8_0_4 = "8.0.4";
	/**
	 * These suffix values equal the positions of SQL_QUERY_804 and SQL_QUERY in the array returned
	 * by getCommands.
	 */
	private static final int SUFFIX_ORA_804  = 0;
	private static final int SUFFIX_ORA = 1;
	private static final String SUFFIX_LST = ".lst";

	private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_TEMP_FILES_V1");
	static {
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("FILE_ID", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("FILE_NAME", Types.VARCHAR, 128, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("TABLESPACE_NAME", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("BYTES", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("MOD_OWNER", Types.VARCHAR, 4, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("MOD_GROUP", Types.VARCHAR, 4, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("MOD_OTHER", Types.VARCHAR, 4, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("OWNER", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("GROUP", Types.VARCHAR, 64, EMPTY));
	}

	/**
	 * Only dba_data_files is read here, while SQL_QUERY also adds dba_temp_files through UNION,
	 * which removes duplicate rows as well.
	 */
	private static final String SQL_QUERY_804 =
		"SELECT a.TABLESPACE_NAME, file_id, b.file_name, b.bytes\n" +
		"FROM dba_tablespaces a, dba_data_files b\n" +
		"WHERE a.TABLESPACE_NAME = b.TABLESPACE_NAME AND a.CONTENTS = 'TEMPORARY'";

	private static final String SQL_QUERY =
		"SELECT a.TABLESPACE_NAME, b.file_id, b.file_name, b.bytes\n" +
		"FROM dba_tablespaces a, dba_data_files b\n" +
		"WHERE a.TABLESPACE_NAME = b.TABLESPACE_NAME AND a.CONTENTS = 'TEMPORARY'\n" +
		"UNION\n" +
		"SELECT TABLESPACE_NAME, File_id, FILE_NAME, bytes FROM dba_temp_files";

	public String[] getCompatibleReleases() {
		return COMPATIBLE_RELEASES;
	}

	public CollectorV2.CollectorTable getTable() {
		return TABLE;
    }

	public String[] getCommands() {
		return new String[] {SQL_QUERY_804, SQL_QUERY};
	}

	public void init(CollectorContext ctx) {
	}

	public Message execute(CollectorContext ctx) {
		Message message = (Message)ctx.getAttribute("CTXT_MESSAGE_DATA");
		if (message == null) {
			message = new Message(TABLE.getTableName());
			ctx.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
			InitMessageTask.getInstance().process(message, ctx);
			ctx.removeAttribute("CTXT_COLLECTOR_TABLE");
		}

		ctx.setAttribute("CTXT_TABLE_NAME", TABLE.getTableName());

		if (isStopped(ctx)) {
			return message;
		}

		String[] sidAtts = (String[])ctx.getAttribute("CTXT_ORA_SID_ATTS");
		// Element 6 is taken as the release string and element 0, used below, as the SID; an array
		// shorter than seven elements would throw here.
		String relVersion = sidAtts[6];
		String lstFileName = (new StringBuffer()).append(message.getTable()).append(UNDERSCORE).toString();
		// The listing name is the table name, an underscore and the suffix number. For a table
		// named UNX_ORA_TEMP_FILES_V1, release "8.0.4" gives "UNX_ORA_TEMP_FILES_V1_0" and release
		// "10.2" gives "UNX_ORA_TEMP_FILES_V1_1".
		ctx.setAttribute("CTXT_LST_FILE_NAME",
			(new StringBuffer()).append(lstFileName)
				.append(relVersion.startsWith(V8_0_4) ? SUFFIX_ORA_804 : SUFFIX_ORA)
				.toString());
		ReadOraLstFilesTask.getInstance().process(message, ctx);
		ctx.removeAttribute("CTXT_LST_FILE_NAME");

		// get file perms and ownership
		ctx.setAttribute("CTXT_COLUMN_FILE_NAMES", FILE_NAME);
		// The five names are the last five columns of TABLE, to be filled for the file named in
		// each row's FILE_NAME.
		ctx.setAttribute("CTXT_LIST_ATTRIBUTES", new String[] {"MOD_OWNER", "MOD_GROUP", "MOD_OTHER", "OWNER", "GROUP"});
		UnixFilePermsTask.getInstance().process(message, ctx);
		ctx.removeAttribute("CTXT_COLUMN_FILE_NAMES");
		ctx.removeAttribute("CTXT_LIST_ATTRIBUTES");

		// remove the lst file of the query that was not read
		String defaultDirName = (String)ctx.getAttribute("CTXT_DEFAULT_WORKING_DIR");
		String dirName = (String)ctx.getAttribute("CTXT_TEMPORARY_WORKING_DIR");
		if (dirName == null)
			dirName = defaultDirName;
		// The directory falls back to CTXT_DEFAULT_WORKING_DIR and is joined to the table name
		// with no separator added.
		lstFileName = (new StringBuffer()).append(dirName).append(message.getTable()).append("_").toString();
		// The release test is inverted against the read above, so the suffix chosen is the one not
		// read: release "10.2" gives suffix 0 here.
		lstFileName = (new StringBuffer()).append(lstFileName)
			.append(!relVersion.startsWith("8.0.4") ? SUFFIX_ORA_804 : SUFFIX_ORA).toString();
		// The path is directory, table, "_", suffix, "_", SID and ".lst", for example
		// "<dir>UNX_ORA_TEMP_FILES_V1_0_ORCL.lst". A file that does not exist is skipped, and the
		// result of delete is ignored.
		File f = new File((new StringBuffer()).append(lstFileName).append("_").append(sidAtts[0]).append(SUFFIX_LST).toString());
		if (f.exists()) {
			f.delete();
		}

		return message;
	}
}
