package com.ibm.jacx.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Splits the values of one column into tokens and adds a row for each token.
 */
public class ColumnTokenizerTask extends AbstractTask
{

    /**
     * Starting delimiter set when none is configured. With no delimiter characters,
     * StringTokenizer returns the whole value as one token.
     */
    private static final String EMPTY = "";
    
    /**
     * Context attribute. Represents the name of the column whose values
     * are split into tokens.
     */
	public static final String CTXT_COLUMN_NAME = "CTXT_COLUMN_NAME";
	/**
	 * Context attribute. Represents a string containing delimiters used by the StringTokenizer.
	 */
	public static final String CTXT_DELIMITER = "CTXT_DELIMITER";
	
	/**
	 * instance of ColumnTokenizerTask
	 */
	private static ColumnTokenizerTask instance;
	
	/**
	 * private constructor
	 */
	private ColumnTokenizerTask() { }
	
	/**
	 * singleton pattern
	 * 
	 * @return ColumnTokenizerTask
	 */
	public static synchronized ColumnTokenizerTask getInstance()
	{
		if (instance==null) instance = new ColumnTokenizerTask();
		return instance;
	}
	
    private String[] copy(String[] row) {
        String[] dummy = new String[row.length];
        for (int i=0; i<row.length; i++) {
            dummy[i] = row[i];
        }
        return dummy;
    }

	/**
	 * process <code>com.ibm.jac.Message</code>
	 */
	public void process(Message message, CollectorContext context) {
        String column = (String)context.getAttribute(CTXT_COLUMN_NAME);
        
        String delimiter = (String)context.getAttribute(CTXT_DELIMITER);
        // StringTokenizer accepts a null delimiter set but may then fail on its first
        // hasMoreTokens call, so an empty set is used instead.
        if (delimiter == null) delimiter = EMPTY;
        
        // process data
        if (message.getDataVector().size() > 1) {
            
            int col = getColumnIndex(column, message);
            
            // Reached only when there is at least one data row besides the header at index 0. The
            // header stays first and is never split.
            Vector newData = new Vector();
            newData.add( message.getDataVector().get(0) );
            
            ArrayList atempList = new ArrayList();

            for (int i=1; i<message.getDataVector().size(); i++) {
                
                String[] data = (String[])message.getDataVector().get(i);
                
                // one new row per token of the column value
                StringTokenizer tk = new StringTokenizer(data[col], delimiter);
                // A value that is empty or consists only of delimiters yields no token, so its row
                // is dropped. The value must not be null.
                while (tk.hasMoreTokens()) {
                    String token = tk.nextToken();
                    // Each token row gets its own array, so later tokens don't overwrite earlier
                    // rows. For example, "a, b" with delimiter "," gives two rows, holding "a" and
                    // "b".
                    String[] dummy = copy(data);
                    dummy[col] = token.trim();
                    atempList.add(dummy);
                }
            }
            
            // New rows keep the order of their source rows and tokens.
            newData.addAll(atempList);
            message.setDataVector(newData);
        }
	}
}
