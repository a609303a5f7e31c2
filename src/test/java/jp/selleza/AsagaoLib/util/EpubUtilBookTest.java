/*
 * Builds small EPUB archives in the app's EPUB folder, runs EpubUtil over them under Robolectric,
 * and checks the files it writes into each book's cache folder. Every test starts from
 * setUpGlobal, which puts the shared ComGlobal singleton back into horizontal, non-fixed mode with
 * known CSS and JS names, so settings one test leaves behind do not reach the next. The epub2,
 * epub3 and fixed builders are static so EpubUtilTocTest can reuse them. The footnote and spread
 * checks run DecompEpub first because they read pages it has already rewritten in the cache.
 * Threaded calls report through a main-looper Handler that the tests idle by hand.
 */
package jp.selleza.AsagaoLib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import jp.selleza.AsagaoLib.ComGlobal;
import jp.selleza.AsagaoLib.TestBooks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Preparing a book (DecompEpub, AnalyzeEpub), unpacking entries, footnotes and fixed-layout spreads. */
@RunWith(RobolectricTestRunner.class)
public class EpubUtilBookTest {
	/**
	 * This is an unfinished opening tag: callers append the version and close the attribute and
	 * tag, as in OPF_NS + "3.0\">", before the metadata block.
	 */
	static final String OPF_NS = "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"";
	static final String DC_NS = "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">";

	/**
	 * The ComGlobal singleton that EpubUtil also reads; tests both configure it and read results
	 * from it.
	 */
	private ComGlobal gl;
	private Context cont;

	/** The reader app's set-up: folders and flags, then the CSS and JS names AnalyzeEpub writes. */
	public static ComGlobal setUpGlobal() {
		// This marks external storage as mounted for every test that calls setUpGlobal, instead of
		// Robolectric's default state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ComGlobal gl = ComGlobal.getInstance();
		// The singleton outlives a test, so the mode, the inserted vertical font and the fixed
		// flags are each reset explicitly here.
		gl.updateVerticalMode(false);
		gl.setFuncRendInsVFont(false);
		gl.setFixedFlg(0);
		gl.UpdateParam();
		gl.setCssFile("/css/main.css");
		gl.setVerticalFCssFile("/css/vertical.css");
		gl.setDefaultFontCssFile("/css/font.css");
		gl.setDefaultParamCssFile("/css/param.css");
		gl.setForceCssFile("/css/force.css");
		gl.setJSFile("main.js");
		gl.setDisplayW(800);
		gl.setDisplayH(1280);
		return gl;
	}

	@Before
	public void setUp() {
		gl = setUpGlobal();
		// This is the Robolectric application, passed as the Context to DecompEpub and
		// AnalyzeEpub.
		cont = RuntimeEnvironment.getApplication();
	}

	/**
	 * This wraps head and body markup in an XHTML document that declares both the XHTML and OPS
	 * namespaces, so epub:type attributes in the body are valid. The newline after </head> is
	 * separate from the "<head>\n<meta" that the first test expects EpubUtil to insert.
	 */
	static String page(String head, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\""
				+ " xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>t</title>" + head
				+ "</head>\n<body>" + body + "</body></html>";
	}

	/**
	 * Every item made here has the XHTML media type; the NCX item is written out by hand instead.
	 */
	static String item(String id, String href) {
		return "<item id=\"" + id + "\" href=\"" + href + "\" media-type=\"application/xhtml+xml\"/>";
	}

