/*
 * Builds EPUB 3 books from given metadata and checks the bibliographic rows
 * EpubUtil.makeBiblioList gives, as category and data pairs. Rows are checked both in element
 * order and sorted by category.
 */
package jp.selleza.AsagaoLib.TableIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selleza.AsagaoLib.ComGlobal;
import jp.selleza.AsagaoLib.TestBooks;
import jp.selleza.AsagaoLib.util.EpubUtil;
import jp.selleza.AsagaoLib.util.code.CodeUtil_OnixCodeList5;
import jp.selleza.AsagaoLib.util.code.CodeUtil_Relators;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BiblioListTest {
	private Context mCont;

	@Before
	public void setUp() {
		// Mounted storage and UpdateParam give the EPub folder that book writes into and
		// makeBiblioList reads from.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ComGlobal.getInstance().UpdateParam();
		mCont = RuntimeEnvironment.getApplication();
	}

	/** An EPUB 3 in the EPub folder whose OPF metadata is the given text. */
	private String book(String name, String metadata) throws Exception {
		// The package version 3.0 shows up as its own category 1 row, which is why every expected
		// list holds 1 3.0 after the title.
		TestBooks.epub(new File(ComGlobal.getInstance().getEPubDir(), name), "OEBPS/content.opf",
				"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\""
				+ " version=\"3.0\" unique-identifier=\"bid\"><metadata"
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + metadata
				+ "</metadata><manifest/><spine/></package>");
		return name;
	}

	private static List<String> rows(ArrayList<DB_BiblioInfo> list) {
		List<String> out = new ArrayList<String>();
		for (DB_BiblioInfo row : list) {
			out.add(row.getCategory() + " " + row.getData());
		}
		return out;
	}

	@Test
	public void makeBiblioListGivesRowsInElementAndDisplayOrderOrByCategory() throws Exception {
		String name = book("biblio.epub", "<dc:title id=\"t\">The Title</dc:title>"
				+ "<dc:creator id=\"c1\">Akiko</dc:creator><dc:creator id=\"c2\">Boku</dc:creator>"
				+ "<meta refines=\"#c1\" property=\"display-seq\">2</meta>"
				+ "<meta refines=\"#c2\" property=\"display-seq\">1</meta>"
				+ "<meta refines=\"#c1\" property=\"role\" scheme=\"marc:relators\">aut</meta>"
				+ "<meta refines=\"#c2\" property=\"role\" scheme=\"marc:relators\">ill</meta>"
				+ "<dc:identifier id=\"bid\">9784000000000</dc:identifier>"
				+ "<meta refines=\"#bid\" property=\"identifier-type\" scheme=\"onix:codelist5\">15</meta>"
				+ "<dc:publisher>Pub</dc:publisher><dc:language>ja</dc:language>"
				+ "<meta property=\"dcterms:modified\">2020-01-01T00:00:00Z</meta>"
				+ "<dc:description>About</dc:description>");
		EpubUtil util = new EpubUtil();

		// In element order each refinement follows the row it refines. Creators appear by
		// display-seq, Boku with 1 before Akiko with 2, each followed by its role. The identifier
		// is followed by its ONIX type name, 15 as ISBN-13.
		assertEquals(Arrays.asList("0 The Title", "1 3.0", "99 9784000000000", "99 ISBN-13",
				"99 2020-01-01T00:00:00Z", "99 ja", "1 Boku", "99 marc:relators:Illustrator",
				"1 Akiko", "99 marc:relators:Author", "1 Pub", "2 About"),
				rows(util.makeBiblioList(name, mCont)));
		// With true, the same rows are grouped by category 0, 1, 2 and then 99, keeping element
		// order inside each group.
		assertEquals(Arrays.asList("0 The Title", "1 3.0", "1 Boku", "1 Akiko", "1 Pub", "2 About",
				"99 9784000000000", "99 ISBN-13", "99 2020-01-01T00:00:00Z", "99 ja",
				"99 marc:relators:Illustrator", "99 marc:relators:Author"),
				rows(util.makeBiblioList(name, mCont, true)));

		// A zip with no container file and a null book name both give an empty list rather than
		// failing.
		TestBooks.zip(new File(ComGlobal.getInstance().getEPubDir(), "plain.epub"), "a.txt", "text");
		assertTrue(util.makeBiblioList("plain.epub", mCont).isEmpty());
		assertTrue(util.makeBiblioList(null, mCont, true).isEmpty());
	}

	@Test
	public void subRowsFollowTheRowTheyRefineAndUnknownCodesComeBackAsGiven() throws Exception {
		// The role refining #none has no matching element, and no row is expected for it.
		String name = book("sub.epub", "<dc:title id=\"t\">T</dc:title>"
				+ "<meta refines=\"#t\" property=\"title-type\">main</meta>"
				+ "<dc:identifier id=\"i1\">first</dc:identifier><dc:identifier id=\"i2\">second</dc:identifier>"
				+ "<meta refines=\"#i2\" property=\"identifier-type\">99</meta>"
				+ "<dc:creator id=\"c\">C</dc:creator><meta refines=\"#c\" property=\"role\">zzz</meta>"
				+ "<meta refines=\"#none\" property=\"role\">aut</meta>");

		// Codes not in the tables come back unchanged, 99 as 99 and zzz after the marc:relators
		// prefix, even though that role gives no scheme.
		assertEquals(Arrays.asList("0 T", "99 title-type:main", "1 3.0", "99 first", "99 second",
				"99 99", "1 C", "99 marc:relators:zzz"),
				rows(new EpubUtil().makeBiblioList(name, mCont)));
	}
}
