/*
 * Checks how EpubUtil reads package metadata, container information and tables of contents, using
 * archives from EpubUtilBookTest's builders or built directly with TestBooks. getEpubMetadata and
 * checkContainerInfo report through the ComGlobal singleton, so the assertions read gl after each
 * call. makeTocList returns Item_Contents entries whose level shows their source: 0 and up from an
 * NCX, -2 from an EPUB 3 nav, and -1 from the spine fallback. Tests that read a nav set
 * EpubGlobal's current folder first, because that singleton keeps whatever an earlier test left.
 */
package jp.selleza.AsagaoLib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import jp.selleza.AsagaoLib.ComGlobal;
import jp.selleza.AsagaoLib.EpubGlobal;
import jp.selleza.AsagaoLib.TestBooks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Book metadata, container information and the table of contents. */
@RunWith(RobolectricTestRunner.class)
public class EpubUtilTocTest {
	private ComGlobal gl;

	@Before
	public void setUp() {
		gl = EpubUtilBookTest.setUpGlobal();
	}

	/** An EPUB 3 package whose manifest holds the nav document and the given items. */
	private static String navPackage(String items, String spine) {
		return EpubUtilBookTest.OPF_NS + "3.0\"><manifest>"
				+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
				+ items + "</manifest>" + spine + "</package>";
	}

	private static void assertEntry(Item_Contents item, String title, String file, int level, int listNo) {
		assertEquals(title, item.getTitle());
		assertEquals(file, item.getFile());
		assertEquals(level, item.getLevel());
		assertEquals(listNo, item.getListNo());
	}

	@Test
	public void getEpubMetadataGivesTitleAndSetsCreatorDateAndFixedFlags() throws Exception {
		EpubUtilBookTest.fixed(new File(gl.getEPubDir(), "fixed.epub"));
		File book2 = EpubUtilBookTest.epub2(new File(gl.getEPubDir(), "book2.epub"));
		EpubUtil util = new EpubUtil();

		// One call returns the title and, as side effects, stores the creator, date, fixed flags,
		// content root and OPF path in gl.
		assertEquals("Fixed Book", util.getEpubMetadata("fixed.epub"));
		assertEquals("Painter", gl.getCreator());
		assertEquals("2013-05-06", gl.getPubDate());
		// The fixed flags are checked as the bitwise OR of three values, so this package sets
		// several bits at once.
		assertEquals(1 | 256 | 69632, gl.getFixedFlg());
		assertEquals("OEBPS/", gl.getContentRoot());
		assertEquals("OEBPS/package.opf", gl.getContentOPF());

		// book2 has no date or rendition metadata, so the flags go back to 0 and the date to
		// empty. Values from the previous book do not carry over.
		assertEquals("Book Two", util.getEpubMetadata("book2.epub"));
		assertEquals(0, gl.getFixedFlg());
		assertEquals("", gl.getPubDate());

		// Reading the container sets the OPF path, and the content root is its folder, "OEBPS/".
		assertTrue(util.checkContainerInfo(book2.getPath()));
		assertEquals("OEBPS/content.opf", gl.getContentOPF());
		assertEquals("OEBPS/", gl.getContentRoot());
	}

	@Test
	public void makeTocListReadsTheEpub2Ncx() throws Exception {
		File book = EpubUtilBookTest.epub2(new File(gl.getEPubDir(), "book2.epub"));
		EpubUtil util = new EpubUtil();
		ArrayList<Item_Contents> toc = util.makeTocList(book.getPath());

		// The NCX is flattened depth first. The nested Section gets level 1, and its title is
		// prefixed with an ideographic space. listNo follows the spine position of the entry's
		// file, so ch1 and its section both get 0.
		assertEquals(3, toc.size());
		assertEntry(toc.get(0), "Chapter 1", "text/ch1.xhtml", 0, 0);
		assertEntry(toc.get(1), "\u3000Section 1.1", "text/ch1.xhtml#s1", 1, 0);
		assertEntry(toc.get(2), "Chapter 2", "text/ch2.xhtml", 0, 1);
		// getTocListItem is one-based: 1 for ch1, and 3 for ch2 even with a fragment the TOC
		// lacks.
		assertEquals(3, util.getTocListItem("text/ch2.xhtml#x"));
		assertEquals(1, util.getTocListItem("text/ch1.xhtml"));
	}

