/*
 * Collects values from a command response held in the context and appends them to the message as
 * one new row. Each entry of the context array is a {key, column name} pair. Every non-empty line
 * is checked against the keys in order, and only the first key found counts. The text after that
 * key, trimmed, is appended to the column's value, with a comma between values when several lines
 * match. Lines "Ver: 1" and "Ver: 2" give "1,2".
 */
package com.ibm.jacx.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Parses data for some specified values and tries to put these values into several columns.  
 *
 **/

public class KeyParserTask extends AbstractTask {
	
	private static final String EMPTY = "";
	
	private static final String COMMA = ",";
	private static final String LF = "\n";
	
	public static final String CTXT_KEY_TO_COLUMN_NAME = "CTXT_KEY_TO_COLUMN_NAME";
	
	private static KeyParserTask instance;

	/**
	 *  Creates an instance of KeyParserTask
	 */
	private KeyParserTask() {}

	/**
	 *  Returns an instance of this class
	 *  @return KeyParserTask - an instance of this class
	 */
	public static synchronized KeyParserTask getInstance() {
		if (instance == null) {
			instance = new KeyParserTask();
		}
		return instance;
	}	
	
	public void process(final Message message, final CollectorContext context) {
		// Each element must be a String array with the key at index 0 and the column name at index
		// 1.
		final Object[] pairs = (Object[])context.getAttribute(CTXT_KEY_TO_COLUMN_NAME);
		
		final String[][] keys = new String[pairs.length][];
		String s = null;
		for (int i = 0; i < pairs.length; i++) {
			keys[i] = (String[])pairs[i];			
		}
		s = (String)context.getAttribute("CTXT_CMD_RESPONSE");
		// With no response stored nothing is added; otherwise a row is added even when no key
		// matched, and all its values are then null.
		if (s != null) {
			final HashMap results = new HashMap();
			final StringTokenizer st = new StringTokenizer(s, LF);
			String value;
			while (st.hasMoreTokens()) {
				s = st.nextToken();
				for (int i = 0; i < keys.length; i++) {
					int index = -1;
					// The key may sit anywhere in the line, and the text before it is discarded.
					if ((index = s.indexOf(keys[i][0])) > -1) {
						value = (String)results.get(keys[i][1]);
						value = value == null ? EMPTY : value + COMMA; 
						value += s.substring(index+keys[i][0].length(), s.length()).trim();
						results.put(keys[i][1], value);
						break;
					}
				}
			}

			final String[] record = new String[((String[])message.getDataVector().get(0)).length];
			int index = -1;
			for (final Iterator iter = results.keySet().iterator(); iter.hasNext();) {
				final String name = (String) iter.next();
				// Names that are not message columns are skipped, so their values are lost.
				if ((index = getColumnIndex(name, message)) > -1) {
					record[index] = (String)results.get(name);
				}
			}
			message.getDataVector().add(record);
		}
	}

}
