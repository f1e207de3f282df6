package com.ibm.jacx.db.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.AbstractTask;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the archive destinations of a v$parameter value column into local folder paths for
 * UnixFilePermsTask.
 */
public class FindOraArchivesTask extends AbstractTask {

	/**
	 * Name of the column holding the v$parameter values.
	 */
	public static final String CTXT_VPARAM_VALUE = "CTXT_VPARAM_VALUE";

	/**
	 * A local destination is a path, alone (log_archive_dest) or after "LOCATION="
	 * (log_archive_dest_n), up to the first blank; e.g. "LOCATION=/x MANDATORY" gives /x.
	 */
	private static final Pattern LOCAL_DEST = Pattern.compile("^\\s*(?:LOCATION\\s*=\\s*)?(/\\S*)", Pattern.CASE_INSENSITIVE);

	private static FindOraArchivesTask instance;

	private FindOraArchivesTask() {}

	public static synchronized FindOraArchivesTask getInstance() {
		if (instance == null) {
			instance = new FindOraArchivesTask();
		}
		return instance;
	}

	/**
	 * Each value becomes its folder path; rows whose value names none (SERVICE=..., the log
	 * archive format, empty values) are dropped.
	 */
	public void process(Message message, CollectorContext context) {
		int idx = getColumnIndex((String) context.getAttribute(CTXT_VPARAM_VALUE), message);
		Vector data = message.getDataVector();
		for (int i = data.size() - 1; i > 0; i--) {
			String[] row = (String[]) data.get(i);
			Matcher m = LOCAL_DEST.matcher(row[idx] == null ? "" : row[idx]);
			if (m.find()) {
				row[idx] = m.group(1);
			} else {
				data.remove(i);
			}
		}
	}
}
