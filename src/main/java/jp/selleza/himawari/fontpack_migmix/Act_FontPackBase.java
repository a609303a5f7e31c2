/*
 * Base activity of a font pack that shows a font's name, samples and license text, and installs or
 * removes the font file and its XML description in the reader's fonts directory. onCreate sets up
 * paths and fills mTaskQueue with task codes, then posts a Message whose obj is MSG_NEXTQ;
 * AnalyzeMsg pops and runs one task per such message, and several tasks post the next MSG_NEXTQ,
 * so the queue drains step by step on the UI thread. processUpdateCheck sets mUpdateFlg and
 * mRtnCd, which later tasks read to decide whether to act or skip. The font comes from a zip
 * asset, read through setZipEntry and unzip, and subclasses fill in the abstract hooks.
 */
package jp.selleza.himawari.fontpack_migmix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jp.selleza.AsagaoLib.ComGlobal;
import jp.selleza.AsagaoLib.util.FileUtil;
import jp.selleza.AsagaoLib.util.Item_FontInfo;
import jp.selleza.AsagaoLib.util.xml.XmlGetFontInfo;

abstract class Act_FontPackBase extends Activity implements OnClickListener{

	abstract void onCreate_SetParamCustom();
	abstract void onCreate_SetViewItems();
	abstract void onCreate_CheckUpdateCustom();
	abstract void press_AddButtom();
	abstract void press_DelButtom();

	/**
	 * Result code set by processUpdateCheck to 10015, 11012 or 10013, reset to 0 on each button
	 * press, read by processNextCheck, processDelFont and processAddFontStatus to skip work when
	 * it is 10015, and passed to setResult when the activity closes.
	 */
	protected int mRtnCd = 0;

	/**
	 * Task codes held in mTaskQueue and dispatched by AnalyzeMsg; TASK_TERM has no case there and
	 * falls through to default, doing nothing.
	 */
	protected final int TASK_ADD		= 1;
	protected final int TASK_DEL		= 2;
	protected final int TASK_CHECK		= 3;
	protected final int TASK_CLOSE		= 4;
	protected final int TASK_NEXTCHECK	= 5;
	protected final int TASK_TERM		= 99;
	protected final int TASK_ADDOK		= 10;
	protected final int TASK_ADDERR		= 11;
	protected final int TASK_DELOK		= 12;
	protected final int TASK_DELERR 	= 13;
	
	// フォント名
	protected TextView mTitle;
	// サンプル１行目
	protected TextView mSample1;
	// サンプル２行目
	protected TextView mSample2;
	// 説明表示
	protected TextView mIntro;
	// フォントの使用許諾条件
	protected TextView mAgreement;
	// フォント追加ボタン
	protected Button mBtnAdd;
	// フォント削除ボタン
	protected Button mBtnDel;
	// メインアクティビティへの参照
	protected Activity mActivity;
	protected ComGlobal gl;
	
	// 更新フラグ
	protected static boolean mUpdateFlg = false;
	// 現在のフォントXMLファイルの情報
	protected Item_FontInfo mFontInfo;
	/**
	 * Replaced in onCreate by the version resource, then compared with the installed XML's version
	 * and written into the param.xml template.
	 */
	protected static int mVersion = 1;
	
	protected boolean mNextFlg = true; 
	public int mStatus = 0;
	
	protected ZipInputStream mZipInputStream;
	protected ZipFile mZipFile;
	protected ZipEntry mZipEntry;
	protected InputStream mIs;
	protected String mZipFileName;

	// 現在のフォントパッケージ
	protected String mFontZipDir;
	protected String mFontFile;
	protected String mFontCache;
	protected String mFontXmlFile;
	protected String mHimawariFontXmlDir;
	protected String mHimawariFontZipDir;
	// 更新前のフォントパッケージ
	protected String mOldFontFile;
	protected String mOldFontXmlFile;
	protected String mOldHimawariFontXmlDir;
	protected String mOldHimawariFontZipDir;
	
	protected TaskCopyFontFiles mTaskDialg;
	protected Handler mHandler;
	/**
	 * Shares the value 1 with TASK_ADD without conflict, because this code travels in Message.obj
	 * while task codes live only in the queue.
	 */
	protected final int MSG_NEXTQ				= 1;
	// メッセージハンドラーを通して実行するタスクを順番に格納
	public ArrayList<Integer> mTaskQueue;

