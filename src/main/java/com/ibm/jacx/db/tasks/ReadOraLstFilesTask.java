package com.ibm.jacx.db.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.AbstractFileTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Reads the SQL*Plus spool file of the current activity and SID into the message.
 */
public class ReadOraLstFilesTask extends AbstractFileTask {

	private static Logger log = Logger.getLogger(ReadOraLstFilesTask.class);

	private static final String M_PROCESS = "process() - ";

	private static final String SID = "SID";
	private static final String HYPHEN = "-";
	private static final String UNDERSCORE = "_";
	private static final String SUFFIX_LST = ".lst";
	private static final String NO_ROWS = "no rows selected";
	private static final String ELAPSED = "Elapsed:";

	public static final String CTXT_LST_FILE_NAME = "CTXT_LST_FILE_NAME";

	private static ReadOraLstFilesTask instance;

	private ReadOraLstFilesTask() {}

	public static synchronized ReadOraLstFilesTask getInstance() {
		if (instance == null) {
			instance = new ReadOraLstFilesTask();
		}
		return instance;
	}

	/**
	 * The spool file OracleQueriesV1.init has SQL*Plus write for this activity and SID:
	 * <working dir><name>_<SID>.lst, the name being CTXT_LST_FILE_NAME or else the message's
	 * table. SQL*Plus adds ".lst" to a spool name that has no extension.
	 */
	static File getLstFile(Message message, CollectorContext context) {
		String dir = (String) context.getAttribute("CTXT_TEMPORARY_WORKING_DIR");
		if (dir == null) {
			dir = (String) context.getAttribute("CTXT_DEFAULT_WORKING_DIR");
		}
		String name = (String) context.getAttribute(CTXT_LST_FILE_NAME);
		if (name == null) {
			name = message.getTable();
		}
		String sid = ((String[]) context.getAttribute("CTXT_ORA_SID_ATTS"))[0];
		return new File(dir + name + UNDERSCORE + sid + SUFFIX_LST);
	}

	/**
	 * The headings stand on the line above the dashed line, whose runs of hyphens give the column
	 * widths; each heading goes to the message column of that name, others are dropped. One row
	 * per result line follows, SID filled from the SID row, up to "no rows selected", "Elapsed:"
	 * or the end of the file. SQL*Plus lays the result out in pages: the blank lines and the
	 * headings and dashed line repeated at the top of each page are passed over. The file is
	 * deleted after reading.
	 */
	public void process(Message message, CollectorContext context) {
		File file = getLstFile(message, context);
		if (!file.exists()) {
			log.debug(M_PROCESS + "'" + file.getAbsolutePath() + "' does not exist");
			return;
		}
		String sid = ((String[]) context.getAttribute("CTXT_ORA_SID_ATTS"))[0];
		try {
			Iterator lines = readFile(file.getAbsolutePath(), false);
			String heading = null;
			String dashes = null;
			String s = null;
			int[][] sizes = null;
			while (sizes == null && lines.hasNext() && !(s = (String) lines.next()).trim().equals(NO_ROWS)) {
				if (heading != null && s.startsWith(HYPHEN)) {
					dashes = s;
					sizes = ReadDB2OutputFileTask.getColumnSizes(s);
				} else {
					heading = s;
				}
			}
			if (sizes == null) {
				return;
			}
			String[] names = ReadDB2OutputFileTask.getResultSet(heading, sizes);
			int[] mapper = new int[names.length];
			for (int i = 0; i < names.length; i++) {
				mapper[i] = names[i] == null ? -1 : getColumnIndex(names[i], message);
			}
			int idxSid = getColumnIndex(SID, message);
			int size = ((String[]) message.getDataVector().get(0)).length;
			ArrayList rest = new ArrayList();
			while (lines.hasNext()) {
				rest.add(lines.next());
			}
			for (int j = 0; j < rest.size(); j++) {
				s = (String) rest.get(j);
				if (s.trim().equals(NO_ROWS) || s.startsWith(ELAPSED)) {
					break;
				}
				if (s.trim().length() == 0) {
					continue;
				}
				if (s.equals(heading) && j + 1 < rest.size() && dashes.equals(rest.get(j + 1))) {
					j++;
					continue;
				}
				String[] resultSet = ReadDB2OutputFileTask.getResultSet(s, sizes);
				String[] row = new String[size];
				for (int i = 0; i < mapper.length; i++) {
					if (mapper[i] > -1) {
						row[mapper[i]] = resultSet[i];
					}
				}
				if (idxSid > -1) {
					row[idxSid] = sid;
				}
				message.getDataVector().add(row);
			}
		} catch (IOException e) {
			log.debug(M_PROCESS + e.getMessage());
		} finally {
			file.delete();
		}
	}
}
