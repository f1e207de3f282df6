package com.ibm.jacx.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;

import java.util.Vector;

/**
 *  Replaces the column values with the value to the right of the equal sign.
 *  
 **/

public class ColumnCutterTask extends AbstractTask {
    
    private static final String EQ = "=";
    
    public static final String CTXT_COLUMN_NAMES = "CTXT_COLUMN_NAMES";
    
    
    private static ColumnCutterTask instance;
    
    /**
     *  Creates an instance of ColumnCutterTask
     */
    private ColumnCutterTask() {}

    /**
     *  Returns an instance of this class
     *  @return ColumnCutterTask - an instance of this class
     */
    public static synchronized ColumnCutterTask getInstance() {
        if (instance == null) {
            instance = new ColumnCutterTask();
        }
        return instance;
    }   
    
    /**
     * Row 0 is the header and is skipped. Records are changed in place: each named column keeps
     * only the text after its first '=', so "a=b=c" becomes "b=c". Null values and values without
     * '=' are left as they are.
     */
    public void process(final Message message, final CollectorContext context) {
        final String[] columns = (String[])context.getAttribute(CTXT_COLUMN_NAMES);
        String[] record;
        int clmn;
        final Vector data = message.getDataVector();
        if (data.size() > 1) {
            for (int i = 1; i < data.size(); i++) {
                record = (String[])data.get(i);
                for (int j = 0; j < columns.length; j++) {
                    clmn = getColumnIndex(columns[j], message);
                    int index = -1;
                    if (record[clmn] != null
                        && (index = record[clmn].indexOf(EQ)) > -1) {
                        record[clmn] = 
                            record[clmn].substring(index+1, record[clmn].length());
                    }
                }
            }
        }
        
    }

}
