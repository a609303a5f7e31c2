/*
 * Opens the font pack screen through FontPackTest.open, with an optional PARAM taken from the
 * system property "param", and prints what it shows. The output covers the title, each preview
 * view with its typeface family, the cached font file, the licence's first line and length, both
 * buttons' labels and enabled state, the fonts folder listing, and whether the activity finished.
 * It asserts nothing; the output is for reading by hand.
 */
package jp.selleza.himawari.fontpack_migmix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import jp.selleza.AsagaoLib.ComGlobal;

/**
 * Starts the font pack screen as the reader app does and prints what it shows; no test.
 * mvn test -Dtest=FontPackStart [-Dparam=update]
 */
@RunWith(RobolectricTestRunner.class)
public class FontPackStart {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Act_FontPackBase.mUpdateFlg = false; // static: a fresh process, as when the reader starts the pack
		String param = System.getProperty("param");
		// An empty -Dparam= counts as no PARAM, so the screen opens plainly rather than with an
		// empty extra.
		Act_FontPack act = FontPackTest.open(param == null || param.isEmpty() ? null : param);

		System.out.println("== Act_FontPack, PARAM=" + param);
		System.out.println("title:     " + act.getTitle());
		show("font name", act.mTitle);
		show("sample 1", act.mSample1);
		show("sample 2", act.mSample2);
		File cache = new File(act.mFontCache, act.mFontFile);
		System.out.println("set in:    " + (cache.exists() ? cache + " (" + cache.length() + " bytes)" : "(no cache file)"));
		String licence = act.mAgreement.getText().toString();
		// The split limit of 2 keeps only the text before the first newline, or the whole text if
		// there is none, while the character count is of the full licence.
		System.out.println("licence:   " + licence.split("\n", 2)[0] + " (" + licence.length() + " chars)");
		show(act.findViewById(R.id.bt_add));
		show(act.findViewById(R.id.bt_del));
		String[] fonts = new File(ComGlobal.getInstance().getFontsDir()).list();
		// File.list gives null when the folder is absent or unreadable, which prints as "(no
		// folder)".
		System.out.println("fonts:     " + (fonts == null ? "(no folder)" : Arrays.toString(fonts)));
		// The result code is only printed for a finished activity, as happens when PARAM is
		// "update".
		System.out.println(act.isFinishing() ? "finished with result code " + shadowOf(act).getResultCode()
				: "open, not finished");
	}

	static void show(String what, TextView v) {
		String font = FontPackTest.fontOf(v);
		// %-10s pads the label and colon to ten characters, so the values line up with the println
		// lines, whose labels are padded by hand ("font name:" is exactly ten).
		System.out.println(String.format("%-10s " + v.getText() + "  [font: " + (font == null ? "default" : font) + "]", what + ":"));
	}

	static void show(Button b) {
		System.out.println("button:    " + b.getText() + (b.isEnabled() ? " (enabled)" : " (disabled)"));
	}
}
