/*
 * Runs the DB2FilePermsV3 collector through CollectorHost.run and compares its
 * UNIX_DB2_LIST_FILES_V3 rows with BREAKING, the files and folders of the installed DB2 data that
 * break the collector's rules. run asserts the two messages and the OK incident row these tests
 * expect. Moving file_runner.pl away shows that the run still ends with both tables, the file
 * table holding only its header. The last two tests reach the private execDb2Cmd by reflection,
 * and reach exec, find and findAll from an anonymous subclass's initializer.
 */
package unix.any;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.ibm.jac.Message;
import com.ibm.jac.client.CollectorHost;
import com.ibm.jacx.db.DB2Collector;

/**
 * Runs the start against the stand-in DB2 of stubs/db2, installed by ./run-tests; its
 * data/files says which of the folders and files it lays out break the collector's rules.
 */
public class DB2FilePermsV3Test {

	private static final String NODE = "/home/db2inst1/db2inst1/NODE0000/";

	/**
	 * Each entry is a rule name, the permission text, the owner, the group and the path, in the
	 * same order as columns 2 to 6 of a listed row.
	 */
	private static final String[][] BREAKING = {
		{"PRODUCT_FILE", "-rw-rw-rw-", "bin", "bin", "/opt/IBM/db2/V9.7/cfg/db2dsdriver.cfg"},
		{"SQLLIB_FILE", "-r-s--x--x", "root", "db2iadm1", "/home/db2inst1/sqllib/adm/db2ckpw"},
		{"AUDIT_FILE", "-rw-r--r--", "db2inst1", "db2iadm1", "/home/db2inst1/sqllib/security/db2audit.log"},
		{"NODE_DIR", "drwxr-xr-x", "db2inst1", "db2iadm1", NODE + "sqldbdir"},
		{"NODE_DIR", "-rw-r-----", "root", "db2iadm1", NODE + "sqldbdir/sqldbbak"},
		{"TS_SMS_FILE", "-rw-r-----", "db2inst1", "db2iadm1", NODE + "SAMPLE/T0000001/C0000000.TMP/SQL00002.TDA"},
		{"TS_DMS_FILE", "-rw-r--r--", "db2inst1", "db2iadm1", NODE + "SAMPLE/T0000002/C0000000.LRG"},
		{"LOG_FILE", "-rw-rw----", "db2inst1", "db2iadm1", NODE + "SQL00001/SQLOGDIR/S0000001.LOG"},
		{"ARCH_LOG_DIR", "drwxr-xr-x", "db2inst1", "db2iadm1", "/home/db2inst1/archive"},
		{"BACKUP_FILE", "-rw-r--r--", "db2inst1", "db2iadm1",
			"/home/db2inst1/backup/SAMPLE.0.db2inst1.DBPART000.20120102120000.001"},
		{"DB_DIR", "drwxrwx---", "db2inst1", "db2iadm1", NODE + "SQL00001"}};

	private static List row(Message message, int i) {
		return Arrays.asList((Object[]) message.getDataVector().get(i));
	}

	/** The run's tables: the incidents log holds only the OK row of db2inst1. */
	private static Message[] run() throws Exception {
		Message[] messages = CollectorHost.run("unix.any.DB2FilePermsV3");
		assertEquals(2, messages.length);
		assertEquals(2, messages[0].getDataVector().size());
		assertEquals(Arrays.asList(new String[] {"OK", "db2inst1 [DB2FilePermsV3]", "Instance processed successfully."}),
				row(messages[0], 1).subList(1, 4));
		assertEquals("UNIX_DB2_LIST_FILES_V3", messages[1].getTable());
		return messages;
	}

	@Test
	public void startListsExactlyTheFilesBreakingTheRules() throws Exception {
		Message files = run()[1];
		Set listed = new HashSet();
		for (int i = 1; i < files.getDataVector().size(); i++) {
			// Columns 0 and 1 are left out of the comparison, and the set ignores row order.
			listed.add(row(files, i).subList(2, 7));
		}
		Set expected = new HashSet();
		for (int i = 0; i < BREAKING.length; i++) {
			expected.add(Arrays.asList(BREAKING[i]));
		}
		assertEquals(expected, listed);
		// The size check catches duplicates the set would hide: one header plus exactly one row
		// per entry.
		assertEquals(BREAKING.length + 1, files.getDataVector().size());
	}

	@Test
	public void startEndsWithTheTablesWithoutTheScript() throws Exception {
		File script = new File("scripts/unix.any.DB2FilePermsV3/file_runner.pl");
		File moved = new File(script.getPath() + ".moved");
		Message[] messages;
		// The script is moved back in a finally block, so it is restored even if the run throws.
		Files.move(script.toPath(), moved.toPath());
		try {
			messages = run();
		} finally {
			Files.move(moved.toPath(), script.toPath());
		}
		assertEquals(1, messages[1].getDataVector().size());
	}

	@Test
	public void db2CommandsRunWithoutSuForALoginShellOutsideTheList() throws Exception {
		Method execDb2Cmd = DB2Collector.class.getDeclaredMethod("execDb2Cmd",
				new Class[] {String.class, String.class, String.class, String[].class, String.class});
		execDb2Cmd.setAccessible(true);
		// a new collector has probed no login shell, so it takes the form without su
		Iterator lines = (Iterator) execDb2Cmd.invoke(new DB2FilePermsV3(), new Object[] {
				"/opt/IBM/db2/V9.7/bin/", "db2inst1", null, new String[] {"db2 get dbm cfg"}, "/home/db2inst1"});
		StringBuffer out = new StringBuffer();
		while (lines.hasNext()) {
			out.append(lines.next()).append('\n');
		}
		// The SYSADM_GROUP line shows that "db2 get dbm cfg" ran and that its output came back
		// through the iterator.
		assertEquals(out.toString(), true, out.indexOf("(SYSADM_GROUP) = DB2IADM1") > -1);
	}

	/** The collector's helpers: a command that fills its error stream first, and a missing folder. */
	@Test(timeout = 10000)
	public void execAndFindHelpers() throws Exception {
		final List out = new ArrayList();
		// An instance initializer of an anonymous subclass calls the helpers from within the
		// collector type; out is final so the initializer can add to it.
		new DB2FilePermsV3() {
			{
				out.add(exec(new String[] {"sh", "-c", "head -c 200000 /dev/zero >&2; echo ok"}).next());
				// A missing folder gives an empty list from both find and findAll.
				out.add(new Integer(find("/nonexistent", null, null).size()));
				out.add(new Integer(findAll("/nonexistent", null, null).size()));
			}
		};
		assertEquals(Arrays.asList(new Object[] {"ok", new Integer(0), new Integer(0)}), out);
	}
}
