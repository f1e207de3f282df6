/*
 * Checks that ExecDB2CmdTask, for an owner marked as having no standard shell, sources
 * sqllib/db2profile from the instance home before it runs the command in CTXT_EXEC_DB2CMD. The
 * profile only echoes a line, so the order of the result list shows the order of the steps.
 */
package com.ibm.jacx.db.tasks;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import any.any.DB2QueriesV3;

import com.ibm.jac.Message;

public class ExecDB2CmdTaskTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void anOwnerWithANonStandardShellRunsTheCommandAfterTheHomeProfile() throws Exception {
		home.newFolder("sqllib");
		Files.write(new File(home.getRoot(), "sqllib/db2profile").toPath(), "echo profile read\n".getBytes());
		HashMap instAtts = new HashMap();
		instAtts.put("db2home.bin", "/opt/IBM/db2/V9.7/bin");
		instAtts.put("inst.name", "db2inst1");
		instAtts.put("inst.home", home.getRoot().getPath());
		// Boolean.FALSE selects the path this test covers, where the profile is read explicitly
		// before the command.
		instAtts.put("inst.standard_shell", Boolean.FALSE);
		DB2QueriesV3 context = new DB2QueriesV3();
		context.setAttribute("CTXT_DB2_INST_ATTS", instAtts);
		context.setAttribute(ExecDB2CmdTask.CTXT_EXEC_DB2CMD, "echo ok");
		ExecDB2CmdTask.getInstance().process(new Message("T"), context);
		assertEquals(Arrays.asList(new String[] {"profile read", "ok"}),
				context.getAttribute(ExecDB2CmdTask.CTXT_EXEC_DB2CMD_RESULT_LIST));
	}
}
