package com.ibm.jacx.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Tokenizes the value from a column; 
 * i.e. replaces each record with 0-n records,
 * one record per token of the specified column.
 *
 **/

public class ColumnTokenizerTask extends AbstractTask {

	private static final String EMPTY = "";

	public static final String CTXT_COLUMN_NAME = "CTXT_COLUMN_NAME";
	
	public static final String CTXT_DELIMITER = "CTXT_DELIMITER";

	private static ColumnTokenizerTask instance;

	/**
	 *  Creates an instance of ColumnTokenizerTask
	 */
	private ColumnTokenizerTask() {}

	/**
	 *  Returns an instance of this class
	 *  @return ColumnTokenizerTask - an instance of this class
	 */
	public static synchronized ColumnTokenizerTask getInstance() {
		if (instance == null) {
			instance = new ColumnTokenizerTask();
		}
		return instance;
	}	
	
	/**
	 * Shallow copy, so each token row can set its own column without changing the source record or
	 * the other token rows.
	 */
	private String[] copy(final String[] row) {
		final String[] copy = new String[row.length];
	    for (int i = 0; i < row.length; i++) {
	        copy[i] = row[i];
	    }
	    return copy;
	}
	
	/**
	 * Builds a new data vector: the header, then one copy of each record per token of the named
	 * column, each token trimmed. For example, "a, b" with delimiter "," gives rows "a" and "b". A
	 * record with no tokens, or a null value, is dropped. A null delimiter becomes empty, so a non-empty value then
	 * stays as one token.
	 */
	public void process(final Message message, final CollectorContext context) {
		final String columnName = (String)context.getAttribute(CTXT_COLUMN_NAME);
		String delim = (String)context.getAttribute(CTXT_DELIMITER);
		delim = delim == null ? EMPTY : delim;
		
		if (message.getDataVector().size() > 1) {
            final int index = getColumnIndex(columnName, message);
		    final Vector data = new Vector();
		    data.add((String[])message.getDataVector().get(0));
		    final ArrayList rows = new ArrayList();
		    String[] newRow = null;
		    StringTokenizer st;
		    for (int i = 1; i < message.getDataVector().size(); i++) {
		        final String[] record = (String[])message.getDataVector().get(i);
		        st = new StringTokenizer(record[index] == null ? EMPTY : record[index], delim);
		        while (st.hasMoreTokens()) {
		            newRow = copy(record);
		            newRow[index] = st.nextToken().trim();
		            rows.add(newRow);
		        }
		    }
		    data.addAll(rows);
		    message.setDataVector(data);
		}
	}

}
