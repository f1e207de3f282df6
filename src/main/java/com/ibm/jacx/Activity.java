package com.ibm.jacx;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

/**
 * <b>Activity defines an activity within an activity sequence.</b>
 *
 */
public interface Activity {

	/* **********************************************************************
	 *
	 *  Constants
	 *
	 * **********************************************************************
	 */

	/**
	 * Activity context attribute name. Message data table.
	 */
	public static final String CTXT_MESSAGE_DATA = "CTXT_MESSAGE_DATA";

	/**
	 * Activity context attribute name. Current expected release nr.
	 */
	public static final String CTXT_CURRENT_RELEASE = "CTXT_CURRENT_RELEASE";

	/* **********************************************************************
	 *
	 *  Abstract Methods
	 *
	 * **********************************************************************
	 */

	/**
	 * Returns the table of the activity
	 */
	public CollectorV2.CollectorTable getTable();

	/**
	 * Returns all commands of this activity
	 */
	public default String[] getCommands() { return getCommands(null); }

	/**
	 * Returns the commands of this activity for the given release.
	 */
	public default String[] getCommands(String release) { return getCommands(); }

	/**
	 * Returns the releases this activity is compatible with.
	 */
	public String[] getCompatibleReleases();
	
	/**
	 * do any initialization or pre-processing 
	 */
	public void init(CollectorContext ctx);

	/**
	 * execute the current activity and return its message
	 */
	public Message execute(CollectorContext ctx);

}