	/** EPUB 2: an NCX with a nested entry and a page list, a stylesheet, a picture and three pages. */
	static File epub2(File file) throws IOException {
		// The href is relative to OEBPS/text/, so it resolves to OEBPS/style.css.
		String css = "<link rel=\"stylesheet\" type=\"text/css\" href=\"../style.css\"/>";
		// The first path names the package file, and the rest are path/content pairs. cover.xhtml
		// and ch(3).xhtml are in the archive but not in the manifest. ch(3) checks a name
		// containing parentheses, and cover is analysed by hand later. style.css carries a
		// font-size and an -epub-writing-mode, which the rewrite is checked against.
		return TestBooks.epub(file, "OEBPS/content.opf",
				"OEBPS/content.opf", OPF_NS + "2.0\">" + DC_NS + "<dc:title>Book Two</dc:title>"
						+ "<dc:creator>Writer</dc:creator></metadata><manifest>"
						+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
						+ item("c1", "text/ch1.xhtml") + item("c2", "text/ch2.xhtml")
						+ "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
				"OEBPS/toc.ncx", "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><docTitle><text>Book Two</text></docTitle><navMap>"
						+ "<navPoint id=\"a\"><navLabel><text>Chapter 1</text></navLabel><content src=\"text/ch1.xhtml\"/>"
						+ "<navPoint id=\"b\"><navLabel><text>Section 1.1</text></navLabel>"
						+ "<content src=\"text/ch1.xhtml#s1\"/></navPoint></navPoint>"
						+ "<navPoint id=\"c\"><navLabel><text>Chapter 2</text></navLabel><content src=\"text/ch2.xhtml\"/>"
						+ "</navPoint></navMap><pageList><pageTarget type=\"normal\" value=\"1\"><navLabel><text>1</text></navLabel>"
						+ "<content src=\"text/ch1.xhtml\"/></pageTarget></pageList></ncx>",
				"OEBPS/style.css", "body { font-family: serif; font-size: 12px; }\n.v { -epub-writing-mode: vertical-rl; }",
				"OEBPS/img/pic.png", TestBooks.png(40, 30),
				"OEBPS/text/cover.xhtml", page(css, "<img src=\"../img/pic.png\"/>"),
				"OEBPS/text/ch1.xhtml", page(css, "<h1 id=\"s1\">One</h1><p><img src=\"../img/pic.png\"/></p>"),
				"OEBPS/text/ch2.xhtml", page("", "<p>Two</p>"),
				"OEBPS/text/ch(3).xhtml", page(css, "<p>Three</p>"));
	}

	/** EPUB 3: a nav document with a backmatter landmark and a page with an aside and two div footnotes. */
	static File epub3(File file) throws IOException {
		// The <b> inside the first link checks that a title with markup is flattened to "Part
		// One". The nested list adds the Note entry. The footnote aside holds an escaped "<" and a
		// link, so getFootNote must return the markup unchanged.
		return TestBooks.epub(file, "OEBPS/package.opf",
				"OEBPS/package.opf", OPF_NS + "3.0\">" + DC_NS + "<dc:title>Book Three</dc:title></metadata><manifest>"
						+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
						+ item("p1", "p1.xhtml") + item("p2", "p2.xhtml")
						+ "</manifest><spine><itemref idref=\"p1\"/><itemref idref=\"p2\"/></spine></package>",
				"OEBPS/nav.xhtml", page("", "<nav epub:type=\"toc\"><ol><li><a href=\"p1.xhtml\">Part <b>One</b></a>"
						+ "<ol><li><a href=\"p1.xhtml#n1\">Note</a></li></ol></li>"
						+ "<li><a href=\"p2.xhtml\">Part Two</a></li></ol></nav>"
						+ "<nav epub:type=\"landmarks\"><ol><li><a epub:type=\"backmatter\" href=\"p2.xhtml\">Back</a></li></ol></nav>"),
				"OEBPS/p1.xhtml", page("", "<p>Text<a epub:type=\"noteref\" href=\"#n1\">*1</a></p>"
						+ "<aside epub:type=\"footnote\" id=\"n1\">a &lt; b, <a href=\"http://example.com/\">site</a></aside>"
						+ "<div epub:type=\"footnote\" id=\"n2\">Second</div><div epub:type=\"footnote\" id=\"x\">Third</div>"),
				"OEBPS/p2.xhtml", page("", "<p>Two</p>"));
	}

