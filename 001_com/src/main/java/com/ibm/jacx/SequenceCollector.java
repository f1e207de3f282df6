package com.ibm.jacx;

import com.ibm.jac.LocalizedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Collector consisting of sequence of activities.
 * Concrete collector class should register just activities
 * and implement the <code>getActivities()</code> method. 
 *  
 * The collector also serves as the <code>CollectorContext</code>
 * shared by its activities. In init() the <code>init(CollectorContext)</code>
 * method is called once for each <code>Activity</code> instance.  
 * 
 *
 * @see Activity
 * @see CollectorContext
 */
public abstract class SequenceCollector extends AbstractCollector implements CollectorContext {

	/**
	 * Shadows the static log in AbstractCollector. Inside this class log is this logger, obtained
	 * at class load whether or not initLog4j found a properties file.
	 */
	private static Logger log = Logger.getLogger( SequenceCollector.class );
	
	private static final String M_INIT = "init() - ";
	
	public static final String CTXT_INCIDENTS_MESSAGE = "CTXT_INCIDENTS_MESSAGE";
	public static final String CTXT_PARAMS_MAP = "CTXT_PARAMS_MAP";
	public static final String CTXT_COLLECTOR_MESSAGES_CATALOGUE = "CTXT_COLLECTOR_MESSAGES_CATALOGUE";;
	
	public static final String INCIDENT_ERROR   = "ERROR";
	public static final String INCIDENT_INFO    = "INFO";
	public static final String INCIDENT_WARNING = "WARNING";
	public static final String INCIDENT_NO      = "OK";
	
	/**
	 * One map per collector instance, shared by all its activities. HashMap is not synchronized.
	 */
	private HashMap context;
	
	public SequenceCollector() {
		context = new HashMap();
	}
	
	/**
	 * Has to be implemented and return current list of all activities registered.
	 * 
	 * @return list of activities registered for this collector.
	 */
	protected abstract List getActivities();
	
	/**
	 * Automatically called by the framework.
	 * Calls for each Activity only <code>init(CollectorContext)</code> method.
	 * 
	 * @throws IOException Signals that an I/O exception has occured.
	 * @throws LocalizedException Unable to initialise this sequence collector properly it is abended.
	 * @see Activity#init(CollectorContext)
	 */
	protected void init() throws IOException, LocalizedException {
		// Log4j is configured before any activity is initialised, so activity logging uses the
		// properties file.
		super.initLog4j();
		// getActivities() is called up to four times here, so it should return the same list on
		// each call.
		if ( log.isDebugEnabled() ) log.debug( new StringBuffer( M_INIT )
				.append( (getActivities()==null) ? "no collector activities registerd" : new StringBuffer(String.valueOf( getActivities().size() ) ).append(" activities registered").toString() ).toString() );

		// A null list means no activity is initialised. Activities are initialised in list order,
		// and a runtime exception from one stops the rest.
		if ( getActivities() != null ) {
			Iterator it  = getActivities().iterator();
			while (it.hasNext()) {
				Activity activity = (Activity) it.next();
				// Passing this makes every activity read and write the same attribute map.
				activity.init(this);
			}
		}
	}
	
	// ---------------------- CollectorContext methods ---------------
	
	/**
	 * Returns the object in context map.
	 * 
	 * @param  name The name of the attribute to retrieve.
	 * @return The attribute's value or <code>null</code> if there is no attribute by that name.
	 * @see com.ibm.jacx.CollectorContext#getAttribute(java.lang.String)
	 */
	public Object getAttribute (String name){
		return context.get(name);
	}
	
	/**
	 * Removes an object from context map with the specified name.
	 * 
	 * @param name The name of the attribute to remove.
	 * @see com.ibm.jacx.CollectorContext#removeAttribute(java.lang.String)
	 */
	public void removeAttribute (String name){
		context.remove(name);
	}
	
	/**
	 * Stores the object in context map.
	 * 
	 * @param name The name of the attribute to set.
	 * @param object The attribute object.
	 * @see com.ibm.jacx.CollectorContext#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute (String name, Object object){
		// put replaces any earlier value. Null values are allowed, so getAttribute cannot tell a
		// null value from a missing one.
		context.put(name, object);
	}

}
