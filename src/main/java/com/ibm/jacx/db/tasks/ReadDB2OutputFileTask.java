/*
 * Turns a fixed-width DB2 text report into rows of the message whose header is the message's first
 * data-vector row. process() scans the file named in the context for each section that starts with
 * the message's table name, then reads that section's alias line, a blank line, a column header
 * line and a hyphen underline. The header is matched to message columns by getTableMapping(), and
 * the underline gives column widths through getColumnSizes(). getResultSet() then cuts each data
 * line by those widths. Both the mapping and the widths are built once, from the first section,
 * and reused for every later section.
 */
package com.ibm.jacx.db.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.AbstractFileTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 *  Reads the tables of a DB2 output file into the message.
 **/

public class ReadDB2OutputFileTask extends AbstractFileTask {
	/**
	 * <code>log</code> is a static variable that is used for logging
	 */
	private static Logger log = Logger.getLogger(ReadDB2OutputFileTask.class);
	
	private static final String M_PROCESS = "process() - ";
	private static final String M_GET_RESULT_SET = "getResultSet() - ";

	/**
	 * Message column names that receive the instance name and the section's alias line, not values
	 * from the table.
	 */
	private static final String INSTANCE = "INSTANCE";
	private static final String DB_ALIAS = "DB_ALIAS";

	private static final String HYPHEN = "-";

	public static final String CTXT_DB2_OUTPUT_FILE_NAME = "CTXT_DB2_OUTPUT_FILE_NAME";
	
	/**
	 * Shared singleton, so any state kept between calls would be shared by all callers.
	 */
	private static ReadDB2OutputFileTask instance;
	
	/**
	 *  Creates an instance of ReadDB2OutputFileTask
	 */
	private ReadDB2OutputFileTask() {}

	/**
	 *  Returns an instance of this class
	 *  @return ReadDB2OutputFileTask - an instance of this class
	 */
	public static synchronized ReadDB2OutputFileTask getInstance() {
		if (instance == null) {
			instance = new ReadDB2OutputFileTask();
		}
		return instance;
	}	
	
	/**
	 * Returns one entry per header token, holding the index of the first message column with
	 * exactly that name, or null when no column matches, so that report column is dropped.
	 */
	private int[][] getTableMapping(String row, Message message) {
		StringTokenizer st = new StringTokenizer(row);
		String[] tableHead = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			tableHead[i++] = st.nextToken();
		}
		String[] msgHead = (String[])message.getDataVector().get(0);
		
		// Entries stay null until a match is found.
		int[][] m = new int[tableHead.length][];
		for (i = 0; i < tableHead.length; i++) {
			loop:  
			for (int j = 0; j < msgHead.length; j++) {
				if (tableHead[i].equals(msgHead[j])) {
					m[i] = new int[] {j};
					break loop;
				}
			}
		}
		return m;
	}
	
	/**
	 * Each hyphen run in the underline is one column, and its length is that column's width.
	 */
	public static int[][] getColumnSizes(String row) {
		StringTokenizer st = new StringTokenizer(row);
		int[][] sizes = new int[st.countTokens()][];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = new int[] {st.nextToken().length()};
		}
		return sizes;
	}
	
	/**
	 * Cuts a data line into one trimmed value per width, skipping one separator character after
	 * each. Widths {3},{5} on "abc defgh" give "abc" then "defgh". A short line ends the loop
	 * early and leaves the later values null.
	 */
	public static String[] getResultSet(final String row, final int[][] sizes) {
		final String[] resultSet = new String[sizes.length];
		int begin = 0;
		int end = 0;
		int i = 0;
		for (i = 0; i < sizes.length; i++) {
			end += sizes[i][0];
			// Clamps the end to the line so substring never overruns it.
			end = row.length() < end ? row.length() : end;
			if (log.isDebugEnabled() && row.length() < end) {
				log.debug(M_GET_RESULT_SET + "row.length() < 'end', setting 'end' = row.length()");
			}
			// end++ steps over the single separator character between columns.
			resultSet[i] = row.substring(begin, end++).trim();
			begin = end;
			if (end > row.length()) {
				break;
			}
		}
		return resultSet;
	}
	
	public void process(final Message message, final CollectorContext context) {
		// The context must hold a File under this key and a map with "inst.name" under
		// CTXT_DB2_INST_ATTS, or the casts and lookups fail.
		final File outputFile = (File)context.getAttribute(CTXT_DB2_OUTPUT_FILE_NAME);
		final HashMap instAtts = (HashMap)context.getAttribute("CTXT_DB2_INST_ATTS"); 
		final String instance = (String)instAtts.get("inst.name");
		BufferedReader reader = null;
		int[][] mapper = null;
		int[][] sizes = null;
		String s = null;
		final String tableName = message.getTable();
		// Row width and the special column indexes come from the message header; -1 means the
		// column is absent.
		final int size = ((String[])message.getDataVector().get(0)).length;
		final int idxInstance = getColumnIndex(INSTANCE, message);
		final int idxAlias = getColumnIndex(DB_ALIAS, message);
		try {
			reader = new BufferedReader(new FileReader(outputFile));
			while ((s = reader.readLine()) != null) {
				if (s.startsWith(tableName)) {
					String alias = reader.readLine();
					// A section is read only when the line after the alias is empty; otherwise
					// scanning continues from there.
					if ((s = reader.readLine()) != null && s.length() == 0) {
						if (mapper == null && (s = reader.readLine()) != null) {
							mapper = getTableMapping(s, message);
						}
						// Skips any lines up to the hyphen underline.
						while ((s = reader.readLine()) != null && !s.startsWith(HYPHEN)) {}
						if (s != null && s.startsWith(HYPHEN) && sizes == null) {
							sizes = getColumnSizes(s);
						}
						// Data rows run until a blank line or end of file.
						while ((s = reader.readLine()) != null && s.length() > 0) {
							String[] resultSet = getResultSet(s, sizes);
							String[] messageSet = new String[size];
							// The mapper has one entry per header token, so values past the
							// header's token count are ignored.
							for (int i = 0; i < mapper.length; i++) {
								if (mapper[i] != null) {
									messageSet[mapper[i][0]] = resultSet[i];
								}
							}
							if (idxInstance > -1) {
								messageSet[idxInstance] = instance;
							}
							if (idxAlias > -1) {
								messageSet[idxAlias] = alias;
							}
							message.getDataVector().add(messageSet);
						}
					}
				}
			}
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug(M_PROCESS + e.getMessage());
			}
			// A read failure is reported only through this context flag; rows added before it stay
			// in the message.
			context.setAttribute("CTXT_INSTANCE_FAILS", new Boolean(true));
		} finally {
			try {
			if (reader != null) {
				reader.close();
			}
			} catch (IOException e) {
				//ignore, nothing we can do
			}
		}
		
	}

}