	/** Fixed layout: four pages whose viewports differ in size. */
	static File fixed(File file) throws IOException {
		// The spine gives p0 no spread property and then left, right and left for p1 to p3. The
		// viewports are 600x800, 600x800, 500x900 and 600x850, and the spread widths and heights
		// below are built from these sizes.
		return TestBooks.epub(file, "OEBPS/package.opf",
				"OEBPS/package.opf", OPF_NS + "3.0\">" + DC_NS + "<dc:title>Fixed Book</dc:title>"
						+ "<dc:creator>Painter</dc:creator><dc:date>2013-05-06</dc:date>"
						+ "<meta property=\"rendition:layout\">pre-paginated</meta>"
						+ "<meta property=\"rendition:orientation\">portrait</meta>"
						+ "<meta property=\"rendition:spread\">both</meta></metadata><manifest>"
						+ item("p0", "p0.xhtml") + item("p1", "p1.xhtml") + item("p2", "p2.xhtml") + item("p3", "p3.xhtml")
						+ "</manifest><spine><itemref idref=\"p0\"/><itemref idref=\"p1\" properties=\"page-spread-left\"/>"
						+ "<itemref idref=\"p2\" properties=\"page-spread-right\"/>"
						+ "<itemref idref=\"p3\" properties=\"page-spread-left\"/></spine></package>",
				"OEBPS/p0.xhtml", page(viewport(600, 800), "<div>P0</div>"),
				"OEBPS/p1.xhtml", page(viewport(600, 800), "<div>P1</div>"),
				"OEBPS/p2.xhtml", page(viewport(500, 900), "<div>P2</div>"),
				"OEBPS/p3.xhtml", page(viewport(600, 850), "<div>P3</div>"));
	}

	private static String viewport(int w, int h) {
		return "<meta name=\"viewport\" content=\"width=" + w + ", height=" + h + "\"/>";
	}

	/**
	 * This reads a whole file as UTF-8. It is also used to check files that EpubUtil wrote.
	 */
	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	/**
	 * The cache folder is named after the archive without ".epub": book2.epub unpacks into
	 * <root><cache dir>book2.
	 */
	private String cacheDir(String book) {
		return gl.getRootDir() + gl.getEPubCacheDir() + book;
	}

	private File inEpubDir(String name) {
		return new File(gl.getEPubDir(), name);
	}

	@Test
	public void decompEpubPreparesPagesCssAndAnalyzeInfo() throws Exception {
		File book = epub2(inEpubDir("book2.epub"));
		EpubUtil util = new EpubUtil();
		// DecompEpub unpacks into cacheDir("book2") and rewrites each page in place.
		util.DecompEpub(book.getPath(), cont);

		String dir = cacheDir("book2");
		String ch1 = read(dir + "/OEBPS/text/ch1.xhtml");
		assertTrue(ch1.contains("<head>\n<meta name=\"viewport\" content=\"width=device-width,target-densitydpi=medium-dpi\" />"));
		assertTrue(ch1.contains("href=\"file://" + gl.getRootDir() + "/css/main.css\" id=\"maincss\""));
		assertTrue(ch1.contains("src=\"file:///android_asset/main.js\""));
		// Each img is wrapped in a link whose href ends with the picture's absolute cache path.
		// The link sets border 0, and the img keeps its relative src.
		assertTrue(ch1.contains("<a href=\"http://hogehoge.image" + dir + "/OEBPS/img/pic.png\"><img border=\"0\" src=\"../img/pic.png\""));
		// A ".list" file beside each page records the absolute paths of the pictures it uses.
		assertTrue(read(dir + "/OEBPS/text/ch1.xhtml.list").contains("<File>" + dir + "/OEBPS/img/pic.png</File>"));
		// ch(3).xhtml is outside the spine and has parentheses in its name, yet it is still
		// rewritten.
		assertTrue(read(dir + "/OEBPS/text/ch(3).xhtml").contains("id=\"maincss\""));
		// The stylesheet is rewritten: extra families surround serif, -epub-writing-mode gets a
		// -webkit- copy, and font-size declarations are removed.
		String css = read(dir + "/OEBPS/style.css");
		assertTrue(css.contains("font-family:'himawari-force-font', 'himawari-serif', serif, 'himawari-font'"));
		assertTrue(css.contains("-webkit-writing-mode: vertical-rl"));
		assertFalse(css.contains("font-size"));
		// analyzeinfo.txt is stamped with version 31 and records each page by its absolute cache
		// path.
		String info = read(dir + "/analyzeinfo.txt");
		assertTrue(info.contains("<version>31</version>"));
		assertTrue(info.contains("src=\"" + dir + "/OEBPS/text/ch1.xhtml\""));
		assertTrue(new File(dir + "/OEBPS/toc.ncx").exists());

		String cover = dir + "/OEBPS/text/cover.xhtml";
		// Analysing one page with flag 0: the cover, which holds only a picture, gets a max-width
		// of 600px and loses its stylesheet link.
		util.AnalyzeEpub(cover, cont, "cover.xhtml", 0);
		assertTrue(read(cover).contains("max-width:600px;"));
		assertFalse(read(cover).contains("<link"));
	}

