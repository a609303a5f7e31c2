package jp.selleza.himawari.fontpack_migmix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTypeface;

import jp.selleza.AsagaoLib.ComGlobal;
import jp.selleza.AsagaoLib.util.xml.XmlGetFontInfo;

@RunWith(RobolectricTestRunner.class)
public class FontPackTest {
	/**
	 * Cached and installed copies must equal this file's bytes exactly.
	 */
	static final File DEBIAN_FONT = new File("/usr/share/fonts/truetype/migmix/migmix-1p-regular.ttf");
	/**
	 * These bytes differ from the real font, so byte comparisons show whether the app replaced or
	 * kept a file.
	 */
	static final byte[] OLD_FONT = "old font".getBytes(StandardCharsets.UTF_8);

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// mUpdateFlg is static, so a value left by one test would otherwise carry into the next in
		// the same process.
		Act_FontPackBase.mUpdateFlg = false;
	}

	/** Starts the screen as the reader app does (param null: a plain start) and lets its queue run. */
	static Act_FontPack open(String param) throws InterruptedException {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// A null param adds no extra at all, rather than an empty string.
		if (param != null) intent.putExtra("PARAM", param);
		Act_FontPack act = Robolectric.buildActivity(Act_FontPack.class, intent).setup().get();
		settle(act);
		return act;
	}

	/** Idles the main looper until the copy task, if any, has finished and posted its result. */
	static void settle(Act_FontPackBase act) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The copy runs off the main thread, so idling alone cannot finish it; the loop sleeps
			// and retries for up to 500 rounds of 20 ms, about ten seconds. A null task means no
			// copy was started.
			if (act.mTaskDialg == null || act.mTaskDialg.getStatus() == AsyncTask.Status.FINISHED) break;
			Thread.sleep(20);
		}
		// One more idle after the loop runs whatever the finishing step posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Act_FontPackBase act, int id) throws InterruptedException {
		act.findViewById(id).performClick();
		settle(act);
	}

	static File fonts(String name) {
		return new File(ComGlobal.getInstance().getFontsDir(), name);
	}

	/** Puts an installed pack in the fonts folder: a stand-in font file and/or an XML of the given version. */
	static void install(boolean font, Integer version) throws IOException {
		// The later checks read these files back through fonts(), so this fixed path and
		// getFontsDir must name the same folder.
		File dir = new File(Environment.getExternalStorageDirectory(), "Books/himawari/fonts");
		dir.mkdirs();
		// Passing font=false or version=null leaves that file out, which gives the half-installed
		// packs used in updateCheckFlagsAHalfInstalledPack.
		if (font) Files.write(new File(dir, "migmix-1p-regular.ttf").toPath(), OLD_FONT);
		if (version != null) Files.write(new File(dir, "migmix-1p-regular.xml").toPath(),
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FontInfo>\n<Version>" + version
						+ "</Version>\n<FontFile>migmix-1p-regular.ttf</FontFile>\n</FontInfo>\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Uses the app's own XML parser, so the version is checked as the app reads it.
	 */
	static int xmlVersion() throws Exception {
		XmlGetFontInfo xml = new XmlGetFontInfo();
		try (FileInputStream in = new FileInputStream(fonts("migmix-1p-regular.xml"))) {
			xml.parse(in);
		}
		return xml.getFont().getVersion();
	}

	static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void assertButtons(Activity act, String addLabel, boolean add, boolean del) {
		assertEquals(addLabel, act.<android.widget.Button>findViewById(R.id.bt_add).getText().toString());
		assertEquals(add, act.findViewById(R.id.bt_add).isEnabled());
		assertEquals(del, act.findViewById(R.id.bt_del).isEnabled());
	}

	static String fontOf(android.widget.TextView v) {
		Typeface tf = v.getTypeface();
		// A null typeface means none was set, which FontPackStart prints as "default".
		return tf == null ? null : ((ShadowTypeface) Shadow.extract(tf)).getFontDescription().getFamilyName();
	}

	@Test
	public void a1_openShowsTitleLicenceFontPreviewAndAddOnly() throws Exception {
		Act_FontPack act = open(null);

		assertEquals("フォントパック / MigMix 1P", act.getTitle().toString());
		assertEquals(new String(Files.readAllBytes(new File("/usr/share/doc/fonts-migmix/copyright").toPath()), StandardCharsets.UTF_8),
				act.mAgreement.getText().toString());
		File cached = new File(act.mFontCache, "migmix-1p-regular.ttf");
		// The first open alone must have extracted the font into the cache.
		assertArrayEquals(Files.readAllBytes(DEBIAN_FONT.toPath()), Files.readAllBytes(cached.toPath()));
		// Robolectric's typeface keeps the file's name only.
		assertEquals(cached.getName(), fontOf(act.mSample1));
		assertEquals(cached.getName(), fontOf(act.mSample2));
		assertEquals(cached.getName(), fontOf(act.mTitle));
		// Label 追加 with add on and delete off is the state for no installed pack.
		assertButtons(act, "追加", true, false);
		assertFalse(act.isFinishing());
	}

	@Test
	public void a2_addInstallsFontAndFilledXml() throws Exception {
		Act_FontPack act = open(null);
		click(act, R.id.bt_add);

		assertArrayEquals(Files.readAllBytes(DEBIAN_FONT.toPath()), Files.readAllBytes(fonts("migmix-1p-regular.ttf").toPath()));
		String xml = new String(Files.readAllBytes(fonts("migmix-1p-regular.xml").toPath()), StandardCharsets.UTF_8);
		// FontSize and LineHeight must be adjacent with no whitespace between them, so a
		// formatting change in the writer fails this check.
		assertTrue(xml, xml.contains("<Version>1</Version>") && xml.contains("<FontFile>migmix-1p-regular.ttf</FontFile>")
				&& xml.contains("<FontName>MigMix 1P</FontName>") && xml.contains("<FontSize>100</FontSize><LineHeight>150</LineHeight>"));
		// The written XML must keep no comment markers and no FontType element.
		assertFalse(xml, xml.contains("/*") || xml.contains("FontType"));
		assertEquals("フォントを追加しました", dialog());
		assertButtons(act, "追加", false, true);

		// The next start reads the written XML back as the current version: installed, no update.
		assertButtons(open(null), "追加", false, true);
	}

	@Test
	public void a3_deleteRemovesBothFiles() throws Exception {
		// Version 1 matches what add writes (see a2), so the pack counts as current: add is off
		// and delete is on.
		install(true, 1);
		Act_FontPack act = open(null);
		assertButtons(act, "追加", false, true);
		click(act, R.id.bt_del);

		assertFalse(fonts("migmix-1p-regular.ttf").exists());
		assertFalse(fonts("migmix-1p-regular.xml").exists());
		assertEquals("フォントを削除しました", dialog());
		assertButtons(act, "追加", true, false);
	}

	@Test
	public void a4_otherVersionTurnsAddIntoUpdateWhichReplacesFiles() throws Exception {
		// Version 0 differs from 1, so the add button turns into 更新 and both buttons are on.
		install(true, 0);
		Act_FontPack act = open(null);
		assertButtons(act, "更新", true, true);
		click(act, R.id.bt_add);

		assertArrayEquals(Files.readAllBytes(DEBIAN_FONT.toPath()), Files.readAllBytes(fonts("migmix-1p-regular.ttf").toPath()));
		assertEquals(1, xmlVersion());
		assertEquals("フォントを追加しました", dialog());
		// Once replaced, the pack is current again, so the label returns to 追加 and add is off.
		assertButtons(act, "追加", false, true);
	}

	@Test
	public void a5_paramUpdateFinishesWith10015WhenCurrentAndReplacesAnOldOne() throws Exception {
		install(true, 1);
		// With PARAM "update" and a current pack, the activity finishes at once with 10015 and
		// leaves the old font bytes in place.
		Act_FontPack act = open("update");
		assertTrue(act.isFinishing());
		assertEquals(10015, shadowOf(act).getResultCode());
		assertArrayEquals(OLD_FONT, Files.readAllBytes(fonts("migmix-1p-regular.ttf").toPath()));

		// Overwriting the XML with version 0 makes the same start replace both files and finish
		// with 10013 instead.
		install(true, 0);
		act = open("update");
		assertTrue(act.isFinishing());
		assertEquals(10013, shadowOf(act).getResultCode());
		assertArrayEquals(Files.readAllBytes(DEBIAN_FONT.toPath()), Files.readAllBytes(fonts("migmix-1p-regular.ttf").toPath()));
		assertEquals(1, xmlVersion());
	}

	@Test
	public void openReextractsAnEmptyCacheAndReusesAFullOne() throws Exception {
		File cached = new File(open(null).mFontCache, "migmix-1p-regular.ttf");
		// A zero-length cache file counts as missing and is extracted again. A non-empty one is
		// reused as is, even with other bytes, and the previews still load it.
		Files.write(cached.toPath(), new byte[0]);
		open(null);
		assertArrayEquals(Files.readAllBytes(DEBIAN_FONT.toPath()), Files.readAllBytes(cached.toPath()));

		Files.write(cached.toPath(), OLD_FONT);
		Act_FontPack act = open(null);
		assertArrayEquals(OLD_FONT, Files.readAllBytes(cached.toPath()));
		assertEquals(cached.getName(), fontOf(act.mSample1));
	}

	@Test
	public void updateCheckFlagsAHalfInstalledPack() throws Exception {
		// A font without its XML counts as needing an update.
		install(true, null);
		assertButtons(open(null), "更新", true, true);

		Files.delete(fonts("migmix-1p-regular.ttf").toPath());
		// Cleared again as setUp does, so the second case starts from the same state as a fresh
		// process.
		Act_FontPackBase.mUpdateFlg = false;
		// An XML without its font also counts as needing an update.
		install(false, 1);
		assertButtons(open(null), "更新", true, true);
	}
}
