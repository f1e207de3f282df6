/*
 * Gives tasks a shared lookup: getColumnIndex finds a column's position by exact name in the
 * message's first record, the header row, or returns -1 when absent.
 */
package com.ibm.jacx.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.Task;

import java.util.Vector;

public abstract class AbstractTask implements Task {
  
  // index of the named column in the message header record, or -1
  protected int getColumnIndex(String name, Message msg) {
    Vector data = msg.getDataVector();
    // An empty data vector makes get(0) throw, so the header record must already be present.
    String[] record = (String[]) data.get(0);
    for (int i=0; i<record.length; i++) {
      if (record[i].equals(name)) {
        return i;
      }
    }
    return -1;
  }
  
  public abstract void process(Message msg, CollectorContext ctx);
}
