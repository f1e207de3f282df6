package com.ibm.jacx.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;

import java.util.Vector;

/**
 * Masks the value of a specified column; i.e.
 * all its non-null values will be replaced by <code>'*' * vlength</code>,
 * where <code>vlength</code> is the length of the value
 * to be masked.
 *
 **/

public class ColumnMaskingTask extends AbstractTask {
    
    private static final String EMPTY = "";
    private static final String ASTERISK = "*";
    
    /**
     * Same key string as ColumnCutterTask.CTXT_COLUMN_NAMES, so both tasks read the same context
     * attribute.
     */
    public static final String CTXT_COLUMN_NAMES = "CTXT_COLUMN_NAMES";
    
    private static ColumnMaskingTask instance;
    
    /**
     *  Creates an instance of ColumnMaskingTask
     */
    private ColumnMaskingTask() {}

    /**
     *  Returns an instance of this class
     *  @return ColumnMaskingTask - an instance of this class
     */
    public static synchronized ColumnMaskingTask getInstance() {
        if (instance == null) {
            instance = new ColumnMaskingTask();
        }
        return instance;
    }   
    
    /**
     * Row 0 is the header and is skipped. Each non-null value in the named columns is replaced in
     * place by the same number of asterisks, so "secret" becomes "******". Null stays null.
     */
    public void process(final Message message, final CollectorContext context) {
        final String[] columns = (String[])context.getAttribute(CTXT_COLUMN_NAMES);
        String[] record;
        int clmn;
        String pwd;
        final Vector data = message.getDataVector();
        if (data.size() > 1) {
            for (int i = 1; i < data.size(); i++) {
                record = (String[])data.get(i);
                for (int j = 0; j < columns.length; j++) {
                    clmn = getColumnIndex(columns[j], message);
                    pwd = EMPTY;
                    if (record[clmn] != null) {
                        for (int k = 0; k < record[clmn].length(); k++) {
                            pwd += ASTERISK;
                        }
                        record[clmn] = pwd;
                    }
                }
            }
        }
        
    }

}
