/*
 * Collects static helpers used across the library. It formats and compares dates using one fixed
 * text pattern, and builds the app's directories under the root path held by the ComGlobal
 * singleton. It also checks network connectivity, maps site URLs to directory names and back,
 * shrinks JPEGs in place, locks screen orientation and escapes parentheses. The only shared state
 * is the cached ComGlobal reference, which the directory methods fetch again before they use it.
 */
package jp.selleza.AsagaoLib.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import jp.selleza.AsagaoLib.ComGlobal;

public class ComUtil {

	/**
	 * MakeDirs and MakeSiteDir each fetch this again from ComGlobal.getInstance() before they read
	 * any path.
	 */
	private static ComGlobal mGL;

	/**
	 * Parses both strings with the pattern SysDate writes and returns the whole days from fr to
	 * to, cut toward zero. For example, 36 hours apart gives 1, and a to earlier than fr gives a
	 * negative count. If either string fails to parse, the result is -1.
	 */
	public static int DifferenceDay(String fr, String to) {

		Date frDate = null;
		Date toDate = null;
		int difday = -1;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd (E) HH:mm:ss z");

		try {
			frDate  = formatter.parse(fr);
			toDate = formatter.parse(to);

		} catch (ParseException e) {
			return difday;
		} catch (Exception e) {
			return difday;
		}

		long frTime = frDate.getTime();
		long toTime = toDate.getTime();
		long difference = toTime - frTime;
		// The division by 86,400,000 is integer division, so any part of a day is dropped.
		difday = (int)(difference/(1000*60*60*24));

		return difday;
	}

	/**
	 * Returns the current time as text in the same pattern DifferenceDay parses, using the default
	 * locale and time zone.
	 */
	public static String SysDate() {

		DateFormat output;
		Date date;

		output = new SimpleDateFormat("yyyy/MM/dd (E) HH:mm:ss z");
		date = new Date(System.currentTimeMillis());

		return output.format(date);
	}

	/**
	 * Creates the root, cache, cache/.epub and misc directories, each only if it is absent. The
	 * root comes first so the paths under it have a parent. The method returns true whatever
	 * MakeDir reports.
	 */
	public static boolean MakeDirs() {

		mGL = ComGlobal.getInstance();

		// Make Rootdir
		if (!FileUtil.ChkDir(mGL.getRootDir())) {
			FileUtil.MakeDir(mGL.getRootDir());
		}

		// Make Cachedir
		if (!FileUtil.ChkDir(mGL.getRootDir() + "/" + mGL.getCacheDir())) {
			FileUtil.MakeDir(mGL.getRootDir() + "/" + mGL.getCacheDir());
		}

		// Make Cachedir(.epub)
		if (!FileUtil.ChkDir(mGL.getRootDir() + "/" + "/cache/.epub")) {
			FileUtil.MakeDir(mGL.getRootDir() + "/" + "/cache/.epub");
		}

		// Make Miscdir
		if (!FileUtil.ChkDir(mGL.getRootDir() + "/" + mGL.getEPubMiscDir())) {
			FileUtil.MakeDir(mGL.getRootDir() + "/" + mGL.getEPubMiscDir());
		}

		return true;
	}

	/**
	 * The RSS and EPUB cache paths are joined to the root, but the EPUB directory path from
	 * ComGlobal is used as it is.
	 */
	public static void MakeSiteDir() {

		String uri;

		mGL = ComGlobal.getInstance();

		// Make Sitedir
		uri = mGL.getRootDir() + "/" + mGL.getRssCacheDir();
		if (!FileUtil.ChkDir(uri)) {
			FileUtil.MakeDir(uri);
		}

		// Make SiteEPubCacheDir
		uri = mGL.getRootDir() + "/" + mGL.getEPubCacheDir();
		if (!FileUtil.ChkDir(uri)) {
			FileUtil.MakeDir(uri);
		}

		// Make SiteEPubDir
		uri = mGL.getEPubDir();
		if (!FileUtil.ChkDir(uri)) {
			FileUtil.MakeDir(uri);
		}
	}

