/*
 * Tests FilterFilePermsTask against a DB2 instance laid out in a temporary folder. Files and
 * folders are made with chosen permission strings, and the task is given a context holding
 * instance attributes, release 8.2 and one database entry. The rows it adds to a
 * UNIX_DB2_LIST_FILES_V3 message are then read back, with column 2 as the category and column 6 as
 * the path. Files must exist before process() runs, since the task inspects them during the call.
 */
package unix.any.db.tasks;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.util.UnixUtilityTest;

public class FilterFilePermsTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String make(String name, String perms) throws Exception {
		return UnixUtilityTest.make(tmp.getRoot(), name, perms).getPath();
	}

	/** Runs the task on database SAMPLE of an instance at home in tmp; returns the data rows. */
	private Vector process(HashMap db) throws Exception {
		// The database SAMPLE lives in the temporary folder under SQL00001, with an empty list of
		// archived log paths; callers add further keys, such as log.files.path, before calling.
		db.put("db.name", "SAMPLE");
		db.put("local.db.dir", tmp.getRoot().getPath());
		db.put("db.dir", "SQL00001");
		db.put("archived.logs.files.path", new ArrayList());
		ArrayList dbs = new ArrayList();
		dbs.add(db);
		HashMap atts = new HashMap();
		// The instance owner is the user running the tests, and the sysadm group is read from the
		// temporary folder's own group, so both match the files the test creates.
		atts.put("inst.name", System.getProperty("user.name"));
		atts.put("inst.home", tmp.getRoot().getPath());
		atts.put("db2inst.dir", tmp.getRoot() + "/none");
		atts.put("sysadm.group", Files.readAttributes(tmp.getRoot().toPath(), PosixFileAttributes.class).group().getName());
		atts.put("databases.list", dbs);
		// no su: the db2 commands source <inst.home>/sqllib/db2profile
		atts.put("inst.standard_shell", Boolean.FALSE);
		final HashMap ctx = new HashMap();
		ctx.put("CTXT_DB2_INST_ATTS", atts);
		ctx.put("CTXT_DB2_RELEASE", "8.2");
		Message message = new Message("UNIX_DB2_LIST_FILES_V3");
		// The message starts with one empty 7-column row, which is why the tests read rows from
		// index 1.
		message.getDataVector().add(new String[7]);

		// init() runs before getInstance() on each call.
		FilterFilePermsTask.init();
		// The anonymous context is backed by the ctx map, so attributes the task stores stay
		// visible to its later reads.
		FilterFilePermsTask.getInstance().process(message, new CollectorContext() {
			public Object getAttribute(String key) { return ctx.get(key); }
			public void setAttribute(String key, Object obj) { ctx.put(key, obj); }
			public void removeAttribute(String key) { ctx.remove(key); }
		});
		return message.getDataVector();
	}

	@Test
	public void nodeDirectoryReportsOnlyEntriesBreakingItsPattern() throws Exception {
		String inst = System.getProperty("user.name");
		make(inst, "drwxr-x---");
		make(inst + "/NODE0000", "drwxr-x---");
		make(inst + "/NODE0000/sqldbdir", "drwxr-x---");
		make(inst + "/NODE0000/sqldbdir/sqldbdir", "-rw-r-----");
		String bad1 = make(inst + "/NODE0000/SQL00001", "drwxr-x-wx");
		String bad2 = make(inst + "/NODE0000/sqldbdir/sqldbbak", "-rw-r---w-");

		Vector data = process(new HashMap());

		Set reported = new HashSet();
		for (int i = 1; i < data.size(); i++) {
			String[] row = (String[]) data.get(i);
			if ("NODE_DIR".equals(row[2])) {
				reported.add(row[6]);
			}
		}
		Set expected = new HashSet();
		expected.add(bad1);
		expected.add(bad2);
		assertEquals(expected, reported);
	}

	@Test
	public void instanceHomeSqllibActiveLogsAndEveryContainerAreChecked() throws Exception {
		make("SQL00001", "drwxr-x---");
		make("sqllib", "drwxr-x---");
		String profile = make("sqllib/db2profile", "-rw-r--r--");
		// the profile answers for db2: tablespace 2 with two file containers
		Files.write(new File(profile).toPath(), ("db2() { case \"$*\" in\n"
				+ "'list tablespaces') printf 'Tablespace ID = 2\\nName = USERSPACE1\\nType = Database managed space\\n';;\n"
				+ "'list tablespace containers for 2') printf 'Name = " + tmp.getRoot() + "/c1\\nType = File\\n"
				+ "Name = " + tmp.getRoot() + "/c2\\nType = File\\n';;\nesac; }\n").getBytes("UTF-8"));
		// The expected set holds db2ckpw (-rw-rw-rw-), both containers and the log file, but not
		// db2profile (-rw-r--r--), the log folder or SQL00001.
		String sqllibFile = make("sqllib/db2ckpw", "-rw-rw-rw-");
		String c1 = make("c1", "-rw-r-----");
		String c2 = make("c2", "-rw-r-----");
		String log = make("log", "drwxr-x---");
		String logFile = make("log/S0000000.LOG", "-rw-r-----");
		HashMap db = new HashMap();
		// Pointing log.files.path at the log folder makes its S0000000.LOG file part of the
		// active-log check.
		db.put("log.files.path", log);

		Vector data = process(db);

		Set reported = new HashSet();
		for (int i = 1; i < data.size(); i++) {
			String[] row = (String[]) data.get(i);
			// Joining category and path into one string lets a single set comparison check both at
			// once.
			reported.add(row[2] + " " + row[6]);
		}
		Set expected = new HashSet();
		expected.add("SQLLIB_FILE " + sqllibFile);
		expected.add("TS_DMS_FILE " + c1);
		expected.add("TS_DMS_FILE " + c2);
		expected.add("LOG_FILE " + logFile);
		assertEquals(expected, reported);
	}
}
