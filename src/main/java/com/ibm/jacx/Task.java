package com.ibm.jacx;

import com.ibm.jac.Message;

/**
 * <b>Task produces and executes the specific data collecting command.</b>
 *
 */
public interface Task {

	/* **********************************************************************
	 *
	 *  Constants
	 *
	 * **********************************************************************
	 */

	/**
	 * task context attribute name. Command itself.
	 */
	public static final String CTXT_CMD = "CTXT_CMD";

	/**
	 * task context attribute name. Command response.
	 */
	public static final String CTXT_CMD_RESPONSE = "CTXT_CMD_RESPONSE";

	/**
	 * Context attribute name. Every Task key's value equals its constant name, which keeps it
	 * distinct from the Activity and SequenceCollector keys.
	 */
	public static final String CTXT_CMD_FINAL_CHARS = "CTXT_CMD_FINAL_CHARS";

	/* **********************************************************************
	 *
	 *  Abstract Methods
	 *
	 * **********************************************************************
	 */

	/**
	 * Retrieve the data and store it in the current table.
	 */
	public void process(Message message, CollectorContext ctx);

}