	@Test
	public void decompEpubFollowsTheVerticalFontModeAndResetsCssOnlyWhenTheStoredModeDiffers() throws Exception {
		String book = epub2(inEpubDir("book2.epub")).getPath();
		// The mode is switched before the first open, so that open stores vertical mode. The
		// second open with the same settings must then leave the reset flag false.
		gl.updateVerticalMode(true);
		new EpubUtil().DecompEpub(book, cont);
		EpubUtil util = new EpubUtil();
		util.DecompEpub(book, cont);
		assertFalse(util.getResetCSSFlg());

		// Turning on the inserted vertical font makes the stored mode differ, so this open resets
		// the CSS. The stylesheet then uses the vertical font, and pages link vertical.css with no
		// font CSS.
		gl.setFuncRendInsVFont(true);
		util = new EpubUtil();
		util.DecompEpub(book, cont);
		assertTrue(util.getResetCSSFlg());
		String dir = cacheDir("book2");
		assertTrue(read(dir + "/OEBPS/style.css").contains("font-family: 'himawari-vertical'"));
		String ch1 = read(dir + "/OEBPS/text/ch1.xhtml");
		assertTrue(ch1.contains("/css/vertical.css\" id=\"maincss_vertical\""));
		assertFalse(ch1.contains("fontcss"));
		// A third open with unchanged settings matches the stored mode again, so no reset happens.
		util = new EpubUtil();
		util.DecompEpub(book, cont);
		assertFalse(util.getResetCSSFlg());
		// Each open rewrites analyzeinfo.txt with one record a file.
		String info = read(dir + "/analyzeinfo.txt");
		// indexOf equals lastIndexOf only when ch1 appears exactly once after four opens.
		assertEquals(info.indexOf("/text/ch1.xhtml\""), info.lastIndexOf("/text/ch1.xhtml\""));
	}