	// タスクキューにより順番に処理
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		mActivity = this;

		// 自己スレッド内で発生したメッセージを処理するためのhandlerを作成
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AnalyzeMsg(msg);
			}
		};
		
		mFontInfo = new Item_FontInfo();
		
		setTitle(getString(R.string.header_name) + " / " + getString(R.string.font_name));

		// フォント名
		mTitle = (TextView) findViewById(R.id.text_fontname);
		// サンプル１行目
		mSample1 = (TextView) findViewById(R.id.text_fontsample1);
		// サンプル２行目
		mSample2 = (TextView) findViewById(R.id.text_fontsample2);
		// 説明表示
		mIntro = (TextView) findViewById(R.id.text_fontintro);
		// フォントの使用許諾条件
		mAgreement = (TextView) findViewById(R.id.text_readme);
		// フォント追加ボタン
		mBtnAdd = (Button) findViewById(R.id.bt_add);
		// フォント削除ボタン
		mBtnDel = (Button) findViewById(R.id.bt_del);

		mBtnAdd.setOnClickListener(this);
		mBtnDel.setOnClickListener(this);

		gl = ComGlobal.getInstance();
		gl.setParamPkgName("jp.selleza.himawari");
		gl.setParamEpubDir("/Books/himawari");
		gl.UpdateParam();
		gl.setCacheDir("/.cache/");
		gl.setFontsDir(gl.getEPubDir()+"fonts");
		
		// 現在のフォントパッケージ
		mFontZipDir   = getString(R.string.font_zip);
		// Private cache folder on external storage where the font file is extracted for the
		// preview.
		mFontCache    = Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+getPackageName()+"/.cache";
		mFontFile     = getString(R.string.font_file);
		mFontXmlFile  = getString(R.string.font_xml);
		mHimawariFontZipDir = gl.getFontsDir()+"/"+mFontFile;
		mHimawariFontXmlDir = gl.getFontsDir()+"/"+mFontXmlFile;
		// 更新前のフォントパッケージ
		mOldFontFile     = getString(R.string.font_file);
		mOldFontXmlFile  = getString(R.string.font_xml);
		mOldHimawariFontZipDir = gl.getFontsDir()+"/"+mOldFontFile;
		mOldHimawariFontXmlDir = gl.getFontsDir()+"/"+mOldFontXmlFile;
		// parseInt throws NumberFormatException if the version resource is not an integer, which
		// would abort onCreate.
		mVersion  =Integer.parseInt(getString(R.string.version));
				
		mTaskQueue = new ArrayList<Integer>();
		
		onCreate_SetParamCustom();
		
		// フォントの使用許諾条件を画面にセット
		SetAgreement();

		Intent intent = getIntent();
		String intentStr = intent.getStringExtra("PARAM");
		// After clearing, a later getIntent() on this activity sees an empty string instead of
		// "update", which takes the final else branch.
		intent.putExtra("PARAM","");
		setZipEntry();
		
		// TASK_CHECK always runs first; with "update" the queue becomes CHECK, NEXTCHECK, DEL,
		// ADD, CLOSE.
		mTaskQueue.add(TASK_CHECK);
		if (intentStr == null) {
			// The font is extracted only when the cached copy is missing; extraction errors are
			// swallowed, and then onCreate_SetViewItems is not called.
			if(!FileUtil.ChkFile(mFontCache+"/"+mFontFile)){
				try {
					unzip(mFontCache, mFontFile, 3);
					onCreate_SetViewItems();
				} catch (ZipException e) {
				} catch (IOException e) {
				}
			}else{
				onCreate_SetViewItems();
			}
		} else if (intentStr.equals("update")) {
			mTaskQueue.add(TASK_NEXTCHECK);
			mTaskQueue.add(TASK_DEL);
			mTaskQueue.add(TASK_ADD);
			mTaskQueue.add(TASK_CLOSE);
		} else {
			if(!FileUtil.ChkFile(mFontCache+"/"+mFontFile)){
				try {
					unzip(mFontCache, mFontFile, 3);
					onCreate_SetViewItems();
				} catch (ZipException e) {
				} catch (IOException e) {
				}
			}else{
				onCreate_SetViewItems();
			}
		}

		
		// Starts the queue; no task runs until this message is handled.
		Message msg = new Message();
		msg.obj = MSG_NEXTQ;
		mHandler.sendMessage(msg);
		
	}

	/**
	 * msg.obj is parsed through toString, so a missing or non-numeric obj makes the message a
	 * no-op; an empty queue ends the chain because nothing posts another MSG_NEXTQ.
	 */
	private void AnalyzeMsg(Message msg) {
		int TaskCode;
		
		try{
			TaskCode = Integer.parseInt(msg.obj.toString());
		}catch (Exception e){
			return;
		}
		// メッセージタイプ
		if(TaskCode == MSG_NEXTQ){
			if (mTaskQueue == null) return;
			if (!mTaskQueue.isEmpty()){
				TaskCode = mTaskQueue.get(0);
				mTaskQueue.remove(0);
				switch (TaskCode) {
				case TASK_ADD:
					processAddFont();
					break;
				case TASK_DEL:
					processDelFont();
					break;
				case TASK_CHECK:
					processUpdateCheck();
					break;
				case TASK_NEXTCHECK:
					processNextCheck();
					break;
				case TASK_CLOSE:
					processCloseOK();
					break;
				case TASK_DELOK:
				case TASK_DELERR:
					processDelFontStatus();
					break;
				case TASK_ADDOK:
				case TASK_ADDERR:
					processAddFontStatus();
					break;
				default:
					break;
				}
			}
		}
		
	}

	private void processNextCheck() {
		// 10015 is set only when no update is needed and the font zip already exists, so the
		// queued DEL and ADD are dropped and the activity just closes.
		if (mRtnCd == 10015) {
			mTaskQueue.clear();
			mTaskQueue.add(TASK_CLOSE);
		}
		Message msg = new Message();
		msg.obj = MSG_NEXTQ;
		mHandler.sendMessage(msg);
	}

	/**
	 * Decision by the installed files: both present means an update only if the XML version
	 * differs from mVersion; exactly one present means an update; neither present leaves
	 * mUpdateFlg unchanged. Example: XML version 1 and mVersion 2 give mUpdateFlg true, mRtnCd
	 * 10013 and both buttons enabled.
	 */
	private void processUpdateCheck() {
		boolean oldFontFileFlg = FileUtil.ChkFile(gl.getFontsDir()+"/"+mOldFontFile);
		boolean oldFontXmlFlg = FileUtil.ChkFile(gl.getFontsDir()+"/"+mOldFontXmlFile);
		
		// 前バージョンのフォントファイルとXMLファイルの有無で更新要否を判定
		if (oldFontFileFlg && oldFontXmlFlg) {
			File file = new File(gl.getFontsDir() + "/" + mOldFontXmlFile);
			
			XmlGetFontInfo parseXml = new XmlGetFontInfo();
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				parseXml.parse(is);
				is.close();
				mFontInfo = parseXml.getFont();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (is != null)
						is.close();
				} catch (IOException e2) {
				}
			}
			// If parsing failed, mFontInfo still holds the object made in onCreate, and its
			// version is what gets compared.
			if (mFontInfo.getVersion() != mVersion) {
				mUpdateFlg = true;
			}
	
		} else if (oldFontFileFlg && !oldFontXmlFlg) {
			mUpdateFlg = true;
		} else if (!oldFontFileFlg && oldFontXmlFlg) {
			mUpdateFlg = true;
		}					

		// Runs after the built-in check and before the buttons are set, so a subclass can still
		// change mUpdateFlg here.
		onCreate_CheckUpdateCustom();
		
		if (!mUpdateFlg) {
			//ファイルの存否確認
			if(FileUtil.ChkFile(mHimawariFontZipDir)){
				mBtnAdd.setEnabled(false);
				mBtnDel.setEnabled(true);
				mRtnCd = 10015;
			}else{
				mBtnAdd.setEnabled(true);
				mBtnDel.setEnabled(false);
				mRtnCd = 11012;
			}
		} else {
			mBtnAdd.setText(getString(R.string.main_0012_btn));
			mBtnAdd.setEnabled(true);
			mBtnDel.setEnabled(true);
			mRtnCd = 10013;
		}
		Message msg = new Message();
		msg.obj = MSG_NEXTQ;
		mHandler.sendMessage(msg);
	}

	private void processAddFont() {
		// In update mode the old zip and XML are removed before the copy task starts; that task is
		// given mHandler.
		if (mUpdateFlg) {
			FileUtil.DelFile(mOldHimawariFontZipDir);
			FileUtil.DelFile(mOldHimawariFontXmlDir);
		}
		mTaskDialg = new TaskCopyFontFiles(this,mHandler);
		mTaskDialg.execute(mFontFile);
	}

	/**
	 * With 10015 this only advances the queue; otherwise it shows the added message and clears the
	 * queue, which also drops any queued TASK_CLOSE.
	 */
	private void processAddFontStatus() {
		if (mRtnCd == 10015) {
			Message msg = new Message();
			msg.obj = MSG_NEXTQ;
			mHandler.sendMessage(msg);
		} else {
			mBtnAdd.setEnabled(false);
			mBtnDel.setEnabled(true);
			mBtnAdd.setText(getString(R.string.main_0010_btn));
			mUpdateFlg = false;
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getString(R.string.Font_7001));
			alert.setPositiveButton("OK", null);
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
			mTaskQueue.clear();
		}
	}

	/**
	 * With 10015 deletion is skipped; otherwise TASK_DELOK is appended behind any tasks already
	 * waiting, so in the update flow it runs after ADD and CLOSE.
	 */
	private void processDelFont() {
		if (mRtnCd == 10015) {
			Message msg = new Message();
			msg.obj = MSG_NEXTQ;
			mHandler.sendMessage(msg);
		} else {
			FileUtil.DelFile(mOldHimawariFontZipDir);
			FileUtil.DelFile(mOldHimawariFontXmlDir);
			
			mBtnAdd.setEnabled(true);
			mBtnDel.setEnabled(false);
			mBtnAdd.setText(getString(R.string.main_0010_btn));
			mUpdateFlg = false;
			
			mTaskQueue.add(TASK_DELOK);
			
			Message msg = new Message();
			msg.obj = MSG_NEXTQ;
			mHandler.sendMessage(msg);
		}
	}

	private void processDelFontStatus() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.Font_7002));
		alert.setPositiveButton("OK", null);
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
		mTaskQueue.clear();
	}

	private void processCloseOK() {
		// mRtnCd becomes the activity result code seen by the caller.
		setResult(mRtnCd);
		finish();
	}

	/**
	 * フォントの使用許諾条件を画面にセット
	 */
	public void SetAgreement() {

		AssetManager as = getResources().getAssets();
		InputStream is;		
		String assetsxml = new String();
		try {
			is = as.open(getString(R.string.font_agreement));
			// The asset is read with one read call into a buffer sized by available(); on an error
			// the text stays empty.
			byte[] bytes = new byte[is.available()];
			is.read(bytes);
			assetsxml = new String(bytes);
			is.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		mAgreement.setText(assetsxml);
	}

	/**
	 * Reopens the zip asset and advances mZipInputStream to the entry whose last path segment
	 * equals mFontFile, so reads return that entry's bytes; for example "fonts/a.ttf" yields
	 * "a.ttf". With no match or an error, mZipEntry ends up null.
	 */
	public void setZipEntry(){
		AssetManager as = getResources().getAssets();

		mZipEntry = null;
		try {
			// The stream of an earlier call is closed before the asset is opened again.
			if (mIs != null) mIs.close();
			mIs = as.open(mFontZipDir);

			mZipInputStream = new ZipInputStream(mIs);
			mZipEntry = mZipInputStream.getNextEntry();
			while (mZipEntry != null) {
				String[] element = mZipEntry.getName().split("/");
				String FileName = element[element.length - 1];
	
				if(FileName.equals(mFontFile)){
					break;
				}
				mZipEntry = mZipInputStream.getNextEntry();
				continue;
			}
		} catch (Exception e) {
		};
	}

	
	// アセット内のZIPからフォントファイルを展開
	public boolean unzip(String Dir, String fName, int retryCnt)
			throws ZipException, IOException {
		// Each attempt calls setZipEntry, so the stream restarts at the font entry; returns true
		// on success, or the result of a retry.
		int BUFFER_SIZE = 3 * 1024;

		FileUtil UTIL = new FileUtil();

		if (!UTIL.ChkDir(Dir)) {
			UTIL.MakeDir(Dir);
		}

		boolean bln = false;
		File OutFile = new File(Dir, fName);

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			setZipEntry();
			bis = new BufferedInputStream(mZipInputStream, BUFFER_SIZE);
			bos = new BufferedOutputStream(new FileOutputStream(OutFile),
					BUFFER_SIZE);

			byte[] buf = new byte[BUFFER_SIZE];
			int size;
			while (true) {
				// ZipInputStream returns -1 at the end of the current entry, so only the font file
				// is copied.
				size = bis.read(buf);
				if (size == -1)
					break;

				bos.write(buf, 0, size);
			}
		} catch (FileNotFoundException e) {
			// A missing output path is not retried; the partial file is deleted and the exception
			// rethrown.
			UTIL.DelFile(Dir + "/" + fName);
			throw e;
		} catch (IOException e) {
			UTIL.DelFile(Dir + "/" + fName);
			// The partial file is deleted and the extraction is retried. retryCnt 3 allows up to 4
			// attempts before the IOException is rethrown.
			if (retryCnt > 0) {
				bln = unzip(Dir, fName, retryCnt - 1);
			} else {
				throw e;
			}
			return bln;
		} finally {
			if (bos != null)
				bos.flush();
			try {
				if (bis != null)
					bis.close();
			} catch (IOException e) {
			}
			try {
				if (bos != null)
					bos.close();
			} catch (IOException e) {
			}
		}
		return true;

	}

	@Override
	public void onClick(View v) {
		// Clearing 10015 from the check keeps processDelFont and processAddFontStatus from
		// skipping a user-requested action.
		mRtnCd = 0;
		switch (v.getId()) {
		// ボタン押下時の処理
		case R.id.bt_add:
			mTaskQueue.add(TASK_ADD);
			break;
		case R.id.bt_del:
			mTaskQueue.add(TASK_DEL);
			break;
		}
		Message msg = new Message();
		msg.obj = MSG_NEXTQ;
		mHandler.sendMessage(msg);
	}

	/**
	 * アセット内フォント解凍パラメータ指定 Paramを読み込み、XMLファイルをフォントディレクトリに作成
	 */
	public void makeXmlFile() {

		AssetManager as = getResources().getAssets();
		InputStream is;
		String assetsxml = new String();
		try {
			is = as.open("param.xml");
			byte[] bytes = new byte[is.available()];
			is.read(bytes);
			assetsxml = new String(bytes);
			is.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		Pattern pattern = Pattern.compile("/[*]fontversion[*]/");
		Matcher matcher = pattern.matcher(assetsxml);
		assetsxml = matcher.replaceAll(mVersion + "");

		pattern = Pattern.compile("/[*]fontfile[*]/");
		matcher = pattern.matcher(assetsxml);
		assetsxml = matcher.replaceAll(mFontFile);

		pattern = Pattern.compile("/[*]fontname[*]/");
		matcher = pattern.matcher(assetsxml);
		assetsxml = matcher.replaceAll(getString(R.string.font_name));

		String fontparam = getString(R.string.font_param_size)
				+ getString(R.string.font_param_lineheight);
		pattern = Pattern.compile("/[*]fontparam[*]/");
		matcher = pattern.matcher(assetsxml);
		assetsxml = matcher.replaceAll(fontparam);

		// With an empty font_type, the whole FontType element holding the placeholder is replaced
		// by an empty string, removing it from the output.
		if (!getString(R.string.font_type).equals("")) {
			/* リーダー設定XMLファイルにフォントの情報を記載するなら */
			pattern = Pattern.compile("/[*]fonttype[*]/");
			matcher = pattern.matcher(assetsxml);
			assetsxml = matcher.replaceAll(getString(R.string.font_type));
		} else {
			/* リーダー設定XMLファイルにフォントの情報を記載しないなら */
			String fonttype = "<FontType>/[*]fonttype[*]/</FontType>";
			pattern = Pattern.compile(fonttype);
			matcher = pattern.matcher(assetsxml);
			assetsxml = matcher.replaceAll(getString(R.string.font_type));
		}

		try {
			// フォントディレクトリに出力
			String outfile = mHimawariFontXmlDir;
			File fl = new File(outfile);
			FileOutputStream fos = new FileOutputStream(fl);

			// Overwrites any existing XML at mHimawariFontXmlDir using the platform default
			// charset; write errors are swallowed.
			fos.write(assetsxml.getBytes());
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
}
