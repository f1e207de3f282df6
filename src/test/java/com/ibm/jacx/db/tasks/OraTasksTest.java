/*
 * Runs Oracle activities' execute methods against files laid out in a temporary folder, with no
 * database running. setUp stores the folder as the default working dir, along with SID attributes
 * whose home lies under it and whose release is 11.2.0.1. Each activity either reads a spool file
 * named after its table and the SID, or walks the home. It returns a message whose row 0 is the
 * header. The tests cover paged spool output, the choice of init files, archive destinations and
 * the password-function check.
 */
package com.ibm.jacx.db.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.jac.Message;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unix.any.OracleQueriesV1;
import unix.any.oracle.activities.ArchiveFilesV1;
import unix.any.oracle.activities.InstanceFilesV2;
import unix.any.oracle.activities.PwFileUsersV1;
import unix.any.oracle.activities.PwdFunctionsV1;

public class OraTasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private OracleQueriesV1 ctx = new OracleQueriesV1();

	private String dir;

	@Before
	public void setUp() {
		// The trailing separator lets names be appended directly, as write does with dir + name.
		dir = tmp.getRoot().getAbsolutePath() + File.separator;
		ctx.setAttribute("CTXT_DEFAULT_WORKING_DIR", dir);
		ctx.setAttribute("CTXT_ORA_SID_ATTS", new String[] { "ORCL", dir + "home", null, "oracle", null, "", "11.2.0.1", "3" });
	}

	private File write(String name, String text) throws Exception {
		File f = new File(dir + name);
		// Creates any missing parent folders, such as home/dbs, before writing.
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	private String[] row(Message m, int i) {
		return (String[]) m.getDataVector().get(i);
	}

	@Test
	public void spoolColumnsAreMappedByHeadingUpToTheEnd() throws Exception {
		// Columns are picked by heading, so the spool order SYSOPER, EXTRA, USERNAME, SYSDBA
		// becomes the row order SID, USERNAME, SYSDBA, SYSOPER. The unused EXTRA column is
		// dropped.
		String top = "\nSYSOPER EXTRA USERNAME                       SYSDBA\n"
				+ "------- ----- ------------------------------ ------\n";
		// three pages: the headings repeat after a blank line at the top of each
		File lst = write("UNX_ORA_PWFILE_USERS_V1_ORCL.lst", top
				+ "TRUE    x     SYS                            TRUE  \n"
				+ "FALSE         SCOTT                          FALSE \n" + top
				+ "TRUE          SYSTEM                         FALSE \n"
				+ "FALSE         DBSNMP                         TRUE  \n" + top
				+ "TRUE          OUTLN                          TRUE  \n"
				+ "\nElapsed: 00:00:00.01\n");

		Message m = new PwFileUsersV1().execute(ctx);

		// Five users spread over three pages plus the header make six rows; the repeated headings
		// and the Elapsed line add none.
		assertEquals(6, m.getDataVector().size());
		assertArrayEquals(new String[] { "ORCL", "SYS", "TRUE", "TRUE" }, row(m, 1));
		assertArrayEquals(new String[] { "ORCL", "SCOTT", "FALSE", "FALSE" }, row(m, 2));
		assertArrayEquals(new String[] { "ORCL", "SYSTEM", "FALSE", "TRUE" }, row(m, 3));
		assertArrayEquals(new String[] { "ORCL", "DBSNMP", "TRUE", "FALSE" }, row(m, 4));
		assertArrayEquals(new String[] { "ORCL", "OUTLN", "TRUE", "TRUE" }, row(m, 5));
		// The activity deletes the spool file after reading it, which is why the second run below
		// finds no file at all.
		assertFalse(lst.exists());

		// no rows selected, then no file at all: the message keeps its rows
		write("UNX_ORA_PWFILE_USERS_V1_ORCL.lst", "\nno rows selected\n\nElapsed: 00:00:00.00\n");
		// Passing m as CTXT_MESSAGE_DATA has the activities add to this message, so its unchanged
		// size shows that neither input added a row.
		ctx.setAttribute("CTXT_MESSAGE_DATA", m);
		new PwFileUsersV1().execute(ctx);
		new PwFileUsersV1().execute(ctx);
		assertEquals(6, m.getDataVector().size());
	}

	@Test
	public void instanceFilesAreTheFirstOfEachPatternGroupInDbs() throws Exception {
		// initORCL.ora and init.ora fall in one pattern group and only the first, initORCL.ora, is
		// listed; spfile.ora gives the second data row.
		File init = write("home/dbs/initORCL.ora", "");
		write("home/dbs/init.ora", "");
		File spfile = write("home/dbs/spfile.ora", "");
		Files.setPosixFilePermissions(init.toPath(), PosixFilePermissions.fromString("rw-r-----"));
		PosixFileAttributes atts = Files.readAttributes(init.toPath(), PosixFileAttributes.class);

		Message m = new InstanceFilesV2().execute(ctx);

		assertEquals(3, m.getDataVector().size());
		// The row holds the SID, a null, the path, the owner, group and other triplets of
		// rw-r----- and then the owner and group names read from the file itself.
		assertArrayEquals(new String[] { "ORCL", null, init.getPath(), "rw-", "r--", "---",
				atts.owner().getName(), atts.group().getName() }, row(m, 1));
		assertEquals(spfile.getPath(), row(m, 2)[2]);
	}

	@Test
	public void archiveDestinationsBecomeLocalFolders() throws Exception {
		String arch = tmp.newFolder("arch").getPath();
		String arch2 = tmp.newFolder("arch2").getPath();
		// dest_1 gives its LOCATION folder and log_archive_dest gives arch2. The SERVICE
		// destination and log_archive_format give no row, so two rows follow the header; the owner
		// rights of arch read "rwx".
		write("UNX_ORA_ARCHIVE_FILES_V1_ORCL.lst", "\nNAME                 VALUE\n"
				+ "-------------------- --------------------------------------------------------------------------------\n"
				+ "log_archive_dest_1   LOCATION=" + arch + " MANDATORY\n"
				+ "log_archive_dest_2   SERVICE=standby\n"
				+ "log_archive_format   %t_%s_%r.dbf\n"
				+ "log_archive_dest     " + arch2 + "\n\n");

		Message m = new ArchiveFilesV1().execute(ctx);

		assertEquals(3, m.getDataVector().size());
		assertEquals(arch, row(m, 1)[1]);
		assertEquals("rwx", row(m, 1)[2]);
		assertEquals(arch2, row(m, 2)[1]);
	}

	@Test
	public void rejectedNewPasswordWithoutReplaceIsAnEnforcedCheck() throws Exception {
		ctx.setAttribute("CTXT_ORA_SID_ATTS", new String[] { "ORCL", dir + "home", null, "oracle", null, "", "8.1.7.4", "3" });
		write("UNX_ORA_PW_FUNCTION_V1_ORCL.lst", "\nPROFILE     RESOURCE_NAME            LIMIT\n"
				+ "----------- ------------------------ ---------------\n"
				+ "APP_PROFILE PASSWORD_VERIFY_FUNCTION VERIFY_FUNCTION\n\n");
		// release 8: the ALTER USER line has no REPLACE clause
		write("scm_orcl_0.lst", "ALTER USER scm_orcl_0 IDENTIFIED BY XXAB_C2X;\n"
				+ "ORA-20005: Password has more than 3 consecutive identical characters from previous password\n"
				+ "Elapsed: 00:00:00.01\n");

		Message m = new PwdFunctionsV1().execute(ctx);

		// the eight weak passwords were not rejected; the special case 9 was
		assertEquals(9, m.getDataVector().size());
		assertEquals("8", row(m, 8)[3]);
	}
}
