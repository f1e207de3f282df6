package com.ibm.jacx;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

/**
 * Activity to be registered in SequenceCollector.
 *
 * @see SequenceCollector
 */
public interface Activity {
	
	/**
	 * Context attribute keys. Each value equals its name, so activities share data under these
	 * keys through the collector's context map.
	 */
	String CTXT_MESSAGE_DATA          = "CTXT_MESSAGE_DATA";
	/**
	 * Used as a key in the same shared context map as CTXT_MESSAGE_DATA.
	 */
	String CTXT_CURRENT_RELEASE       = "CTXT_CURRENT_RELEASE";
	
	/**
	* Returns the JAC Table definition.
	*
	* @return  <code>CollectorTable</code> definition.
	*/
	CollectorV2.CollectorTable getTable();

	/**
	* Returns list of commands to be executed.
	* This can be full or partial command list specific for the given platform.
	*
	* @param  OS Type of platfrom the collector runs.
	* @return Return list of commands to be executed
	*	for the specified OS.
	*/
	String[] getCommands(String OS);

	/**
	* Returns list of the releases this collector is compatible with.
	*
	* @return Return list of the releases this collector is compatible with.
	*/
	String[] getCompatibleReleases();

	/**
	* Allows CollectorContext to be passed to Activity instance.
	* It should be invoked before <code>execute()</code> method.
	*
	* @param  context It is passed as method param to achive clear context
	*                   interface  separation, e.g. Activity has limited access
	*                   to CollectorContext.
	*/
	void init(CollectorContext context);

	/**
	* Actual activity logic will be added here,
	* see {@link #init(CollectorContext) init}.
	*
	* @param  context It is passed as method param to achive clear context
	*                   interface  separation, e.g. Activity has limited access
	*                   to CollectorContext.
	*/
	Message execute(CollectorContext context);
	
	
}
