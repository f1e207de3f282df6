package unix.any.db.tasks;

import static org.junit.Assert.assertEquals;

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

	@Test
	public void nodeDirectoryReportsOnlyEntriesBreakingItsPattern() throws Exception {
		String inst = System.getProperty("user.name");
		make(inst, "drwxr-x---");
		make(inst + "/NODE0000", "drwxr-x---");
		make(inst + "/NODE0000/sqldbdir", "drwxr-x---");
		make(inst + "/NODE0000/sqldbdir/sqldbdir", "-rw-r-----");
		String bad1 = make(inst + "/NODE0000/SQL00001", "drwxr-x-wx");
		String bad2 = make(inst + "/NODE0000/sqldbdir/sqldbbak", "-rw-r---w-");

		HashMap db = new HashMap();
		db.put("db.name", "SAMPLE");
		db.put("local.db.dir", tmp.getRoot().getPath());
		db.put("db.dir", "SQL00001");
		db.put("archived.logs.files.path", new ArrayList());
		ArrayList dbs = new ArrayList();
		dbs.add(db);
		HashMap atts = new HashMap();
		atts.put("inst.name", inst);
		atts.put("inst.home", tmp.getRoot().getPath());
		atts.put("db2inst.dir", tmp.getRoot() + "/none");
		atts.put("sysadm.group", Files.readAttributes(tmp.getRoot().toPath(), PosixFileAttributes.class).group().getName());
		atts.put("databases.list", dbs);
		// no su and no db2: only the file checks run
		atts.put("inst.standard_shell", Boolean.FALSE);
		final HashMap ctx = new HashMap();
		ctx.put("CTXT_DB2_INST_ATTS", atts);
		ctx.put("CTXT_DB2_RELEASE", "8.2");
		Message message = new Message("UNIX_DB2_LIST_FILES_V3");
		message.getDataVector().add(new String[7]);

		FilterFilePermsTask.init();
		FilterFilePermsTask.getInstance().process(message, new CollectorContext() {
			public Object getAttribute(String key) { return ctx.get(key); }
			public void setAttribute(String key, Object obj) { ctx.put(key, obj); }
			public void removeAttribute(String key) { ctx.remove(key); }
		});

		Set reported = new HashSet();
		Vector data = message.getDataVector();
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
}
