package com.ibm.jacx.db.activities;

import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;

/**
 * Base of the Oracle activities that read what the instance itself answers, so they have
 * nothing to read for an instance that is not running.
 */
public abstract class InstanceActivity implements Activity {

	/**
	 * True when the current SID is not running: CTXT_ORA_SID_ATTS is absent or its running
	 * process count [7] is null. No spool files are written for such a SID.
	 */
	protected boolean isStopped(CollectorContext ctx) {
		String[] sidAtts = (String[]) ctx.getAttribute("CTXT_ORA_SID_ATTS");
		return sidAtts == null || sidAtts[7] == null;
	}
}
