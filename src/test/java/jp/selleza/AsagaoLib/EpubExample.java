package jp.selleza.AsagaoLib;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.selleza.AsagaoLib.TableIO.DB_BiblioInfo;
import jp.selleza.AsagaoLib.util.ComUtil;
import jp.selleza.AsagaoLib.util.EpubUtil;
import jp.selleza.AsagaoLib.util.EpubUtilBookTest;
import jp.selleza.AsagaoLib.util.FileUtil;
import jp.selleza.AsagaoLib.util.Item_Contents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, not a test: mvn test -Dtest=EpubExample -Depub=/path/to/book.epub
 * prepares the book as the reader app does and prints what the library reads from it.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubExample {
	@Test
	public void prepareAndShowBook() throws Exception {
		String path = System.getProperty("epub");
		if (path == null || !new File(path).isFile()) {
			throw new IllegalArgumentException("give a book: -Depub=/path/to/book.epub");
		}
		Context context = RuntimeEnvironment.getApplication();

		// The reader app's start: storage, flags, its style sheet and script names, then the folders.
		ComGlobal gl = EpubUtilBookTest.setUpGlobal();
		ComUtil.MakeDirs();
		ComUtil.MakeSiteDir();

		// The reader keeps its books in the EPub folder and names them relative to it.
		File book = new File(gl.getEPubDir(), new File(path).getName());
		Files.copy(new File(path).toPath(), book.toPath(), StandardCopyOption.REPLACE_EXISTING);

		EpubUtil epub = new EpubUtil();
		epub.DecompEpub(book.getPath(), context);

		System.out.println("title:   " + epub.getEpubMetadata(book.getName()));
		System.out.println("creator: " + gl.getCreator());
		System.out.println("contents:");
		for (Item_Contents item : epub.makeTocList(book.getPath())) {
			System.out.println("  [" + item.getLevel() + "] " + item.getTitle() + " -> " + item.getFile());
		}
		System.out.println("bibliographic rows:");
		for (DB_BiblioInfo row : epub.makeBiblioList(book.getName(), context)) {
			System.out.println("  " + row.getElementName() + " " + row.getElementSubName() + ": " + row.getData());
		}
		File dir = new File(gl.getRootDir() + gl.getEPubCacheDir() + FileUtil.getPreffix(book.getName()));
		System.out.println("unpacked to: " + dir.getPath());
		for (String name : dir.list()) {
			System.out.println("  " + name);
		}
	}
}
