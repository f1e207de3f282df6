/*
 * Exercises OracleQueriesV1 piece by piece, without a full collection run. The tests cover the
 * release-based choice of activities for each SID in activeSID, the SID-to-global-name map parsed
 * from a tnsnames.ora file, and the release read from sqlplus banner lines. The last test runs one
 * real query. In every SID attribute array the SID is at index 0, the global name at index 4 and
 * the release at index 6. The last test writes a script that spools ArchiveFilesV1's first command
 * and points the private sqlExecDir at the temporary folder by reflection. It then reads the spool
 * file back.
 */
package com.ibm.jacx.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jacx.Activity;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unix.any.OracleQueriesV1;
import unix.any.oracle.activities.ArchiveFilesV1;

public class OracleCollectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private OracleQueriesV1 collector = new OracleQueriesV1();

	@Test
	public void compatibleActivitiesFollowTheReleasePrefixes() {
		// Only four SIDs get an entry, and S4 with "7.3.4" is not among them; the size of 4 also
		// rules out S5, whose release is empty.
		String[] releases = { "8.1.7.4", "9.2.0.8", "10.2.0.1", "11.2.0.3", "7.3.4", "" };
		collector.activeSID = new String[releases.length][];
		for (int i = 0; i < releases.length; i++) {
			collector.activeSID[i] = new String[] { "S" + i, null, null, null, null, "", releases[i], "1" };
		}
		HashMap compatible = collector.getCompatibleActivites();

		assertEquals(4, compatible.size());
		for (int i = 0; i < 4; i++) {
			List activities = (List) compatible.get("S" + i);
			// Every compatible SID gets an activity for each table except the first, in order, so
			// activity j matches getTables()[j + 1].
			assertEquals(collector.getTables().length - 1, activities.size());
			for (int j = 0; j < activities.size(); j++) {
				assertEquals(collector.getTables()[j + 1], ((Activity) activities.get(j)).getTable());
			}
		}
		assertFalse(compatible.containsKey("S4"));
		// assertEquals on arrays compares them by identity here, so a known SID returns the very
		// array stored in activeSID; an unknown SID returns null.
		assertEquals(collector.activeSID[1], collector.getSidAttributes("S1"));
		assertEquals(null, collector.getSidAttributes("S9"));
	}

	@Test
	public void globalNamesAreTheEntriesOfTheSids() throws Exception {
		File tns = tmp.newFile("tnsnames.ora");
		FileWriter w = new FileWriter(tns);
		// The file holds a comment line, a multi-line entry, a listener line with no SID and a
		// one-line entry. Only the two entries with a SID in CONNECT_DATA give names, keyed by the
		// SID as written, so "test" keeps its lower case.
		w.write("# local instances\nORCL.EXAMPLE.COM =\n  (DESCRIPTION =\n"
				+ "    (ADDRESS = (PROTOCOL = TCP)(HOST = localhost)(PORT = 1521))\n"
				+ "    (CONNECT_DATA = (SID = ORCL))\n  )\n\n"
				+ "LISTENER_TEST = (ADDRESS = (PROTOCOL = TCP)(HOST = localhost)(PORT = 1522))\n"
				+ "TEST.WORLD=(DESCRIPTION=(CONNECT_DATA=(SERVER=DEDICATED)(SID=test)))\n");
		w.close();

		HashMap names = collector.getTNSGlobalNames(tns.getAbsolutePath());

		assertEquals(2, names.size());
		assertEquals("ORCL.EXAMPLE.COM", names.get("ORCL"));
		assertEquals("TEST.WORLD", names.get("test"));
	}

	@Test
	public void releaseIsTheVersionAfterRelease() {
		// The version is the token after "Release" on the banner line; output with no such line
		// gives the empty string rather than null.
		assertEquals("10.2.0.1.0", collector.getOraInstanceRelease(Arrays.asList(
				"", "SQL*Plus: Release 10.2.0.1.0 - Production", "").iterator()));
		assertEquals("", collector.getOraInstanceRelease(Arrays.asList(
				"Usage: SQLPLUS [ [<option>] [<logon>] [<start>] ]").iterator()));
	}

	/**
	 * Runs the archive destinations query on the stand-in Oracle (stubs/oracle) for ORCL, whose
	 * global name is known, the way OracleQueriesV1 spools it.
	 */
	@Test
	public void queryRunsOnTheSidAndListsOnlySetArchiveDestinations() throws Exception {
		File dir = tmp.getRoot();
		// Write and search rights for all users let the spool file be created even when the query
		// runs as the "oracle" owner named in the attributes.
		dir.setWritable(true, false);
		dir.setExecutable(true, false);
		File script = tmp.newFile("q.sql");
		FileWriter w = new FileWriter(script);
		w.write("SPOOL " + dir + "/q;\n" + new ArchiveFilesV1().getCommands()[0] + ";\nSPOOL OFF;\nexit;\n");
		w.close();
		// sqlExecDir is declared private in UnixOraCollector, so the test makes it accessible
		// before setting it on this collector.
		Field execDir = UnixOraCollector.class.getDeclaredField("sqlExecDir");
		execDir.setAccessible(true);
		execDir.set(collector, dir + File.separator);
		String home = "/opt/oracle/product/10.2.0/db_1";

		// The attributes are, in order: the SID, the home, its bin folder with a trailing slash,
		// the owner, the global name, an empty field, the release and "1".
		collector.executeQuery(script.getPath(), new String[] { "ORCL", home, home + "/bin/", "oracle", "ORCL.EXAMPLE.COM", "", "10.2.0.4", "1" });

		List lines = Files.readAllLines(new File(dir, "q.lst").toPath());
		assertTrue(lines.toString(), lines.get(3).toString().startsWith("log_archive_dest_1 "));
		assertTrue(lines.get(4).toString().startsWith("log_archive_format "));
		assertEquals("", lines.get(5));
	}
}
