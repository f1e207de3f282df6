package com.ibm.jacx.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;

import java.util.HashSet;
import java.util.Vector;

/**
 *  Check the values of the specified column and remove all duplicate entries.
 *
 **/

public class ColumnDistinctValuesTask extends AbstractTask {
    
    public static final String CTXT_UNIQUE_COLUMN = "CTXT_UNIQUE_COLUMN";
    
    private static ColumnDistinctValuesTask instance;
    
    /**
     *  Creates an instance of ColumnDistinctValuesTask
     */
    private ColumnDistinctValuesTask() {}

    /**
     *  Returns an instance of this class
     *  @return ColumnDistinctValuesTask - an instance of this class
     */
    public static synchronized ColumnDistinctValuesTask getInstance() {
        if (instance == null) {
            instance = new ColumnDistinctValuesTask();
        }
        return instance;
    }   
    
    /**
     * Walks from the last row down to row 1, so removing a row never shifts rows not yet visited.
     * As a result the last occurrence of each value survives: values A, B, A in rows 1 to 3 leave
     * B, A. Null counts as one value.
     */
    public void process(final Message message, final CollectorContext context) {
        final String column = (String)context.getAttribute(CTXT_UNIQUE_COLUMN);
        final Vector data = message.getDataVector();
        if (data.size() > 1) {
            final int index = getColumnIndex(column, message);
            HashSet set = new HashSet();
            String[] record;
            for (int i = data.size()-1; i > 0; i--) {
                record = (String[])data.get(i);
                if (set.contains(record[index])) {
                    data.remove(i);
                } else {
                    set.add(record[index]);
                }
            }
            set.clear();
            set = null;
        }
    }

}
