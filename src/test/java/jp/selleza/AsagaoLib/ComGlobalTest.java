/*
 * Checks the storage folders and rendering flags that ComGlobal.UpdateParam derives, and that
 * ComUtil creates those folders on disk. It uses Robolectric's shadowed storage state and a
 * patched SDK level.
 */
package jp.selleza.AsagaoLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import java.io.File;

import jp.selleza.AsagaoLib.util.ComUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The folders and rendering flags that ComGlobal.UpdateParam gives, and the folders ComUtil makes. */
@RunWith(RobolectricTestRunner.class)
public class ComGlobalTest {
	private final ComGlobal gl = ComGlobal.getInstance();
	private final int sdk = Build.VERSION.SDK_INT;

	/**
	 * ComGlobal is a shared instance, so each test resets the package name, EPUB folder and site
	 * before changing anything.
	 */
	@Before
	public void setUp() {
		gl.setParamPkgName("jp.selleza.asagao");
		gl.setParamEpubDir("/Books/asagao");
		gl.setSite(null);
	}

	/**
	 * The flag test patches SDK_INT by reflection, so the level must be put back for later tests
	 * to see the real one.
	 */
	@After
	public void restoreSdk() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	@Test
	public void updateParamGivesTheFoldersThatMakeDirsCreatesAndVerticalModeSwitches() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String ext = Environment.getExternalStorageDirectory().getPath();
		gl.UpdateParam();

		assertTrue(gl.getUseSdcard());
		// With storage mounted, the root is the app's folder under Android/data on external
		// storage. The EPUB folder hangs off the storage root, not the app root.
		String root = ext + "/Android/data/jp.selleza.asagao";
		assertEquals(root, gl.getRootDir());
		assertEquals(ext + "/Books/asagao/", gl.getEPubDir());
		assertTrue(ComUtil.MakeDirs());
		ComUtil.MakeSiteDir();
		for (String dir : new String[] {"/cache/.rss", "/cache/.epub", "/cache/.epub/Misc"}) {
			assertTrue(dir, new File(root + dir).isDirectory());
		}
		assertEquals(new File(root + "/cache/.epub/Misc"), new File(root + gl.getEPubMiscDir()));
		assertTrue(new File(gl.getEPubDir()).isDirectory());

		// true turns the plain vertical flag off and the free one on with JB compatibility, giving
		// 01 true; false gives 10 false.
		gl.updateVerticalMode(true);
		assertEquals("01 true", vertical());
		gl.updateVerticalMode(false);
		assertEquals("10 false", vertical());
	}

	private String vertical() {
		return b(gl.getFuncRendVertical()) + b(gl.getFuncRendVerticalF()) + " " + gl.getJBCompatible();
	}

	@Test
	public void updateParamUsesTheDataFolderWhenStorageIsNotMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		gl.UpdateParam();

		assertFalse(gl.getUseSdcard());
		// Without mounted storage, both the root and the EPUB folder move under the internal data
		// folder.
		String root = Environment.getDataDirectory().getPath() + "/data/jp.selleza.asagao";
		assertEquals(root, gl.getRootDir());
		assertEquals(root + "/epub/", gl.getEPubDir());
	}

	@Test
	public void updateParamPutsASitesFoldersUnderItsName() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		gl.setSite("http://example.com/feed");
		gl.UpdateParam();
		ComUtil.MakeSiteDir();

		// The site address is expected to become one folder name, with the scheme dropped and the
		// slash turned into two underscores. That name is used under both caches and the EPUB
		// folder.
		assertEquals("/cache/.rss/example.com__feed/", gl.getRssCacheDir());
		assertEquals("/cache/.epub/example.com__feed/", gl.getEPubCacheDir());
		assertTrue(new File(gl.getRootDir() + gl.getRssCacheDir()).isDirectory());
		assertTrue(new File(gl.getRootDir() + gl.getEPubCacheDir()).isDirectory());
		assertTrue(gl.getEPubDir().endsWith("/Books/asagao/example.com__feed/"));
		assertTrue(new File(gl.getEPubDir()).isDirectory());
	}

	/** ext font, font change, SVG, ruby; vertical, free vertical; TCY, HW rendering; ext audio, int audio. */
	private String flags() {
		return b(gl.getFuncRendExtFont()) + b(gl.getFuncRendChangeFont()) + b(gl.getFuncRendSVG())
				+ b(gl.getFuncRendRuby()) + " " + b(gl.getFuncRendVertical()) + b(gl.getFuncRendVerticalF())
				+ " " + gl.getFuncRendEditTCY() + gl.getFuncHWRendering()
				+ " " + b(gl.getFuncMediaExtAudio()) + gl.getFuncMediaIntAudio();
	}

	private static String b(boolean v) {
		return v ? "1" : "0";
	}

	@Test
	public void updateParamSetsTheRenderingFlagsForEachSdkLevel() {
		// 11 and below follow 35 so that the free vertical flag, which they leave alone, is off.
		Object[] cases = {
			35, "1111 10 31 02",
			11, "1111 00 02 01",
			10, "0100 00 00 01",
			8, "0100 00 00 10",
			7, "0000 00 00 10",
			16, "1111 10 31 02",
			15, "1111 10 12 01",
			14, "1111 01 22 01",
		};
		// Each pair sets SDK_INT and then compares flags(). For 15, the expected 1111 10 12 01
		// reads as: all four rendering features on, vertical on and free vertical off, TCY 1 and
		// HW 2, external audio off and internal audio 1.
		for (int i = 0; i < cases.length; i += 2) {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", cases[i]);
			gl.UpdateParam();
			assertEquals("SDK " + cases[i], cases[i + 1], flags());
		}
	}
}
