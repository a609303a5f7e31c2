/*
 * Unpacks small EPUBs with EpubUtil.DecompEpub and checks how an img tag is rewritten from the
 * picture's stored size against the configured DPI width.
 */
package jp.selleza.AsagaoLib.TableIO;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.selleza.AsagaoLib.ComGlobal;
import jp.selleza.AsagaoLib.TestBooks;
import jp.selleza.AsagaoLib.util.EpubUtil;
import jp.selleza.AsagaoLib.util.EpubUtilBookTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PictureSizeTest {
	private Context mCont;
	private ComGlobal mGL;

	@Before
	public void setUp() {
		mGL = EpubUtilBookTest.setUpGlobal();
		mCont = RuntimeEnvironment.getApplication();
	}

	/** Unpacks a book whose page shows the given img tags and returns the page as rewritten. */
	private String decomp(String name, String imgs, Object... pictures) throws Exception {
		// Puts the page first in the entry list, followed by the picture name and bytes pairs. The
		// page is then read back from the book's folder in the EPUB cache, which is named after
		// the book.
		Object[] entries = new Object[pictures.length + 2];
		entries[0] = "OEBPS/text/p1.xhtml";
		entries[1] = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>p</title></head>"
				+ "<body><p>" + imgs + "</p></body></html>";
		System.arraycopy(pictures, 0, entries, 2, pictures.length);
		File epub = TestBooks.epub(new File(mCont.getCacheDir(), name + ".epub"),
				"OEBPS/content.opf", entries);
		new EpubUtil().DecompEpub(epub.getPath(), mCont);
		File page = new File(mGL.getRootDir() + mGL.getEPubCacheDir() + name + "/OEBPS/text/p1.xhtml");
		return new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void decompEpubSizesAPictureByItsWidthAgainstTheDpiWidth() throws Exception {
		// The 600 pixel picture fits in an 800 DPI width, so it keeps a fixed width of 600px.
		mGL.setDpiW(800);
		// ba.png is sorted first and must not answer for a.png
		String page = decomp("wide", "<img src=\"../images/a.png\"/>",
				"OEBPS/art/ba.png", TestBooks.png(900, 40), "OEBPS/images/a.png", TestBooks.png(600, 40));
		assertTrue(page, page.contains("src=\"../images/a.png\" alt=\"\" width=\"600px\" height=\"auto\""));

		// At 500, the same 600 pixel picture is wider than the DPI width, so it is capped with
		// max-width 100% instead.
		mGL.setDpiW(500);
		page = decomp("narrow", "<img src=\"../images/a.png\"/>",
				"OEBPS/images/a.png", TestBooks.png(600, 40));
		assertTrue(page, page.contains("src=\"../images/a.png\" alt=\"\" style=\"max-width:100%;\" height=\"auto\""));
	}
}
