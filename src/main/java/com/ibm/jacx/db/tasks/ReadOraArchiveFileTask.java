package com.ibm.jacx.db.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.AbstractFileTask;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Puts the spool of "archive log list" for the current SID, as one text, into
 * CTXT_FILE_CONTENT for KeyParserTask.
 */
public class ReadOraArchiveFileTask extends AbstractFileTask {

	private static Logger log = Logger.getLogger(ReadOraArchiveFileTask.class);

	private static final String M_PROCESS = "process() - ";
	private static final String LF = "\n";

	public static final String CTXT_FILE_CONTENT = "CTXT_FILE_CONTENT";

	private static ReadOraArchiveFileTask instance;

	private ReadOraArchiveFileTask() {}

	public static synchronized ReadOraArchiveFileTask getInstance() {
		if (instance == null) {
			instance = new ReadOraArchiveFileTask();
		}
		return instance;
	}

	/**
	 * The spool file is found as ReadOraLstFilesTask finds it and deleted after reading; when
	 * there is none, CTXT_FILE_CONTENT is not set.
	 */
	public void process(Message message, CollectorContext context) {
		File file = ReadOraLstFilesTask.getLstFile(message, context);
		if (!file.exists()) {
			log.debug(M_PROCESS + "'" + file.getAbsolutePath() + "' does not exist");
			return;
		}
		try {
			StringBuffer content = new StringBuffer();
			for (Iterator lines = readFile(file.getAbsolutePath(), false); lines.hasNext();) {
				content.append((String) lines.next()).append(LF);
			}
			context.setAttribute(CTXT_FILE_CONTENT, content.toString());
		} catch (IOException e) {
			log.debug(M_PROCESS + e.getMessage());
		} finally {
			file.delete();
		}
	}
}
