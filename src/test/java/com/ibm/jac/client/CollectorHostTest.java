/*
 * Runs the whole DB2QueriesV3 collection through CollectorHost.run and checks the twelve messages
 * it returns. Message 0 is the incident log, and its row 1 reports the instance. Messages 1 and 2
 * carry the instance rows, and messages 3 to 11 each hold a header row plus the rows their query
 * selected. The second test empties the db2level data file so the release lookup fails, then
 * restores the saved bytes in a finally block so that later runs see the file unchanged.
 */
package com.ibm.jac.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ibm.jac.Message;

/**
 * Runs the start against the stand-in DB2 of stubs/db2, installed by ./run-tests.
 */
public class CollectorHostTest {

	private static final File DB2LEVEL_DATA = new File("/opt/IBM/db2/V9.7/data/db2level");

	/**
	 * Each data row is an Object array, and the list view lets a whole row be compared with
	 * assertEquals; row 0 is the header, so data starts at index 1.
	 */
	private static List row(Message message, int i) {
		return Arrays.asList((Object[]) message.getDataVector().get(i));
	}

	@Test
	public void startRunsQueriesOnTheInstalledDb2() throws Exception {
		Message[] messages = CollectorHost.run("any.any.DB2QueriesV3");

		assertEquals(12, messages.length);
		assertEquals(2, messages[0].getDataVector().size());
		// subList(1, 4) leaves out column 0, whose value the test does not pin, and compares the
		// status, the instance tag and the message text.
		assertEquals(Arrays.asList(new String[] {"OK", "db2inst1 [DB2QueriesV3]", "Instance processed successfully."}),
				row(messages[0], 1).subList(1, 4));
		assertEquals(Arrays.asList(new String[] {"db2inst1", "FALSE", "TRUE", "FALSE", "TRUE", "FALSE", "FALSE", "TRUE",
				"FALSE", "FALSE", "FALSE", "FALSE"}), row(messages[1], 1));
		assertEquals(Arrays.asList(new String[] {"db2inst1", "NO", "SERVER", "DB2IADM1", "", ""}), row(messages[2], 1));
		// rows each SYSCAT query selects from the stand-in's data, in the order of the activities
		int[] selected = {1, 2, 2, 1, 1, 1, 1, 2, 1};
		for (int i = 0; i < selected.length; i++) {
			// The table name is the assertion message, so a failing count names the query that
			// differs; the expected size adds one for the header, so 2 selected rows give size 3.
			assertEquals(messages[i + 3].getTable(), selected[i] + 1, messages[i + 3].getDataVector().size());
		}
		assertEquals("DB2_SYSCAT_TAB_AUTH_V3", messages[10].getTable());
		assertEquals(Arrays.asList(new String[] {"db2inst1", "SAMPLE", "DB2INST1", "CLERK", "U", "APP", "EMPLOYEE",
				"N", "N", "N", "N", "N", "G", "N", "N"}), row(messages[10], 1));
	}

	@Test
	public void startReportsAnInstanceWithoutReleaseLevel() throws Exception {
		byte[] data = Files.readAllBytes(DB2LEVEL_DATA.toPath());
		Message[] messages;
		try {
			Files.write(DB2LEVEL_DATA.toPath(), new byte[0]);
			messages = CollectorHost.run("any.any.DB2QueriesV3");
		} finally {
			Files.write(DB2LEVEL_DATA.toPath(), data);
		}

		// An empty db2level output gives two incident rows: the missing release, then the overall
		// failure.
		assertEquals(3, messages[0].getDataVector().size());
		assertEquals(Arrays.asList(new String[] {"ERROR", "db2inst1 [DB2QueriesV3]",
				"There is no correct output from the \". sqllib/db2profile; db2level\" command."}),
				row(messages[0], 1).subList(1, 4));
		assertEquals(Arrays.asList(new String[] {"ERROR", "db2inst1 [DB2QueriesV3]", "Instance processing failed."}),
				row(messages[0], 2).subList(1, 4));
		// Every other table still gets exactly one row after its header, and column 0 of that row
		// is null.
		for (int i = 1; i < messages.length; i++) {
			assertEquals(2, messages[i].getDataVector().size());
			assertNull(row(messages[i], 1).get(0));
		}
	}
}
