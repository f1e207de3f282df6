/*
 * Starts SID ORCL through stubs/oracle/instance, runs the OracleQueriesV1 collector, and stops
 * ORCL in a finally block whether or not the run succeeds. The messages are indexed by table name,
 * and the test checks the incident log, the synonym table, the redo file table and the version
 * table. It then confirms which tables hold any row for the stopped SID, STBY.
 */
package unix.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;

import com.ibm.jac.Message;
import com.ibm.jac.client.CollectorHost;

/**
 * Runs the collector against the stand-in Oracle that ./run-tests installs (stubs/oracle):
 * SID ORCL runs while the test does, SID STBY never runs.
 */
public class OracleQueriesV1Test {

	private static void instance(String action) throws Exception {
		// inheritIO sends the script's output to the test log, and waitFor lets the start or stop
		// finish before the collector runs.
		new ProcessBuilder("stubs/oracle/instance", action, "ORCL").inheritIO().start().waitFor();
	}

	@Test
	public void runningSidGetsQueryAndFileRowsAndStoppedSidNoQueryRows() throws Exception {
		Message[] messages;
		instance("start");
		try {
			messages = CollectorHost.run("unix.any.OracleQueriesV1");
		} finally {
			instance("stop");
		}
		HashMap tables = new HashMap();
		for (int i = 0; i < messages.length; i++) {
			tables.put(messages[i].getTable(), messages[i].getDataVector());
		}
		assertEquals(29, messages.length);

		Vector incidents = (Vector) tables.get("UNX_ORA_INCIDENT_LOG_V1");
		// The header plus one row per SID: ORCL in row 1 and STBY in row 2.
		assertEquals(3, incidents.size());
		assertArrayEquals(new Object[] { "OK", "ORCL [OracleQueriesV1]", "Instance processed successfully." },
				tail((Object[]) incidents.get(1)));
		// Column 2 of an incident row is the SID tag; STBY's status is not pinned.
		assertEquals("STBY [OracleQueriesV1]", ((Object[]) incidents.get(2))[2]);

		Vector synonyms = (Vector) tables.get("UNX_ORA_SYNONYM_V1");
		assertEquals(3, synonyms.size());
		assertEquals("ORCL", ((Object[]) synonyms.get(1))[0]);

		Vector redo = (Vector) tables.get("UNX_ORA_REDO_FILES_V1");
		// The redo row gives the SID, the path, the owner, group and other triplets, the owner and
		// group names, and "1".
		assertArrayEquals(new Object[] { "ORCL", "/opt/oracle/oradata/ORCL/redo01.log", "rw-", "r--", "---",
				"oracle", "dba", "1" }, (Object[]) redo.get(1));

		Vector version = (Vector) tables.get("UNX_ORA_VERSION_V1");
		assertEquals("0", ((Object[]) version.get(2))[6]);

		// the stopped SID gets only the rows of the file checks and of its version
		TreeSet stbyTables = new TreeSet();
		for (int i = 0; i < messages.length; i++) {
			Vector rows = messages[i].getDataVector();
			for (int r = 1; r < rows.size(); r++) {
				if ("STBY".equals(((Object[]) rows.get(r))[0])) stbyTables.add(messages[i].getTable());
			}
		}
		// TreeSet sorts the names so the string is stable; STBY appears only in the two file-check
		// tables and the version table.
		assertEquals("[UNX_ORA_BSQ_FILE_V1, UNX_ORA_UTLPWD_FILE_V1, UNX_ORA_VERSION_V1]", stbyTables.toString());
	}

	/**
	 * Copies every column but column 0, so a row can be compared without its first value.
	 */
	private static Object[] tail(Object[] row) {
		Object[] tail = new Object[row.length - 1];
		System.arraycopy(row, 1, tail, 0, tail.length);
		return tail;
	}
}
