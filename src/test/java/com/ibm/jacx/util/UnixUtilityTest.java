package com.ibm.jacx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnixUtilityTest {

	private static final String SCRIPT = System.getProperty("user.dir")
			+ "/scripts/unix.any.DB2FilePermsV3/file_runner.pl";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Makes a folder (perms "d...") or file under root with the given mode. */
	public static File make(File root, String name, String perms) throws Exception {
		File f = new File(root, name);
		if (perms.startsWith("d")) {
			f.mkdir();
		} else {
			f.createNewFile();
		}
		// The leading type letter is dropped, because PosixFilePermissions.fromString takes only
		// the nine permission characters.
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(perms.substring(1)));
		return f;
	}

	private File make(String name, String perms) throws Exception {
		return make(tmp.getRoot(), name, perms);
	}

	private List run(List files, String condition, int maximum) throws Exception {
		List rows = new ArrayList();
		// The arguments file is written inside the temporary folder, and maximum caps how many
		// rows come back.
		Iterator it = UnixUtility.getInstance().findViolatedFiles(SCRIPT, tmp.getRoot() + "/run.args",
				files, new ArrayList(Arrays.asList(new String[] { condition })), null, maximum, false, false, false);
		while (it.hasNext()) {
			String[] row = (String[]) it.next();
			rows.add(row[UnixUtility.ID_FIELD] + " " + row[UnixUtility.TEXT_PERMISSIONS_FIELD] + " "
					+ UnixUtility.getInstance().decodeFileName(row[UnixUtility.FILE_FIELD]));
		}
		return rows;
	}

	@Test
	public void specFormsListEntryChildrenAndTreeWhereConditionHolds() throws Exception {
		// The name holds ':' and '%', so it has to survive the encoding that decodeFileName
		// reverses.
		String odd = make("a:b%c", "-rw-----w-").getPath();
		String sub = make("sub", "drwxr-x---").getPath();
		make("sub/open", "-rw-rw-rw-");
		make("sub/kept", "-rw-r-----");
		make("sub/deep", "drwxr-x---");
		make("sub/deep/open", "-rwxrwxrwx");
		List files = new ArrayList(Arrays.asList(new String[] { odd, sub + "/*", sub + "//" }));

		// The condition matches regular files that have the others-write bit set and are owned by
		// the current user. sub/kept and every folder fail it, and the tree spec finds sub/open a
		// second time.
		List rows = run(files, "$tperm =~ m'^-.......w.' && $user eq '" + System.getProperty("user.name") + "'", 5000);

		assertEquals(Arrays.asList(new String[] { "1 -rw-----w- " + odd, "2 -rw-rw-rw- " + sub + "/open",
				"3 -rwxrwxrwx " + sub + "/deep/open", "3 -rw-rw-rw- " + sub + "/open" }), rows);
	}

	@Test
	public void stopsAtTheLimit() throws Exception {
		make("d", "drwxr-x---");
		make("d/1", "-rw-------");
		make("d/2", "-rw-------");
		make("d/3", "-rw-------");
		List files = new ArrayList(Arrays.asList(new String[] { tmp.getRoot() + "/d//" }));

		// Condition "1" holds for all three files in d, but with a limit of 2 only two rows come
		// back.
		assertEquals(2, run(files, "1", 2).size());
	}

	@Test(timeout = 10000)
	public void execReadsOutputWhileTheCommandFillsItsErrorStream() throws Exception {
		// Standard error fills before anything reaches standard output, yet the first line must
		// arrive within the timeout.
		Iterator it = UnixUtility.getInstance().exec(new String[] { "sh", "-c", "head -c 200000 /dev/zero >&2; echo ok" });
		assertEquals("ok", it.next());
	}

	@Test
	public void listGivesPathSizeDateAndNameOfEachEntry() throws Exception {
		String plain = make("plain", "-rw-r-----").getPath();
		String spaced = make("with space", "-rw-r-----").getPath();
		// Each record starts with the path as given, followed by the requested fields in order:
		// the size, a date and the file name.
		List out = UnixUtility.getInstance().list(new ArrayList(Arrays.asList(new String[] { plain, spaced })),
				new String[] { UnixUtility.BYTES, UnixUtility.DATE, UnixUtility.FILE_NAME }, false);
		assertEquals(2, out.size());
		for (int i = 0; i < 2; i++) {
			String[] record = (String[]) out.get(i);
			String path = (i == 0) ? plain : spaced;
			assertEquals(path, record[0]);
			assertEquals("0", record[1]);
			// The date is three slash-separated parts ending in a slash, with no spaces.
			assertTrue(record[2], record[2].matches("[^ /]+/[^ /]+/[^ /]+/"));
			// The name field is the full path, and "with space" comes back whole.
			assertEquals(path, record[3]);
		}
	}
}
