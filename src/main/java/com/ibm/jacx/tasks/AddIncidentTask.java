package com.ibm.jacx.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Task that adds an incident to the Message<br>
 * Incident should be placed into Collector's context using key of
 * <code>CTXT_INCIDENT_DETAILS</code>
 */
public class AddIncidentTask extends AbstractTask {
  
  private static Logger log = Logger.getLogger(AddIncidentTask.class);

  private static final String M_PROCESS = "process() - ";
  
  // message table column names
  private static final String TIMESTAMP = "TIMESTAMP";
  private static final String LEVEL = "LEVEL";
  private static final String ACTOR = "ACTOR";
  private static final String DETAILS = "DETAILS";
      
  // context attribute keys
  public static final String CTXT_INCIDENT_LEVEL = "CTXT_INCIDENT_LEVEL";
  public static final String CTXT_INCIDENT_ACTOR = "CTXT_INCIDENT_ACTOR";
  public static final String CTXT_INCIDENT_DETAILS = "CTXT_INCIDENT_DETAILS";
  
  /**
   * Instances are obtained only through getInstance. The synchronized lazy check creates exactly
   * one shared instance.
   */
  private AddIncidentTask() {};  
  private static AddIncidentTask instance;

  public static synchronized AddIncidentTask getInstance() {
    if (instance == null) {
       instance = new AddIncidentTask(); 
    }
    return instance;
  }

  /**
   * Returns current timestamp
   * @return formatted date and time
   */
  private String getTimestamp() {
    // java.sql.Date extends java.util.Date. It is formatted with the default locale's date-time
    // style, so the time of day is included.
    Date date = new Date(System.currentTimeMillis());
    DateFormat format = DateFormat.getDateTimeInstance();
    return format.format(date);
  }
  
  /**
   * Task that adds an incident to the Message
   */
  public void process(Message msg, CollectorContext ctx) {
    // A null message is ignored, but ctx must be non-null.
    if (msg != null) {
    
      // read incident details (level, actor, details) from context
      String[] incident = 
        (String[]) ctx.getAttribute(CTXT_INCIDENT_DETAILS);
        
      Vector data = msg.getDataVector();
      
      // if no data - do not add incident
      if (data.size() > 0 && incident != null && incident.length == 3) {
        // The record is sized to the header. Columns other than the four filled below stay null.
        String[] record = 
              new String[((String[])data.get(0)).length];
        
        // Each of the four columns must exist in the header. Otherwise getColumnIndex returns -1
        // and the assignment throws ArrayIndexOutOfBoundsException.
        record[getColumnIndex(TIMESTAMP, msg)] = getTimestamp();      
        record[getColumnIndex(LEVEL, msg)] = incident[0];
        record[getColumnIndex(ACTOR, msg)] = incident[1];
        record[getColumnIndex(DETAILS, msg)] = incident[2];
        
        // add record to the list
        data.add(record);
        
      } else if (log.isDebugEnabled()){
        // The debug output distinguishes an empty message from missing or malformed incident
        // details.
        if (incident != null && incident.length == 3) {
          // process() - skipping incident
          log.debug(new StringBuffer(M_PROCESS)
                                 .append("skipping incident: 'level' = '")
                                 .append(incident[0])
                                 .append("', 'actor' = '")
                                 .append(incident[1])
                                 .append("', 'details' = '")
                                 .append(incident[2]).append("'").toString());
        } else {
          log.debug(new StringBuffer(M_PROCESS)
                                 .append("skipping incident: no valid incident details").toString());
        }
      }
    }
  }
}
