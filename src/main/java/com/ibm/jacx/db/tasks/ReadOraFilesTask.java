package com.ibm.jacx.db.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.AbstractTask;

import java.io.File;
import java.text.MessageFormat;

/**
 * Finds the instance's files in its dbs folder by file name patterns.
 */
public class ReadOraFilesTask extends AbstractTask {

	private static final String SID = "SID";
	private static final String DBS = "dbs";

	/**
	 * Name of the column that takes the file paths; the key is spelt as InstanceFilesV2 sets it.
	 */
	public static final String CTXT_ORA_FILE_COLUMN = "CTXT_ORA_FILE_COLUMN)";
	/**
	 * String[][]: groups of file name patterns, {0} being the SID.
	 */
	public static final String CTXT_ORA_FILE_PATTERNS = "CTXT_ORA_FILE_PATTERNS";

	private static ReadOraFilesTask instance;

	private ReadOraFilesTask() {}

	public static synchronized ReadOraFilesTask getInstance() {
		if (instance == null) {
			instance = new ReadOraFilesTask();
		}
		return instance;
	}

	/**
	 * For each pattern group, the first of its files that exists in <home>/dbs becomes a row with
	 * the SID and the file's path.
	 */
	public void process(Message message, CollectorContext context) {
		String[] sidAtts = (String[]) context.getAttribute("CTXT_ORA_SID_ATTS");
		String[][] patterns = (String[][]) context.getAttribute(CTXT_ORA_FILE_PATTERNS);
		int idxFile = getColumnIndex((String) context.getAttribute(CTXT_ORA_FILE_COLUMN), message);
		int idxSid = getColumnIndex(SID, message);
		int size = ((String[]) message.getDataVector().get(0)).length;
		File dbs = new File(sidAtts[1], DBS);
		for (int i = 0; i < patterns.length; i++) {
			for (int j = 0; j < patterns[i].length; j++) {
				File file = new File(dbs, MessageFormat.format(patterns[i][j], new Object[] { sidAtts[0] }));
				if (file.exists()) {
					String[] row = new String[size];
					row[idxFile] = file.getPath();
					if (idxSid > -1) {
						row[idxSid] = sidAtts[0];
					}
					message.getDataVector().add(row);
					break;
				}
			}
		}
	}
}
