package com.ibm.jac.client;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import com.ibm.jac.Message;

public class CollectorHostTest {

	@Test
	public void startRunsCollectorWithoutDb2AndReturnsIncidentAndTables() throws Exception {
		Message[] messages = CollectorHost.run("any.any.DB2QueriesV3");

		assertEquals(12, messages.length);
		assertEquals("DB2_SYS_COMMANDS_LOG_V3", messages[0].getTable());
		Vector incidents = messages[0].getDataVector();
		assertEquals(2, incidents.size());
		String[] row = (String[]) incidents.get(1);
		assertEquals("ERROR", row[1]);
		assertEquals("No local DB2 installations found on client machine.", row[3]);
		for (int i = 1; i < messages.length; i++) {
			assertEquals(2, messages[i].getDataVector().size());
		}
	}
}
