package unix.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

public class RSyslogCollectorsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Parent folders are created so nested names such as "rsyslog.d/50-kern.conf" work; the
	 * canonical path is returned because the expected rows compare against that form.
	 */
	private String write(String name, String text) throws Exception {
		File file = new File(dir.getRoot(), name);
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		return file.getCanonicalPath();
	}

	/**
	 * Runs the collector while a process whose command line reads "rsyslogd -f <config>" runs.
	 */
	private Message[] runWithDaemon(CollectorV2 collector, String config) throws Exception {
		// Perl sets $0 so the process listing reads "rsyslogd -f <config>", $| = 1 flushes the pid
		// line at once, and sleep 600 keeps the process alive until it is destroyed.
		Process daemon = new ProcessBuilder("perl", "-e",
				"$0 = \"rsyslogd -f $ARGV[0]\"; $| = 1; print \"$$\\n\"; sleep 600", config).start();
		try {
			// the line comes once the command line is set
			new BufferedReader(new InputStreamReader(daemon.getInputStream())).readLine();
			// The collector runs only after readLine has returned, so the renamed process is
			// already visible.
			return collector.executeV2();
		} finally {
			daemon.destroy();
			daemon.waitFor();
		}
	}

	/**
	 * The main file pulls in the rsyslog.d folder through a glob, so rules from both files are
	 * reported, each with its own path. It also includes a comment, a template, an exclusion list,
	 * a two-facility selector with a '-' prefix and a template, and an if/& block that adds no
	 * expected rows.
	 */
	private String writeConfig() throws Exception {
		String included = write("rsyslog.d/50-kern.conf", "$RepeatedMsgReduction on\nkern.*  /var/log/kern.log\n");
		return write("rsyslog.conf", "# comment\n"
				+ "$ModLoad imuxsock # local\n"
				+ "$IncludeConfig " + new File(included).getParent() + "/*.conf\n"
				+ "$template T,\"%msg%\\n\"\n"
				+ "*.info;mail.none;authpriv.none   /var/log/messages\n"
				+ "mail,news.err   -/var/log/mail.log;T\n"
				+ "if $hostname contains 'x' then /var/log/x.log\n"
				+ "& stop\n");
	}

	/**
	 * Data element 0 is never compared: the size must be exactly one more than the given rows, and
	 * rows[i] is matched against element i+1.
	 */
	private void assertRows(Message message, String table, Object[][] rows) {
		assertEquals(table, message.getTable());
		Vector data = message.getDataVector();
		assertEquals(rows.length + 1, data.size());
		for (int i = 0; i < rows.length; i++) {
			assertArrayEquals(rows[i], (Object[]) data.get(i + 1));
		}
	}

	@Test
	public void rsyslogV1ReportsSelectorsDirectivesAndTheRunningDaemonsConfig() throws Exception {
		String config = writeConfig();
		String included = new File(dir.getRoot(), "rsyslog.d/50-kern.conf").getCanonicalPath();

		Message[] messages = runWithDaemon(new RSyslogV1(), config);

		// In the trace, "mail,news.err -/var/log/mail.log;T" becomes two rows sharing the
		// destination without '-' and template T. "mail.none;authpriv.none" lands in the exclusion
		// column of the *.info row, and the kern row from the included file comes first.
		assertEquals(3, messages.length);
		assertRows(messages[0], "UNIX_RSYSLOG_V1", new Object[][] {
				{ "kern", "*", "/var/log/kern.log", "", "", included },
				{ "*", "info", "/var/log/messages", "", "mail.none;authpriv.none", config },
				{ "mail", "err", "/var/log/mail.log", "T", "", config },
				{ "news", "err", "/var/log/mail.log", "T", "", config } });
		assertRows(messages[1], "UNIX_RSYSLOG_CONF_DRC_V1", new Object[][] {
				{ "ModLoad", "imuxsock", config },
				{ "RepeatedMsgReduction", "on", included },
				{ "IncludeConfig", new File(included).getParent() + "/*.conf", config } });
		assertRows(messages[2], "UNIX_RSYSLOG_INFO_V1", new Object[][] { { new Integer(1) } });
	}

	@Test
	public void rsyslogV1testPutsTheSameRowsUnderTheT1Tables() throws Exception {
		// The expected sizes are the V1 row counts plus the first element: 4 selector rows give 5,
		// and 3 directive rows give 4.
		Message[] messages = runWithDaemon(new RSyslogV1test(), writeConfig());

		assertEquals(3, messages.length);
		assertEquals("UNIX_RSYSLOG_T1", messages[0].getTable());
		assertEquals(5, messages[0].getDataVector().size());
		assertEquals("UNIX_RSYSLOG_CONF_DRC_T1", messages[1].getTable());
		assertEquals(4, messages[1].getDataVector().size());
		assertRows(messages[2], "UNIX_RSYSLOG_INFO_T1", new Object[][] { { new Integer(1) } });
	}

	@Test
	public void aMissingConfigFileGivesOneEmptyRowPerTable() throws Exception {
		// The named config does not exist, so each table is expected to hold one all-null row of
		// its width, while the info table still reports 1.
		Message[] messages = runWithDaemon(new RSyslogV1(), new File(dir.getRoot(), "none.conf").getPath());

		assertRows(messages[0], "UNIX_RSYSLOG_V1", new Object[][] { new Object[6] });
		assertRows(messages[1], "UNIX_RSYSLOG_CONF_DRC_V1", new Object[][] { new Object[3] });
		assertRows(messages[2], "UNIX_RSYSLOG_INFO_V1", new Object[][] { { new Integer(1) } });
	}

	/** Opens the base class's helpers to the tests. */
	private static class Local extends RSyslogV1 {
		/**
		 * Wraps the command in sh -c and drains exec's iterator into a list, so tests can compare
		 * whole output.
		 */
		List run(String command, List errors) throws LocalizedException {
			List lines = new ArrayList();
			for (Iterator it = exec(new String[] { "sh", "-c", command }, errors); it.hasNext();) {
				lines.add(it.next());
			}
			return lines;
		}

		List search(String path) {
			return find(path, "");
		}
	}

	/**
	 * Writing 200000 bytes to standard error can fill the pipe buffer, so the command would block
	 * if only standard output were read. The timeout turns such a hang into a failure, and errors
	 * is expected to collect exactly one entry.
	 */
	@Test(timeout = 20000)
	public void execReadsStandardOutputWhileTheCommandFillsStandardError() throws Exception {
		List errors = new ArrayList();
		assertEquals(Arrays.asList(new Object[] { "ok" }),
				new Local().run("head -c 200000 /dev/zero >&2; echo ok", errors));
		assertEquals(1, errors.size());
	}

	@Test(expected = LocalizedException.class)
	public void execFailsWhenTheCommandExitsWithAnErrorCode() throws Exception {
		// The command prints a line yet exits with 2, which must still raise LocalizedException;
		// errors is null here.
		new Local().run("echo out; exit 2", null);
	}

	@Test
	public void findInAMissingFolderFindsNothing() throws Exception {
		assertEquals(0, new Local().search(new File(dir.getRoot(), "none").getPath()).size());
	}
}
