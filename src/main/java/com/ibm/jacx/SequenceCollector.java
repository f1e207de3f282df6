/*
 * Holds a shared attribute map that a collector's activities use to pass data to one another.
 * During init, Log4j is configured first, then each activity from getActivities is initialized
 * with this collector as its CollectorContext. getActivities is called up to four times in init,
 * so it should return the same list each time; a null list means no activity is initialized.
 */
package com.ibm.jacx;

import com.ibm.jac.LocalizedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <b>SequenceCollector defines a collector as a sequence of activities
 * which must be accomplished to retrieve data from an object.</b>
 *
 */
public abstract class SequenceCollector extends AbstractCollector implements CollectorContext {

    /* **********************************************************************
     *
     *  Constants
     *
     * **********************************************************************
     */

    private static Logger log = Logger.getLogger(SequenceCollector.class);

    private static final String M_INIT = "init() - ";

	public static final String CTXT_INCIDENTS_MESSAGE = "CTXT_INCIDENTS_MESSAGE";
	public static final String CTXT_PARAMS_MAP = "CTXT_PARAMS_MAP";
	public static final String CTXT_COLLECTOR_MESSAGES_CATALOGUE = "CTXT_COLLECTOR_MESSAGES_CATALOGUE";

    public static final String INCIDENT_ERROR = "ERROR";
    public static final String INCIDENT_INFO = "INFO";
	public static final String INCIDENT_NO = "OK";


	/* **********************************************************************
	 *
	 *  variables
	 *
	 * **********************************************************************
	 */

	/**
	 * context
	 */
	private HashMap context = new HashMap();

	/* **********************************************************************
	 *
	 *  Abstract methods
	 *
	 * **********************************************************************
	 */


    protected abstract List getActivities();

	/**
	 * Collector's initialization method.
	 *
	 * @throws IOException
	 * @throws LocalizedException
	 */
	protected void init() throws IOException, LocalizedException {

		// Log4j is configured before the debug check below, so a Log4j.properties file in the
		// collector's config folder already governs this logger.
		super.initLog4j();
	    if (log.isDebugEnabled()) {
	    	log.debug(M_INIT + (getActivities() == null
	    			? "no collector activities registerd"
	    			: getActivities().size() + " activities registered"));
	    }

		// init activities
	    if(getActivities() != null) {
			// Activities are initialized in list order, so attributes set by an earlier activity
			// are visible to later ones.
			for (Iterator it = getActivities().iterator(); it.hasNext();) {
				Activity activity = (Activity) it.next();
				activity.init(this);
			}
	    }
	}

	/**
	 * Returns attribute.
	 */
	public Object getAttribute(String key) {
		// Gives null both for an unknown key and for a key stored with a null value.
		return context.get(key);
	}

	/**
	 * Removes attribute by name.
	 */
	public void removeAttribute(String key) {
		context.remove(key);
	}

	/**
	 * Set attribute.
	 */
	public void setAttribute(String key, Object obj) {
		// An existing value under the same key is replaced.
		context.put(key, obj);
	}

}
