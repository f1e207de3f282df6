/*
 * Feeds ReadDB2OutputFileTask an output file made of blocks. Each block is a table name, a
 * database alias, a blank line, headings, a dash line and rows. read stores the instance name and
 * the file in the context, then hands the task a message whose header names five columns. The task
 * appends rows only from blocks of the message's table, DB2_T_V3, and flags the instance failed
 * when the file is missing.
 */
package com.ibm.jacx.db.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

import any.any.DB2QueriesV3;

import com.ibm.jac.Message;
import com.ibm.jacx.db.DB2Collector;

public class ReadDB2OutputFileTaskTest {

	private final DB2QueriesV3 context = new DB2QueriesV3();

	/**
	 * Columns are matched by heading. INSTANCE takes the instance name from the context and
	 * DB_ALIAS takes the block's alias. TBSPACE, absent from the output, stays null.
	 */
	private Message read(File output) {
		HashMap instAtts = new HashMap();
		instAtts.put(DB2Collector.INST_ATT_NAME, "db2inst1");
		context.setAttribute(DB2Collector.CTXT_DB2_INST_ATTS, instAtts);
		context.setAttribute(ReadDB2OutputFileTask.CTXT_DB2_OUTPUT_FILE_NAME, output);
		Message message = new Message("DB2_T_V3");
		message.getDataVector().add(new String[] {"INSTANCE", "DB_ALIAS", "GRANTEE", "USEAUTH", "TBSPACE"});
		ReadDB2OutputFileTask.getInstance().process(message, context);
		return message;
	}

	@Test
	public void readsTheBlocksOfItsTableWithAliasAndWidthsFromTheDashes() throws Exception {
		File output = File.createTempFile("scm", ".out");
		output.deleteOnExit();
		// Column widths follow the dashes, so "USER ONE" stays one value despite its space. The
		// DB2_OTHER_V3 block is skipped, and the "record(s) selected" lines give no rows.
		Files.write(output.toPath(), ("DB2_OTHER_V3\nSAMPLE\n\nGRANTEE USEAUTH\n------- -------\nOTHER   Y\n\n"
				+ "DB2_T_V3\nSAMPLE\n\nINSTANCE GRANTEE  USEAUTH\n-------- -------- -------\n"
				+ "x        PUBLIC   Y      \nx        USER ONE G\n\n  2 record(s) selected.\n\n"
				+ "DB2_T_V3\nSAMPLE2\n\nINSTANCE GRANTEE  USEAUTH\n-------- -------- -------\n"
				+ "x        CLERK    N      \n\n  1 record(s) selected.\n\n").getBytes("US-ASCII"));

		Message message = read(output);

		// The header plus two rows from SAMPLE and one from SAMPLE2; trailing blanks are trimmed,
		// so "Y      " becomes "Y".
		assertEquals(4, message.getDataVector().size());
		assertEquals(Arrays.asList(new String[] {"db2inst1", "SAMPLE", "PUBLIC", "Y", null}),
				Arrays.asList((Object[]) message.getDataVector().get(1)));
		assertEquals(Arrays.asList(new String[] {"db2inst1", "SAMPLE", "USER ONE", "G", null}),
				Arrays.asList((Object[]) message.getDataVector().get(2)));
		assertEquals(Arrays.asList(new String[] {"db2inst1", "SAMPLE2", "CLERK", "N", null}),
				Arrays.asList((Object[]) message.getDataVector().get(3)));
		assertNull(context.getAttribute(DB2Collector.CTXT_INSTANCE_FAILS));
	}

	@Test
	public void missingOutputFileMarksTheInstanceFailed() throws Exception {
		File output = File.createTempFile("scm", ".out");
		// Creating and then deleting a temp file gives a path at which no file exists.
		output.delete();

		Message message = read(output);

		// Only the header remains, and the context records the instance as failed.
		assertEquals(1, message.getDataVector().size());
		assertEquals(Boolean.TRUE, context.getAttribute(DB2Collector.CTXT_INSTANCE_FAILS));
	}
}