	/**
	 * Returns false when there is no active network. Otherwise it returns whether that network
	 * reports itself connected.
	 */
	public static boolean IsConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean ret = false;
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) ret = cm.getActiveNetworkInfo().isConnected();
		return ret;
	}

	/**
	 * Maps 5 to 1, 10 to 3, 20 to 7, and 0 or any other value to 99999.
	 */
	public static int TermDay(int confirm) {

		int day;

		switch(confirm) {
		case 0:
			day = 99999;
			break;
		case 5:
			day = 1;
			break;
		case 10:
			day = 3;
			break;
		case 20:
			day = 7;
			break;
		default:
			day = 99999;
			break;
		}

		return day;
	}

	public static String ChangeSiteUrlToDir(String siteDir) {

		String retName = null;

		if ((siteDir == null) || siteDir.isEmpty()) {
			return retName;
		} else {
			Pattern p1 = Pattern
					.compile("http://");
			String ret = p1.matcher(siteDir).replaceAll("");
			Pattern p2 = Pattern.compile("[/]");
			return p2.matcher(ret).replaceAll("__");
		}
	}

	public static String ChangeSiteDirToUrl(String siteDir) {

		String retName = null;

		if ((siteDir == null) || siteDir.isEmpty()) {
			return retName;
		} else {
			Pattern p1 = Pattern.compile("__");
			String ret = p1.matcher(siteDir).replaceAll("/");

			return "http://" + ret;
		}
	}

	/**
	 * Scales the image at path/filename so its height becomes define, keeping the aspect ratio. It
	 * then overwrites the same file as JPEG at quality 80, and returns false if decoding or
	 * writing fails.
	 */
	public static boolean ResizeJpeg(String path, String filename, double define) {

		Bitmap bmp;

		try {
			bmp = BitmapFactory.decodeFile(path + "/" + filename);
		} catch( Exception e ){
			return false;
		}
		if (bmp == null) {
			return false;
		}

		final double originalHeight = (double)bmp.getHeight();
		final double n = 4.0d; // n 分割分
		// The overall ratio r is split into n equal passes of r to the power 1/n. For example,
		// height 1600 and define 400 give r = 0.25 and a pass factor of about 0.707, so the height
		// goes 1600, 1131, 800, 566, 400.
		final double r = define/originalHeight;
		final double rp = Math.log(r);
		final double rpn = Math.exp(rp/n);

		Matrix matrix = new Matrix();
		matrix.postScale((float)rpn, (float)rpn);
		Bitmap mp = Bitmap.createBitmap( bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true );

		// One pass already ran above, so the n-1 passes here make n in total.
		for ( int i = 0; i < (int)n-1; i++ ) {
		    mp = Bitmap.createBitmap( mp, 0, 0, mp.getWidth(), mp.getHeight(), matrix, true );
		}

		final int BUFFER_SIZE = 3 * 1024;
	    try {

	        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(path, filename)), BUFFER_SIZE );
	        mp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
	        bos.flush();
	        bos.close();

	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	        return false;
	    } catch (Exception e) {
	        return false;
	    }

	    bmp.recycle();
	    System.gc();    // ガベージコレクション起動

	    return true;
	}

	/**
	 * When flg is true, locks the activity to its current landscape or portrait orientation; any
	 * other reported orientation leaves the request as it is. When flg is false, the lock is
	 * released.
	 */
	public static void setFixedOrientation(Activity act, Boolean flg) {
		if (flg) {
			Configuration config = act.getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}  else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Puts a backslash before each "(" and ")" so a regex matches them literally, e.g. "a(b)"
	 * becomes "a\(b\)". Other regex metacharacters are left alone.
	 */
	public static String getRegularExpression(String word) {
		Pattern p = Pattern.compile("\\(");
		String newWord = p.matcher(word).replaceAll("\\\\(");
		p = Pattern.compile("\\)");
		newWord = p.matcher(newWord).replaceAll("\\\\)");

		return newWord;
	}

	/**
	 * Undoes getRegularExpression, so "a\(b\)" becomes "a(b)" again.
	 */
	public static String resetRegularExpression(String word) {
		Pattern p = Pattern.compile("\\\\\\(");
		String newWord = p.matcher(word).replaceAll("\\(");
		p = Pattern.compile("\\\\\\)");
		newWord = p.matcher(newWord).replaceAll("\\)");

		return newWord;
	}
}