	@Test
	public void makeTocListReadsTheEpub3Nav() throws Exception {
		File book = EpubUtilBookTest.epub3(new File(gl.getEPubDir(), "book3.epub"));
		EpubGlobal.getInstance().setCurrentDir(gl.getRootDir() + gl.getEPubCacheDir() + "book3/OEBPS");
		EpubUtil util = new EpubUtil();
		ArrayList<Item_Contents> toc = util.makeTocList(book.getPath());

		// Nav entries are all level -2, without indenting for nesting. The landmark adds Back with
		// a leading "/" and listNo 2.
		assertEquals(4, toc.size());
		assertEntry(toc.get(0), "Part One", "p1.xhtml", -2, 0);
		assertEntry(toc.get(1), "Note", "p1.xhtml#n1", -2, 0);
		assertEntry(toc.get(2), "Part Two", "p2.xhtml", -2, 1);
		assertEntry(toc.get(3), "Back", "/p2.xhtml", -2, 2);
		assertEquals(3, util.getTocListItem("p2.xhtml"));

		// The book's folder is taken off as it is named, parentheses and all.
		book = EpubUtilBookTest.epub3(new File(gl.getEPubDir(), "book(3).epub"));
		EpubGlobal.getInstance().setCurrentDir(gl.getRootDir() + gl.getEPubCacheDir() + "book(3)/OEBPS");
		toc = new EpubUtil().makeTocList(book.getPath());
		assertEntry(toc.get(2), "Part Two", "p2.xhtml", -2, 1);
		assertEntry(toc.get(3), "Back", "/p2.xhtml", -2, 2);
	}

	@Test
	public void makeTocListEndsAtANavCutShortInsideALink() throws Exception {
		final File book = TestBooks.epub(new File(gl.getEPubDir(), "cut.epub"), "package.opf",
				"package.opf", navPackage(EpubUtilBookTest.item("p1", "p1.xhtml"), "<spine><itemref idref=\"p1\"/></spine>"),
				"nav.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
						+ "<nav epub:type=\"toc\"><ol><li><a href=\"p1.xhtml\">Part");
		// This clears the folder left in EpubGlobal by an earlier test.
		EpubGlobal.getInstance().setCurrentDir("");
		// Read aside, so that a read which never ends fails the test instead of hanging it.
		final ArrayList<ArrayList<Item_Contents>> got = new ArrayList<ArrayList<Item_Contents>>();
		// The thread is a daemon, so a reader that never returns does not keep the JVM alive after
		// join gives up at 20 seconds.
		Thread reader = new Thread(() -> got.add(new EpubUtil().makeTocList(book.getPath())));
		reader.setDaemon(true);
		reader.start();
		reader.join(20000);

		// One result with one entry shows the cut-off link still yields its partial title, "Part".
		assertEquals(1, got.size());
		assertEquals(1, got.get(0).size());
		assertEntry(got.get(0).get(0), "Part", "p1.xhtml", -2, 0);
	}

	@Test
	public void makeTocListFallsBackToTheSpineWhenTheNavHasNoToc() throws Exception {
		File book = TestBooks.epub(new File(gl.getEPubDir(), "notoc.epub"), "package.opf",
				"package.opf", navPackage(EpubUtilBookTest.item("p1", "p1.xhtml") + EpubUtilBookTest.item("p2", "p2.xhtml"),
						"<spine><itemref idref=\"p1\"/><itemref idref=\"p2\"/></spine>"),
				"nav.xhtml", EpubUtilBookTest.page("", "<nav epub:type=\"page-list\"><ol><li><a href=\"p2.xhtml\">2</a></li></ol></nav>"));
		EpubGlobal.getInstance().setCurrentDir("");
		ArrayList<Item_Contents> toc = new EpubUtil().makeTocList(book.getPath());

		// With only a page-list nav, entries come from the spine: titles are the item ids, the
		// level is -1, and listNo is the spine index.
		assertEquals(2, toc.size());
		assertEntry(toc.get(0), "p1", "p1.xhtml", -1, 0);
		assertEntry(toc.get(1), "p2", "p2.xhtml", -1, 1);

		// An empty spine as well leaves an empty TOC.
		book = TestBooks.epub(new File(gl.getEPubDir(), "empty.epub"), "package.opf",
				"package.opf", navPackage("", "<spine/>"),
				"nav.xhtml", EpubUtilBookTest.page("", "<nav epub:type=\"toc\"><ol/></nav>"));
		assertEquals(0, new EpubUtil().makeTocList(book.getPath()).size());
	}
}