	/**
	 * UnzipEpub works on another thread and posts its result to the handler. The loop idles the
	 * main looper up to 500 times with 10 ms waits, about five seconds, so the posted message is
	 * delivered. It returns null if nothing arrives. The one-element array lets the anonymous
	 * handler store the object.
	 */
	private Object unzip(String book, Item_UtilEpub item) throws InterruptedException {
		final Object[] got = new Object[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got[0] = msg.obj;
			}
		};
		new EpubUtil().UnzipEpub(handler, book, item);
		for (int i = 0; i < 500 && got[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return got[0];
	}

	/**
	 * fileDir is the folder inside the archive, with a trailing slash, and fileName is the entry
	 * name within it.
	 */
	private static Item_UtilEpub entry(String dir, String name) {
		Item_UtilEpub item = new Item_UtilEpub();
		item.setFileDir(dir);
		item.setFileName(name);
		return item;
	}

	@Test
	public void unzipEpubExtractsTheItemOnAThread() throws Exception {
		File book = epub2(inEpubDir("book2.epub"));
		Item_UtilEpub item = entry("OEBPS/img/", "pic.png");
		// Both the posted object and the item's DLFlg become 1001, and the extracted file has
		// exactly the generated PNG's length.
		assertEquals(1001, unzip(book.getPath(), item));
		assertEquals(1001, item.getDLFlg());
		File out = new File(cacheDir("book2") + "/OEBPS/img/pic.png");
		assertEquals(TestBooks.png(40, 30).length, out.length());
	}

	@Test
	public void entriesLeadingOutsideTheCacheFolderAreSkipped() throws Exception {
		// The entry names climb out with "../", either directly or after entering a folder, as in
		// "a/../../".
		File book = TestBooks.epub(inEpubDir("evil.epub"), "content.opf",
				"../escape.css", "p { color: red; }", "../escape.txt", "x", "a/../../escape.xhtml", page("", ""));
		// DecompEpub must not create any of these entries next to the book folders in the cache
		// parent.
		new EpubUtil().DecompEpub(book.getPath(), cont);
		String parent = gl.getRootDir() + gl.getEPubCacheDir();
		assertFalse(new File(parent, "escape.css").exists());
		assertFalse(new File(parent, "escape.txt").exists());
		assertFalse(new File(parent, "escape.xhtml").exists());

		Item_UtilEpub item = entry("../", "escape.txt");
		// UnzipEpub still posts 1001 for a climbing entry but leaves DLFlg at 0 and writes
		// nothing. The posted message alone therefore does not show that extraction happened.
		assertEquals(1001, unzip(book.getPath(), item));
		assertEquals(0, item.getDLFlg());
		assertFalse(new File(parent, "escape.txt").exists());
	}

	@Test
	public void getFootNoteTakesTheNoteAndTheNoterefTitleFromAPreparedPage() throws Exception {
		File book = epub3(inEpubDir("book3.epub"));
		EpubUtil util = new EpubUtil();
		util.DecompEpub(book.getPath(), cont);
		String p1 = cacheDir("book3") + "/OEBPS/p1.xhtml";

		// Notes are looked up by "#id" in the prepared page and returned as stored inner markup.
		// This works for an aside and for div notes, including one whose id is just "x".
		assertEquals("a &lt; b, <a href=\"http://example.com/\">site</a>", util.getFootNote(p1, "#n1"));
		// The title is the text of the noteref link, read right after the #n1 lookup.
		assertEquals("*1", util.getFootNoteTitle());
		assertEquals("Second", util.getFootNote(p1, "#n2"));
		assertEquals("Third", util.getFootNote(p1, "#x"));
	}

	/**
	 * The title and file are both set to the page's file name. Pages that share a page number form
	 * one spread.
	 */
	private static Item_FixedInfo fixedPage(String file, int no, int spread) {
		Item_FixedInfo info = new Item_FixedInfo();
		info.setTitle(file);
		info.setFile(file);
		info.setPageNo(no);
		info.setSpreadFlg(spread);
		return info;
	}

	@Test
	public void spreadsAreWrittenSideBySideAndSpreadPagesWrapped() throws Exception {
		File book = fixed(inEpubDir("fixed.epub"));
		ArrayList<Item_FixedInfo> info = new ArrayList<Item_FixedInfo>();
		// p1 and p2 share page number 1, so they form a spread. p0 and p3 each stand alone.
		info.add(fixedPage("p0.xhtml", 0, 273));
		info.add(fixedPage("p1.xhtml", 1, 1));
		info.add(fixedPage("p2.xhtml", 1, 8));
		info.add(fixedPage("p3.xhtml", 2, 1));
		EpubUtil util = new EpubUtil();
		util.setFixedInfo(info);
		util.DecompEpub(book.getPath(), cont);
		String base = cacheDir("fixed") + "/OEBPS/";
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();

		// This writes one fixed_spreadN.xhtml into base for each page number.
		util.makePageSpreadHtml(act, book.getPath(), base, 0);
		String spread = base + "/fixed_spread1.xhtml";
		// p1 and p2 sit in adjacent cells of 600px and 500px. The spread is 600 + 500 = 1100 wide
		// and max(800, 900) = 900 high.
		assertTrue(read(spread).contains("width=\"600px\" > \n<div>P1</div></td> \n<td style=\"padding:0px;\" width=\"500px\" > \n<div>P2</div></td>"));
		assertEquals(1100, util.getSpreadPageWidth(spread));
		assertEquals(900, util.getSpreadPageHeight(spread));
		String center = base + "/fixed_spread0.xhtml";
		// The lone p0 follows an empty 300px cell before its 600px cell, and its spread is
		// reported as 1200 wide.
		assertTrue(read(center).contains("width=\"300px\"> \n</td> \n<td style=\"padding:0px;\" width=\"600px\" > \n<div>P0</div></td>"));
		assertEquals(1200, util.getSpreadPageWidth(center));
		// A lone page after a taller spread keeps its own height.
		assertEquals(1200, util.getSpreadPageWidth(base + "/fixed_spread2.xhtml"));
		assertEquals(850, util.getSpreadPageHeight(base + "/fixed_spread2.xhtml"));

		// This rewrites each page in place into a table cell sized by its own viewport, and writes
		// fixedSpreadInfo.txt stamped with version 31.
		util.updatePageFixedHtml(act, book.getPath(), base, 0);
		assertTrue(read(base + "p2.xhtml").contains("width=\"500px\" height=\"900px\">\n<div>P2</div></td>\n</tr>\n</table>\n</body>"));
		assertTrue(read(base + "/fixedSpreadInfo.txt").contains("<version>31</version>"));
	}
}
