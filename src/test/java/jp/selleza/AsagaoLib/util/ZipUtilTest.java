/*
 * Exercises ZipUtil as a plain JUnit test on small archives that TestBooks.zip builds in a
 * temporary folder. A ZipUtil holds an archive path and a current entry name, which setEntryName
 * changes, and reads and writes act on that entry. Writes replace only that entry, a null string
 * removes it, and a failed write leaves the archive unchanged with no ".tmp" file behind.
 */
package jp.selleza.AsagaoLib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jp.selleza.AsagaoLib.TestBooks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading and writing archive entries with ZipUtil. */
public class ZipUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File archive() throws Exception {
		// The archive holds two entries: x.txt containing "ex", and a/b/c.txt containing "deep".
		return TestBooks.zip(new File(tmp.getRoot(), "a.zip"), "x.txt", "ex", "a/b/c.txt", "deep");
	}

	@Test
	public void zipUtilReadsEntriesAndWritesOne() throws Exception {
		File zip = archive();
		ZipUtil z = new ZipUtil(zip.getPath(), "x.txt");
		assertEquals("ex", z.readString());
		z.setEntryName("a/b/c.txt");
		assertArrayEquals("deep".getBytes("UTF-8"), z.unzipOnMemory(3));

		File out = tmp.newFolder("out");
		// The constructor's entry name is empty here. unzipEx matches entries by the final name
		// c.txt and keeps their folder path under out.
		assertTrue(new ZipUtil(zip.getPath(), "").unzipEx(out.getPath(), "c.txt"));
		assertEquals("deep", new String(Files.readAllBytes(new File(out, "a/b/c.txt").toPath()), "UTF-8"));

		// This replaces only a/b/c.txt; x.txt still reads "ex" afterwards.
		assertTrue(z.writeString("new"));
		assertArrayEquals("new".getBytes("UTF-8"), z.unzipOnMemory(3));
		z.setEntryName("x.txt");
		assertEquals("ex", z.readString());
	}

	@Test
	public void writesReplaceOrDropOnlyTheirEntryAndAFailedOneKeepsTheArchive() throws Exception {
		File zip = archive();
		ZipUtil z = new ZipUtil(zip.getPath(), "x.txt");

		// An offset of 0 with length 10 runs past the three-byte array, so the write fails.
		assertFalse(z.writeByteArray("new".getBytes("UTF-8"), 0, 10));
		assertEquals("ex", z.readString());
		assertFalse(new File(zip.getPath() + ".tmp").exists());
		assertTrue(z.writeString("ex2"));
		assertEquals("ex2", z.readString());
		// A null string removes the entry, leaving only a/b/c.txt, so reading x.txt into memory
		// gives null.
		assertTrue(z.writeString(null));
		assertEquals(Arrays.asList("a/b/c.txt"), Arrays.asList(z.list()));
		assertNull(z.unzipOnMemory(3));
		z.setEntryName("a/b/c.txt");
		assertEquals("deep", z.readString());
	}

	@Test
	public void unzipExSkipsAnEntryLeadingOutsideTheFolder() throws Exception {
		File zip = TestBooks.zip(new File(tmp.getRoot(), "evil.zip"), "../evil/c.txt", "bad", "in/c.txt", "good");
		File out = tmp.newFolder("out");

		// unzipEx still reports true, but only the entry that stays inside out is written.
		assertTrue(new ZipUtil(zip.getPath(), "").unzipEx(out.getPath(), "c.txt"));
		assertTrue(new File(out, "in/c.txt").exists());
		assertFalse(new File(tmp.getRoot(), "evil").exists());
	}
}
