/*
 * Drives the fso and dbi bridge objects through call, whose path is the object, an id, the method
 * and then URL-encoded arguments, and checks the string each call answers. It also calls
 * FileSystemObject.deleteFiles and app.database.execScript directly. File, folder and table names
 * get a System.nanoTime suffix, so repeated runs that share one data folder or database do not
 * collide. A failed call answers "false" and leaves a message that lastError returns once.
 */
package cn.fensadex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.fensadex.jsbridge.FileSystemObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import org.junit.Test;

/** fso and dbi, called by the page through the _jself bridge. */
public class FileDatabaseTest extends BrowserTestCase {

	/**
	 * URLEncoder turns a space into "+", but "+" inside a path segment stays a literal plus, so
	 * each "+" becomes "%20": "a b" gives "a+b" and then "a%20b". A real "+" in the input was
	 * already "%2B", so the two never clash.
	 */
	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	@Test
	public void fsoWritesReadsListsAndRemovesFilesUnderUpdates() throws Exception {
		String dir = "fso" + System.nanoTime();
		// The text holds a slash, an ampersand and a percent sign, so it only comes back equal if
		// each segment is decoded exactly once and the encoded slash stays inside its own
		// argument.
		String text = "你好 a/b & 100%";
		assertEquals("true", call("fso/0/write/" + enc(dir + "/a.txt") + "/" + enc(text)));
		// A relative fso path lands under updatesDir inside rootDir, so the test looks for the
		// file there directly.
		File file = new File(AndroidApp.rootDir, AndroidApp.updatesDir + "/" + dir + "/a.txt");
		assertTrue(file.isFile());
		assertEquals("true", call("fso/0/exists/" + enc(dir + "/a.txt")));
		assertEquals(text, call("fso/0/read/" + enc(dir + "/a.txt")));
		// list answers a JSON array of the names in the folder.
		assertEquals("[\"a.txt\"]", call("fso/0/list/" + enc(dir)));
		// a folder goes with everything in it
		assertEquals("true", call("fso/0/remove/" + enc(dir)));
		assertFalse(file.getParentFile().exists());
		assertEquals("false", call("fso/0/exists/" + enc(dir + "/a.txt")));
	}

	@Test
	public void deleteFilesKeepsTheFolderUnlessAskedToDeleteIt() throws Exception {
		File dir = new File(AndroidApp.rootDir, "del" + System.nanoTime());
		new File(dir, "sub").mkdirs();
		new FileOutputStream(new File(dir, "sub/a.txt")).close();
		new FileOutputStream(new File(dir, "b.txt")).close();
		FileSystemObject fso = new FileSystemObject(app);
		// With false, the contents go, nested folder included, and dir itself stays as an empty
		// folder; the call with true then removes dir as well.
		assertTrue(fso.deleteFiles(dir, false));
		assertTrue(dir.isDirectory());
		assertEquals(0, dir.list().length);
		assertTrue(fso.deleteFiles(dir, true));
		assertFalse(dir.exists());
	}

	@Test
	public void dbiExecsWithBoundParamsAndQueriesRowsBack() throws Exception {
		String t = "t" + System.nanoTime();
		assertEquals("true", call("dbi/0/exec/" + enc("create table " + t + " (name text, n integer, x real)")));
		// The second segment is a JSON array bound to the ? marks in order. The quote and
		// semicolon in the name are stored as plain text, which the later query shows by returning
		// the name unchanged from a table that still exists.
		assertEquals("true", call("dbi/0/exec/" + enc("insert into " + t + " values (?, ?, ?)")
				+ "/" + enc("[\"O'Neil; drop table " + t + "\", 3, null]")));
		assertEquals("true", call("dbi/0/exec/" + enc("insert into " + t + " values ('b', 4, 1.5)")));
		// Rows come back as JSON objects keyed by column name, with SQL NULL as null and integer
		// and real columns as JSON numbers.
		assertEquals("[{\"name\":\"O'Neil; drop table " + t + "\",\"n\":3,\"x\":null}]",
				call("dbi/0/query/" + enc("select * from " + t + " where n = ?") + "/" + enc("[3]")));
		assertEquals("[{\"name\":\"b\",\"n\":4,\"x\":1.5}]",
				call("dbi/0/query/" + enc("select * from " + t + " where x > 1")));
		// close, and the next call opens the database again
		assertEquals("true", call("dbi/0/close"));
		// A count of 2 shows both inserts were kept and the table outlived the close.
		assertEquals("[{\"c\":2}]", call("dbi/0/query/" + enc("select count(*) c from " + t)));
	}

	@Test
	public void execScriptRollsBackWholeScriptOnBadStatement() throws Exception {
		String t = "s" + System.nanoTime();
		// sqlite_master lists the table only once its create statement has committed.
		String tables = "dbi/0/query/" + enc("select name from sqlite_master where name = ?") + "/" + enc("[\"" + t + "\"]");
		assertEquals("[]", call(tables));
		// The third statement fails on a missing table, so false must also undo the create and the
		// first insert, leaving the table absent.
		assertFalse(app.database.execScript("create table " + t + " (a);\ninsert into " + t + " values (1);\ninsert into nosuch values (2);"));
		assertEquals("[]", call(tables));
		// The same script, with a valid last line and a trailing newline, commits all three
		// statements.
		assertTrue(app.database.execScript("create table " + t + " (a);\ninsert into " + t + " values (1);\ninsert into " + t + " values (2);\n"));
		assertEquals("[{\"c\":2}]", call("dbi/0/query/" + enc("select count(*) c from " + t)));
	}

	@Test
	public void wrongCallsAnswerFalseWithLastError() throws Exception {
		assertEquals("false", call("fso/0/nosuch/x"));
		assertEquals("fso.nosuch not found", call("fso/0/lastError"));
		// The second read is empty, so lastError clears once it has been read.
		assertEquals("", call("fso/0/lastError"));
		// write with only one argument fails with its usage text instead of writing an empty file.
		assertEquals("false", call("fso/0/write/only.txt"));
		assertEquals("Usage: fso.write(path, text)", call("fso/0/lastError"));
		assertEquals("false", call("fso/0/read/" + enc("nosuch" + System.nanoTime() + ".txt")));
		// Reading a missing file fails with some message; its exact wording is not checked.
		assertTrue(call("fso/0/lastError").length() > 0);
		assertEquals("false", call("dbi/0/nosuch"));
		assertEquals("dbi.nosuch not found", call("dbi/0/lastError"));
		assertEquals("false", call("dbi/0/query"));
		assertEquals("Usage: dbi.query(sql, params=null)", call("dbi/0/lastError"));
		// An error from the SQL engine itself reaches lastError, so the message names the missing
		// table.
		assertEquals("false", call("dbi/0/exec/" + enc("insert into nosuch values (1)")));
		assertTrue(call("dbi/0/lastError").contains("nosuch"));
	}
}
