/*
 * Runs the general message tasks on small messages built by message, each a header row of column
 * names followed by data rows. The shared context holds each task's settings. Each task reads its
 * setting from the context, and then either rewrites the message's rows in place or, as RegexTask
 * does, stores a result back in the context. The last two tests cover AbstractFileTask's find and
 * read helpers, reached through ReadDB2OutputFileTask, and AbstractExecTask.exec on a command that
 * fills its error stream before writing output.
 */
package com.ibm.jacx.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import any.any.DB2QueriesV3;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ReadDB2OutputFileTask;

public class LibraryTasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final CollectorContext ctx = new DB2QueriesV3();

	private static Message message(String[][] rows) {
		Message m = new Message("T");
		for (int i = 0; i < rows.length; i++) {
			m.getDataVector().add(rows[i]);
		}
		return m;
	}

	private static void assertRows(String[][] expected, Message m) {
		assertEquals(expected.length, m.getDataVector().size());
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(expected[i], (String[]) m.getDataVector().get(i));
		}
	}

	@Test
	public void cutterKeepsTextAfterFirstEqualsAndMaskingStarsNamedColumns() {
		// The cutter keeps what follows the first "=", so "x=1=2" becomes "1=2", and it leaves
		// values with no "=" and nulls alone. Masking turns each character into a star, so "pw"
		// becomes "**" and "secret" becomes six stars, while null stays null.
		Message m = message(new String[][] {{"NAME", "PARAM", "PWD"},
			{"a", "x=1=2", "pw"}, {"b", "noeq", null}, {"c", null, "secret"}});
		ctx.setAttribute(ColumnCutterTask.CTXT_COLUMN_NAMES, new String[] {"PARAM"});
		ColumnCutterTask.getInstance().process(m, ctx);
		ctx.setAttribute(ColumnMaskingTask.CTXT_COLUMN_NAMES, new String[] {"PWD"});
		ColumnMaskingTask.getInstance().process(m, ctx);
		assertRows(new String[][] {{"NAME", "PARAM", "PWD"},
			{"a", "1=2", "**"}, {"b", "noeq", null}, {"c", null, "******"}}, m);
	}

	@Test
	public void distinctValuesKeepsOneRowPerValue() {
		// One row stays for each USER value, and it is the last row seen for that value: A keeps
		// r3 and B keeps r4, with A still before B.
		Message m = message(new String[][] {{"USER", "ROLE"},
			{"A", "r1"}, {"B", "r2"}, {"A", "r3"}, {"B", "r4"}});
		ctx.setAttribute(ColumnDistinctValuesTask.CTXT_UNIQUE_COLUMN, "USER");
		ColumnDistinctValuesTask.getInstance().process(m, ctx);
		assertRows(new String[][] {{"USER", "ROLE"}, {"A", "r3"}, {"B", "r4"}}, m);
	}

	@Test
	public void regexStoresFirstMatchOrNull() {
		Message m = message(new String[][] {{"V"}, {"1"}, {"2"}});
		ctx.setAttribute("CTXT_CMD_RESPONSE", "Server Version 12.2.0 build 7");
		// The first match of \d+\.\d+ in "Server Version 12.2.0 build 7" is "12.2". A pattern that
		// does not match sets the attribute to null instead of leaving "12.2".
		ctx.setAttribute(RegexTask.CTXT_REGEXP_PATTERN, "\\d+\\.\\d+");
		RegexTask.getInstance().process(m, ctx);
		assertEquals("12.2", ctx.getAttribute(RegexTask.CTXT_REGEXP_MATCH));
		ctx.setAttribute(RegexTask.CTXT_REGEXP_PATTERN, "release \\d+");
		RegexTask.getInstance().process(m, ctx);
		assertNull(ctx.getAttribute(RegexTask.CTXT_REGEXP_MATCH));
	}

	@Test
	public void keyParserAppendsOneRecordOfKeyedValues() {
		Message m = message(new String[][] {{"NAME", "SIZE", "X"}, {"old", "1", "y"}, {"old2", "2", "z"}});
		// Each pair maps a line prefix to a column. Surrounding spaces are dropped, so "  Size: 10
		// " gives "10", and repeated keys are joined with commas, giving "a,b". Lines with no key
		// are skipped. One row is appended, with the unmapped X null, and the existing rows are
		// kept.
		ctx.setAttribute(KeyParserTask.CTXT_KEY_TO_COLUMN_NAME, new Object[] {
			new String[] {"Name:", "NAME"}, new String[] {"Size:", "SIZE"}});
		ctx.setAttribute("CTXT_CMD_RESPONSE", "Name: a\n  Size: 10 \nnothing\nName: b\n");
		KeyParserTask.getInstance().process(m, ctx);
		assertRows(new String[][] {{"NAME", "SIZE", "X"}, {"old", "1", "y"}, {"old2", "2", "z"},
			{"a,b", "10", null}}, m);
	}

	@Test
	public void tokenizerGivesOneRowPerToken() {
		// A value split on the delimiter, with spaces trimmed, gives one row per token with the
		// other columns copied; empty and null values give no row, so IDs 2 and 4 disappear.
		Message m = message(new String[][] {{"ID", "GRANTS"}, {"1", "a, b"}, {"2", ""}, {"3", "c"}, {"4", null}});
		ctx.setAttribute(ColumnTokenizerTask.CTXT_COLUMN_NAME, "GRANTS");
		ctx.setAttribute(ColumnTokenizerTask.CTXT_DELIMITER, ",");
		ColumnTokenizerTask.getInstance().process(m, ctx);
		assertRows(new String[][] {{"ID", "GRANTS"}, {"1", "a"}, {"1", "b"}, {"3", "c"}}, m);
	}

	private static List names(List files) {
		List names = new ArrayList();
		for (Iterator it = files.iterator(); it.hasNext();) {
			names.add(((File) it.next()).getName());
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void fileHelpersFindAndReadFiles() throws Exception {
		File dir = tmp.getRoot();
		String[] files = {"pre_a.txt", "pre_db.TXT", "other.txt", "sub/pre_c.txt"};
		new File(dir, "sub").mkdir();
		new File(dir, "pre_dir.txt").mkdir();
		for (int i = 0; i < files.length; i++) {
			FileWriter w = new FileWriter(new File(dir, files[i]));
			w.write("# comment\nline 1\n #kept\n");
			w.close();
		}
		AbstractFileTask task = ReadDB2OutputFileTask.getInstance();
		String path = dir.getAbsolutePath();
		// find returns only pre_a.txt. pre_db.TXT differs in case, pre_dir.txt is a folder, and
		// sub is not searched.
		assertEquals("[pre_a.txt]", names(task.find(path, "pre_", ".txt")).toString());
		// findMarkedFile picks the file with the mark "db" in its name, even though its suffix is
		// in upper case.
		assertEquals("[pre_db.TXT]", names(task.findMarkedFile(path, "db", "pre_", ".txt")).toString());
		// findAll also descends into sub and finds pre_c.txt, while still skipping the pre_dir.txt
		// folder and pre_db.TXT.
		assertEquals("[pre_a.txt, pre_c.txt]", names(task.findAll(path, "pre_", ".txt")).toString());
		// A folder that does not exist gives an empty list rather than an exception, even with
		// null prefix and suffix.
		assertEquals(0, task.find(path + "/missing", null, null).size());

		List lines = new ArrayList();
		// With true, lines starting with '#' are dropped, but " #kept", which begins with a space,
		// stays.
		for (Iterator it = task.readFile(path + "/pre_a.txt", true); it.hasNext();) {
			lines.add(it.next());
		}
		assertEquals("[line 1,  #kept]", lines.toString());
		// Reading a missing file throws IOException instead of giving an empty iterator.
		try {
			task.readFile(path + "/missing", false);
			fail("missing file read");
		} catch (IOException expected) {
		}
	}

	@Test(timeout = 10000)
	public void execReadsOutputWhileTheCommandFillsItsErrorStream() throws Exception {
		File script = tmp.newFile("noisy.sh");
		FileWriter w = new FileWriter(script);
		// The script writes 200000 bytes to standard error before "ok" to standard output. A
		// reader that drained only standard output would leave the child blocked on a full pipe,
		// and the timeout would fail the test.
		w.write("head -c 200000 /dev/zero >&2; echo ok\n");
		w.close();
		AbstractExecTask task = new AbstractExecTask() {
			public void process(Message msg, CollectorContext ctx) {
			}
		};
		assertEquals("ok", task.exec("sh " + script.getPath()).next());
		List errors = new ArrayList();
		// This form collects standard error into the list as a single string, 200000 characters
		// long.
		assertEquals("ok", task.exec(new String[] {"sh", script.getPath()}, errors, null, null).next());
		assertEquals(1, errors.size());
		assertEquals(200000, ((String) errors.get(0)).length());
	}
}
