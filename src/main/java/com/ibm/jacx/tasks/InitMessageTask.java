package com.ibm.jacx.tasks;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.Task;

import java.util.Vector;

/**
 * Task initializes content of the message by specifying table column names
 */
public class InitMessageTask implements Task {
   
  public static final String CTXT_COLLECTOR_TABLE = "CTXT_COLLECTOR_TABLE";
  
  private InitMessageTask() {};
  private static InitMessageTask instance;
  
  public static synchronized InitMessageTask getInstance() {
    if (instance == null) {
       instance = new InitMessageTask(); 
    }
    return instance;
  }
  
  /**
   * Create message body and populate with first record containing
   * column names.
   * 
   * @note Requires that context contains <code>CollectorTable</code>
   * object under <code>CTXT_COLLECTOR_TABLE</code>
   * 
   * @param msg
   * @param ctx
   */
  public void process(Message msg, CollectorContext ctx) {
    // A missing attribute yields null, and the next line then throws NullPointerException.
    CollectorV2.CollectorTable table = 
      (CollectorV2.CollectorTable) ctx.getAttribute(CTXT_COLLECTOR_TABLE);   
    
    Vector columns = table.getColumns();
    String[] fields = new String[columns.size()];

    // load column names from table configuration
    for (int i=0; i<columns.size(); i++) {
      CollectorV2.CollectorTable.Column column =
          (CollectorV2.CollectorTable.Column) columns.get(i);
      // The column order here fixes the indices that getColumnIndex later returns.
      fields[i] = column.getName();
    }
    
    // Any earlier data vector is replaced. Tasks that add records, such as AddIncidentTask, depend
    // on this header being row 0.
    Vector data = new Vector();
    data.add(fields);
    
    msg.setDataVector(data);     
  }
}
