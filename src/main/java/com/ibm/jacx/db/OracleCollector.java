package com.ibm.jacx.db;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.SequenceCollector;
import com.ibm.jacx.tasks.AddIncidentTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Generic base Oracle collector. The subclass finds the local instances (SIDs) in init and
 * fills activeSID; the collector then runs, for each SID, the activities compatible with its
 * release and returns their tables together with the incidents message.
 * <p>
 * On activities execution in {@link #executeV2() executeV2} the following CTXT_ attributes are
 * used:
 * <ul>
 * <li>CTXT_ORA_SID_ATTS: the row of activeSID of the current SID
 * <li>CTXT_MESSAGE_DATA: the activity's message so far, one message per table across SIDs
 * </ul>
 */
public abstract class OracleCollector extends SequenceCollector {

	private static Logger log = Logger.getLogger(OracleCollector.class);

	private static final String M_EXECUTE_V2 = "executeV2() - ";
	private static final String MSG_EXECUTION_ERROR = "Execution of collector instance has failed: ";
	private static final String SUCCESS = "Instance processed successfully.";
	private static final String ERROR = "Instance processing failed.";
	private static final String RELEASE = "Release";
	private static final String EMPTY = "";
	private static final String BLANK = " ";
	private static final String DOT = ".";
	private static final String B_OPEN = "[";
	private static final String B_CLOSE = "]";

	/**
	 * The SID of a tnsnames.ora entry: "(SID = ORCL)".
	 */
	private static final Pattern TNS_SID = Pattern.compile("\\(\\s*SID\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE);

	public static final String CTXT_ORA_SID_ATTS = "CTXT_ORA_SID_ATTS";

	/**
	 * One row per oratab SID: 0 SID, 1 home, 2 binary folder, 3 owner, 4 global name or null, 5
	 * environment prefix, 6 release or "", 7 running process count or null.
	 */
	protected String[][] activeSID;

	private HashMap compatibleActivities;

	/**
	 * Runs the query script of one SID (its activeSID row).
	 */
	protected abstract void executeQuery(String script, String[] sid) throws IOException;

	/**
	 * Maps each SID to the list of activities, in getActivities() order, that name a prefix of
	 * the SID's release among their compatible releases; SIDs with none are left out. Built once.
	 */
	protected HashMap getCompatibleActivites() {
		if (compatibleActivities != null) {
			return compatibleActivities;
		}
		compatibleActivities = new HashMap();
		for (int i = 0; i < activeSID.length; i++) {
			ArrayList activities = new ArrayList();
			for (Iterator it = getActivities().iterator(); it.hasNext();) {
				Activity a = (Activity) it.next();
				String[] releases = a.getCompatibleReleases();
				for (int j = 0; j < releases.length; j++) {
					if (activeSID[i][6].startsWith(releases[j])) {
						activities.add(a);
						break;
					}
				}
			}
			if (activities.size() > 0) {
				compatibleActivities.put(activeSID[i][0], activities);
			}
		}
		return compatibleActivities;
	}

	/**
	 * The activeSID row of that SID, or null.
	 */
	protected String[] getSidAttributes(String sid) {
		for (int i = 0; i < activeSID.length; i++) {
			if (activeSID[i][0].equals(sid)) {
				return activeSID[i];
			}
		}
		return null;
	}

	/**
	 * Maps the SID of each tnsnames.ora entry to the entry's name, its global name.
	 */
	protected HashMap getTNSGlobalNames(String tnsnamesPath) throws IOException {
		HashMap names = new HashMap();
		StringBuffer name = new StringBuffer();
		StringBuffer entry = new StringBuffer();
		int depth = 0;
		for (Iterator lines = readFile(tnsnamesPath, true); lines.hasNext();) {
			String line = (String) lines.next() + BLANK;
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (depth == 0 && c != '(') {
					// text between entries: the name of the next one, up to its "="
					if (c == '=') {
						entry.setLength(0);
					} else {
						name.append(c);
					}
					continue;
				}
				depth += c == '(' ? 1 : c == ')' ? -1 : 0;
				entry.append(c);
				if (depth == 0) {
					Matcher m = TNS_SID.matcher(entry);
					if (m.find()) {
						names.put(m.group(1), name.toString().trim());
					}
					name.setLength(0);
				}
			}
		}
		return names;
	}

	/**
	 * The version after "Release" in the output of sqlplus -V, or "" when there is none.
	 */
	protected String getOraInstanceRelease(Iterator lines) {
		while (lines.hasNext()) {
			String line = (String) lines.next();
			int idx = line.indexOf(RELEASE);
			if (idx > -1) {
				StringTokenizer st = new StringTokenizer(line.substring(idx + RELEASE.length()));
				if (st.hasMoreTokens()) {
					return st.nextToken();
				}
			}
		}
		return EMPTY;
	}

	private String actor(Object o) {
		String name = o.getClass().getName();
		return B_OPEN + name.substring(name.lastIndexOf(DOT) + 1) + B_CLOSE;
	}

	/**
	 * A message of that table holding only its header row.
	 */
	private Message headerMessage(CollectorV2.CollectorTable table) {
		Message message = new Message(table.getTableName());
		setAttribute(InitMessageTask.CTXT_COLLECTOR_TABLE, table);
		InitMessageTask.getInstance().process(message, this);
		removeAttribute(InitMessageTask.CTXT_COLLECTOR_TABLE);
		return message;
	}

	private void addIncident(String level, String actor, String details) {
		setAttribute(AddIncidentTask.CTXT_INCIDENT_DETAILS, new String[] { level, actor, details });
		AddIncidentTask.getInstance().process((Message) getAttribute(CTXT_INCIDENTS_MESSAGE), this);
		removeAttribute(AddIncidentTask.CTXT_INCIDENT_DETAILS);
	}

	/**
	 * Runs the compatible activities of each SID and returns the incidents message, then one
	 * message per activity in getActivities() order. A failing activity or init becomes an
	 * incident; nothing is thrown to the host.
	 */
	public Message[] executeV2() {
		HashMap messages = new HashMap();
		try {
			init();
			HashMap compatible = getCompatibleActivites();
			for (int s = 0; s < activeSID.length; s++) {
				String sid = activeSID[s][0];
				if (!compatible.containsKey(sid)) {
					continue;
				}
				boolean failed = false;
				setAttribute(CTXT_ORA_SID_ATTS, activeSID[s]);
				for (Iterator it = ((List) compatible.get(sid)).iterator(); it.hasNext();) {
					Activity activity = (Activity) it.next();
					setAttribute(Activity.CTXT_MESSAGE_DATA, messages.get(activity));
					try {
						messages.put(activity, activity.execute(this));
					} catch (Throwable e) {
						failed = true;
						addIncident(INCIDENT_ERROR, sid + BLANK + actor(activity), String.valueOf(e.getMessage()));
						log.debug(M_EXECUTE_V2 + sid + BLANK + actor(activity), e);
					}
				}
				removeAttribute(Activity.CTXT_MESSAGE_DATA);
				removeAttribute(CTXT_ORA_SID_ATTS);
				addIncident(failed ? INCIDENT_ERROR : INCIDENT_NO, sid + BLANK + actor(this), failed ? ERROR : SUCCESS);
			}
		} catch (IOException e) {
			// a failure of init, e.g. no oratab. The subclass's init publishes its incidents
			// message only once the instances are found; its first table is the incident log.
			if (getAttribute(CTXT_INCIDENTS_MESSAGE) == null) {
				setAttribute(CTXT_INCIDENTS_MESSAGE, headerMessage(getTables()[0]));
			}
			addIncident(INCIDENT_ERROR, actor(this), e.getMessage());
			log.info(e);
		} catch (Throwable e) {
			log.error(MSG_EXECUTION_ERROR, e);
			return new Message[] { errorMessage(M_EXECUTE_V2 + e) };
		}

		List activitiesList = getActivities();
		Message[] msg = new Message[activitiesList.size() + 1];
		int ptr = 0;
		msg[ptr++] = (Message) getAttribute(CTXT_INCIDENTS_MESSAGE);
		removeAttribute(CTXT_INCIDENTS_MESSAGE);
		for (Iterator it = activitiesList.iterator(); it.hasNext();) {
			Activity a = (Activity) it.next();
			Message message = (Message) messages.get(a);
			if (message == null) {
				// no SID ran it: the table gets its header
				message = headerMessage(a.getTable());
			}
			Vector data = message.getDataVector();
			if (data.size() == 1) {
				data.addElement(new String[a.getTable().getColumns().size()]);
			}
			msg[ptr++] = message;
		}
		return msg;
	}
}
