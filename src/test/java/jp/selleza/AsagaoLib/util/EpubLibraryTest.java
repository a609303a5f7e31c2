/*
 * Exercises EpubUtil on small EPUBs built in a temporary folder. It covers cover thumbnails
 * written into the RSS cache, style sheets copied into the Misc folder, and the background cache
 * cleaner with and without a progress dialog. Each test resets the shared ComGlobal and creates
 * the folders first. Cache tests wait on the cleaner's thread through reflection before checking
 * what is left.
 */
package jp.selleza.AsagaoLib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import jp.selleza.AsagaoLib.ComGlobal;
import jp.selleza.AsagaoLib.TestBooks;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The cover, Misc files and cache cleaning of the EPUB library. */
@RunWith(RobolectricTestRunner.class)
public class EpubLibraryTest {
	/**
	 * One day in milliseconds, used to age files by setting their modified time.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ComGlobal gl;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		gl = ComGlobal.getInstance();
		gl.setParamPkgName("jp.selleza.asagao");
		gl.setParamEpubDir("/Books/asagao");
		gl.setSite(null);
		gl.UpdateParam();
		ComUtil.MakeDirs();
		ComUtil.MakeSiteDir();
	}

	/**
	 * The opf text starts inside the package tag with its version attribute and holds the metadata
	 * and manifest. The helper closes the tag and stores the OPF at OEBPS/content.opf, where the
	 * container points.
	 */
	private File book(String name, String opf, Object... entries) throws Exception {
		Object[] all = new Object[entries.length + 2];
		all[0] = "OEBPS/content.opf";
		all[1] = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" " + opf + "</package>";
		System.arraycopy(entries, 0, all, 2, entries.length);
		return TestBooks.epub(new File(tmp.getRoot(), name), "OEBPS/content.opf", all);
	}

	@Test
	public void getCoverWritesTheOpfCoverAbout100PixelsHighIntoTheRssCache() throws Exception {
		File epub = book("novel.epub", "version=\"2.0\"><metadata><meta name=\"cover\" content=\"cv\"/></metadata>"
				+ "<manifest><item id=\"cv\" href=\"img/cover.png\" media-type=\"image/png\"/></manifest>",
				"OEBPS/img/cover.png", TestBooks.png(300, 400));
		EpubUtil util = new EpubUtil();

		// Both cover tests run checkContainerInfo on the book before getCover.
		assertTrue(util.checkContainerInfo(epub.getPath()));
		assertEquals("novel.jpg", util.getCover(epub.getPath()));

		File jpg = new File(gl.getRootDir() + gl.getRssCacheDir(), "novel.jpg");
		byte[] head = java.nio.file.Files.readAllBytes(jpg.toPath());
		// A JPEG file starts with the bytes FF D8, so this checks the thumbnail was written as
		// JPEG.
		assertTrue("JPEG", (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8);
		BufferedImage img = ImageIO.read(jpg);
		// A 300 by 400 cover scaled to a height of 100 gives 300 × 100 / 400 = 75 wide; two pixels
		// of slack allow for rounding.
		assertTrue("height " + img.getHeight(), Math.abs(img.getHeight() - 100) <= 2);
		assertTrue("width " + img.getWidth(), Math.abs(img.getWidth() - 75) <= 2);
	}

	@Test
	public void getCoverTakesAnEpub3CoverImageItemAndGivesNullWithoutACover() throws Exception {
		// With no cover meta, the manifest item marked cover-image is chosen, so b.png at 50 by
		// 200 becomes 25 wide at height 100.
		File epub3 = book("three.epub", "version=\"3.0\"><metadata/><manifest>"
				+ "<item id=\"a\" href=\"a.png\" media-type=\"image/png\"/>"
				+ "<item id=\"b\" href=\"b.png\" media-type=\"image/png\" properties=\"cover-image\"/></manifest>",
				"OEBPS/a.png", TestBooks.png(10, 10), "OEBPS/b.png", TestBooks.png(50, 200));
		File bare = book("bare.epub", "version=\"3.0\"><metadata/><manifest>"
				+ "<item id=\"a\" href=\"a.png\" media-type=\"image/png\"/></manifest>",
				"OEBPS/a.png", TestBooks.png(10, 10));
		EpubUtil util = new EpubUtil();

		util.checkContainerInfo(epub3.getPath());
		assertEquals("three.jpg", util.getCover(epub3.getPath()));
		assertEquals(25, ImageIO.read(new File(gl.getRootDir() + gl.getRssCacheDir(), "three.jpg")).getWidth(), 2);

		// A book whose manifest marks no cover gives null and writes no thumbnail.
		util.checkContainerInfo(bare.getPath());
		assertNull(util.getCover(bare.getPath()));
		assertFalse(new File(gl.getRootDir() + gl.getRssCacheDir(), "bare.jpg").exists());
	}

	@Test
	public void getMiscExtractsTheBooksCssIntoItsMiscFolder() throws Exception {
		File epub = book("styled.epub", "version=\"3.0\"><metadata/><manifest/>",
				"OEBPS/css/main.css", "p{margin:0}", "OEBPS/side.css", "h1{}", "OEBPS/text.xhtml", "<html/>");
		File plain = book("plain.epub", "version=\"3.0\"><metadata/><manifest/>", "OEBPS/text.xhtml", "<html/>");

		// getMisc is expected to return 1 when css files were found, copying them flat into a
		// folder named after the book. It is expected to return 2 when there were none, with no
		// folder made.
		assertEquals(1, new EpubUtil().getMisc(epub.getPath(), "css"));
		File misc = new File(gl.getRootDir() + gl.getEPubMiscDir(), "styled");
		assertEquals("p{margin:0}", read(new File(misc, "main.css")));
		assertEquals("h1{}", read(new File(misc, "side.css")));
		assertFalse(new File(misc, "text.xhtml").exists());

		assertEquals(2, new EpubUtil().getMisc(plain.getPath(), "css"));
		assertFalse(new File(gl.getRootDir() + gl.getEPubMiscDir(), "plain").exists());
	}

	/** Book folders under the EPUB cache: one read 8 days ago, one read today in an old folder, one old without a .readlog. */
	private File[] cacheFolders() throws Exception {
		// The three folders model the cleaner's cases. stale has an 8 day old .readlog, fresh is
		// an old folder with a .readlog made now, and nolog is old with no .readlog. Misc is aged
		// too, to check that it is skipped.
		File cache = new File(gl.getRootDir() + gl.getEPubCacheDir());
		long old = System.currentTimeMillis() - 8 * DAY;
		File stale = new File(cache, "stale"), fresh = new File(cache, "fresh"), nolog = new File(cache, "nolog");
		File misc = new File(gl.getRootDir() + gl.getEPubMiscDir());
		for (File f : new File[] {stale, fresh, nolog}) {
			f.mkdirs();
		}
		new File(stale, ".readlog").createNewFile();
		new File(stale, ".readlog").setLastModified(old);
		new File(fresh, ".readlog").createNewFile();
		fresh.setLastModified(old);
		nolog.setLastModified(old);
		new File(misc, "book").mkdirs();
		misc.setLastModified(old);
		return new File[] {stale, fresh, nolog, misc};
	}

	/**
	 * CacheDelete runs on a thread held in the private mThEpubCache field. Joining it for up to
	 * ten seconds lets the test check the folders after the cleaner has finished.
	 */
	private static void join(EpubUtil util) throws Exception {
		Field f = EpubUtil.class.getDeclaredField("mThEpubCache");
		f.setAccessible(true);
		((Thread) f.get(util)).join(10000);
	}

	@Test
	public void cacheDeleteRemovesWeekOldBookFoldersAndKeepsMiscAndRecentOnes() throws Exception {
		File[] dirs = cacheFolders();
		EpubUtil util = new EpubUtil();

		util.CacheDelete();
		join(util);

		// A folder is judged by its .readlog when it has one, and otherwise by its own modified
		// time.
		assertFalse("read 8 days ago", dirs[0].exists());
		assertTrue("read today", dirs[1].exists());
		assertFalse("old, no .readlog", dirs[2].exists());
		assertTrue("Misc", new File(dirs[3], "book").exists());
	}

	@Test
	public void cacheDeleteWPShowsItsMessageUntilDone() throws Exception {
		File[] dirs = cacheFolders();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		EpubUtil util = new EpubUtil();

		// After the join, the main looper is idled before checking that the dialog has closed.
		util.CacheDeleteWP(act);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("キャッシュを削除しています...", shadowOf(dialog).getMessage().toString());
		join(util);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		assertFalse(dirs[0].exists());
	}

	@Test
	public void cacheDeleteStopLeavesTheFoldersWhenCalledBeforeTheLoop() throws Exception {
		File[] dirs = cacheFolders();
		ThreadEpubCache thread = new ThreadEpubCache();

		// Calling DeleteStop before run, and running on the test's own thread, is expected to
		// leave every folder in place.
		thread.DeleteStop();
		thread.run();

		assertTrue(dirs[0].exists());
		assertTrue(dirs[2].exists());
	}

	private static String read(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
