/*
 * Extracts an EPUB archive into a per-book cache directory and rewrites its XHTML pages for
 * display as HTML, adding viewport, stylesheet and script tags. DecompEpub drives the flow: it
 * refreshes the cache's read-date marker and reads analyzeinfo.txt to decide whether stored
 * analysis can be reused. decompFiles then extracts the non-HTML entries, recording image sizes
 * and analysing CSS, and analyzeCheckHtml extracts and rewrites each page before the per-file
 * dates are written back. mAnalyzeInfo and the vertical-font flag set by CSS analysis are shared
 * between these steps, so CSS is handled before any page. For fixed layouts, setFixedInfo must
 * supply the page data before makePageSpreadHtml builds combined spread files or
 * updatePageFixedHtml wraps pages in sized tables, and other calls locate the cover through
 * container.xml and the OPF or delegate to SubEpubUtil.
 */
package jp.selleza.AsagaoLib.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import jp.selleza.AsagaoLib.ComGlobal;
import jp.selleza.AsagaoLib.TableIO.DB_BiblioInfo;
import jp.selleza.AsagaoLib.TableIO.DB_ImgInfo;
import jp.selleza.AsagaoLib.TableIO.WorkDbUtil;
import jp.selleza.AsagaoLib.util.sub.SubEpubUtil;
import jp.selleza.AsagaoLib.util.sub.SubEpubUtil_AnalyzeCSS;
import jp.selleza.AsagaoLib.util.xml.XmlAnalyzeEpubCover;
import jp.selleza.AsagaoLib.util.xml.XmlAnalyzeEpubDoc;
import jp.selleza.AsagaoLib.util.xml.XmlAnalyzeSpreadDoc;
import jp.selleza.AsagaoLib.util.xml.XmlGetAnalizeInfo;
import jp.selleza.AsagaoLib.util.xml.XmlGetContainerInfo;
import jp.selleza.AsagaoLib.util.xml.XmlGetCoverFromOPF;
import jp.selleza.AsagaoLib.util.xml.XmlGetFootNote;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * @brief ePubファイルの解凍と表示用の解析を行うクラス
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class EpubUtil extends ZipUtil {

	/** 解凍スレッド */
	private Thread mThread;
	/** デバッグモード(常に解析し直す) */
	private boolean mDebugMode = true;
	/** CSSのデバッグモード(常に解析し直す) */
	private boolean mDebugModeCSS = true;
	/** キャッシュ削除スレッド */
	private ThreadEpubCache	mThEpubCache;
	/** 解析済みファイル一覧 */
	private ArrayList<Item_File> mAnalyzeInfo = null;
	/** 固定レイアウトの見開き情報 */
	private ArrayList<Item_FixedInfo> mFixedInfo = null;
	/** 画像情報を読み取るBitmapFactory.Optionオブジェクト */
	private BitmapFactory.Options mBfOptions = null;
	/** 作業用データベース */
	private WorkDbUtil mWorkDb = null;
	/** 縦書き用フォントが設定されているかチェック */
	private boolean mVerticalFontSet = false;
	/** CSSの初期状態を戻すかのフラグ */
	private boolean mResetCSSFlg = false;
	/** 編集中のXHTML */
	private String mEditXhtml;
	
	/**
	 * Title found by the most recent successful getFootNote call; it is kept across calls and
	 * stays empty until one succeeds.
	 */
	private String mFootNoteTitle = "";
	
	/**
	 * Shared settings singleton that supplies most of the paths, flags and display sizes below;
	 * the field is static and is reassigned by every constructor.
	 */
	private static ComGlobal mGL;
	
	/** ePubファイル解析処理クラス */
	private SubEpubUtil mEpubUtilSub;

	/**
	 * Starts with empty archive and entry names, so setZipName must run before any ZipUtil read;
	 * the SubEpubUtil helper receives this instance and so works through the same zip state.
	 */
	public EpubUtil(){
		super("","");
		mGL = ComGlobal.getInstance();
		mEpubUtilSub = new SubEpubUtil(this);
	}

	/**
	 * Keeps the list itself rather than a copy: makePageSpreadHtml appends a terminator item to
	 * it, and analyzeCheckHtml and updatePageFixedHtml read it, so it must be set before those
	 * run.
	 */
	public void setFixedInfo(ArrayList<Item_FixedInfo> info){
		mFixedInfo = info;
	}
	
	// メインのcssで縦書き用のcssを読み込めているかチェック
	public boolean getVerticalFontSet(){
		// Set by analyzeCSS and EditCss; AnalyzeEpub checks it to choose the vertical stylesheet
		// link.
		return mVerticalFontSet;
	}
	
	// HFの解析バージョンが変わったなど、cssの再生成が必要になった場合はtrueに
	public boolean getResetCSSFlg(){
		// Starts false and is only ever set to true, by DecompEpub, so once set it stays true for
		// this instance.
		return mResetCSSFlg;
	}
	
	/**
	 * Holds the title from the most recent getFootNote parse that got as far as reading it.
	 */
	public String getFootNoteTitle(){
		return mFootNoteTitle;
	}

	/** ePub内から指定拡張子のファイルを抜き出す */
	public int getMisc(String epub,String fType){
		// Return codes are 2 when no entry matches, -1 when a matching entry failed to extract
		// (returned at once), and 1 when the last matching entry extracted.
		int rtncd = 2;
		//対象が無い場合は2で返す
		String stgFileName = new String();
		String stgDir = new String();
		//ZipUtilのメンバ変数を有効化
		super.setZipName(epub);
		//ePubファイルに対する保存先を割り出す
		String baseDir = epub;
		Pattern p = Pattern.compile("(.+?)/");
		Matcher m = p.matcher(baseDir);
		// The lazy pattern removes every directory segment, so /sdcard/books/a.epub becomes
		// a.epub.
		baseDir = m.replaceAll("");
		baseDir	= mGL.getRootDir()+mGL.getEPubMiscDir()+"/"+
							FileUtil.getPreffix(baseDir);
		String[] elementName = super.list();
		for(int j=0;j<elementName.length;j++){
			String fName = elementName[j];
			//指定拡張子のファイルを捕獲
			Pattern cP = Pattern.compile("(.+?)[.]"+fType);
			Matcher cM = cP.matcher(fName);
			if(cM.find()){
				rtncd = -1;
				p = Pattern.compile("(.+?)/");
				m = p.matcher(fName);
				// Only the bare file name is kept, so every match lands directly in baseDir with
				// no subfolders.
				fName = m.replaceAll("");
				try {
					// setEntryName selects the entry that unzip then writes; a failure ends the
					// scan and returns -1.
					super.setEntryName(elementName[j]);
					super.unzip(baseDir, fName);
					rtncd = 1;
				} catch (ZipException e) {
					return rtncd;
				} catch (IOException e) {
					return rtncd;
				}
			}
		}
		return rtncd;
	}

	public void UnzipEpub(Handler handler,String epub,Item_UtilEpub item){
		// The single item is wrapped in a list for ThreadEpubDecomp, the work runs on that thread,
		// and this method returns at once; mThread is replaced on each call.
		ArrayList<Item_UtilEpub> list = new ArrayList<Item_UtilEpub>();
		list.add(item);
		mThread = new ThreadEpubDecomp(handler,epub,list);
		mThread.start();
	}

	/** ePubファイルの解凍 */
	@SuppressLint("SimpleDateFormat")
	public void DecompEpub(String ePubFile,Context cont) throws ZipException, IOException{
		//キャッシュディレクトリに解凍する
		super.setZipName(ePubFile);
		// Becomes true when the stored analysis cannot be reused, which forces every CSS file and
		// page to be analysed again.
		boolean analyzeupdateflg = false;			//解析データを新しくする
		String stgFileName = new String();
		String stgDir = new String();

		// Each book starts with an empty list of analysed files; decompFiles and analyzeCheckHtml
		// append to it.
		mAnalyzeInfo = new ArrayList<Item_File>();
		// mGL.mDbUtil and mGL.mSqlDb are opened here. SetImgInfo writes through them, so it
		// depends on this setup having run. The helper of the previous book is closed first.
		if(mGL.mDbUtil != null) mGL.mDbUtil.close();
		mGL.mDbUtil = new WorkDbUtil(cont);
		mGL.mSqlDb = mGL.mDbUtil.getWritableDatabase();

		String baseDir,unzipdir;
		int exindex;
		Pattern p;
		Matcher m;
		// ePubFile must contain a dot, because lastIndexOf returns -1 otherwise and substring
		// throws. Example: /sdcard/books/a.epub gives the base a and the cache dir root plus cache
		// dir plus a.
		exindex = ePubFile.lastIndexOf( "." );
		baseDir = ePubFile.substring(0,exindex);
		p = Pattern.compile("(.+?)/");
		m = p.matcher(baseDir);
		baseDir = m.replaceAll("");
		unzipdir = mGL.getRootDir()+mGL.getEPubCacheDir()+baseDir;
		// The cache directory is created on the first open of a book.
		if(!FileUtil.ChkDir(unzipdir)){
			FileUtil.MakeDir(unzipdir);
		}

		//解凍したファイルを入れるディレクトリをキャッシュとみなし、有効期限を設ける
		String readLogFile = unzipdir+"/" + ".readlog";

		File cfl = new File(readLogFile);
		if(cfl.exists()){
			//古いかどうかのチェック、この場合は読んだ日から起算する
			// 最終更新日から日付が変わっていた場合は更新日を付け直す
			String nowtime = ComUtil.SysDate();
			DateFormat output =
				new SimpleDateFormat("yyyy/MM/dd (E) HH:mm:ss z");
			File fl = new File(readLogFile);
			final Date date = new Date(fl.lastModified());
			// DifferenceDay compares the marker's formatted last-modified time with now, and a
			// positive result means a later day. Opening a FileOutputStream creates or truncates
			// the empty file, which sets its last-modified time to now; only that timestamp
			// matters.
			if (ComUtil.DifferenceDay(output.format(date), nowtime) > 0) {
				//更新
				FileOutputStream outFile;
				outFile = new FileOutputStream(readLogFile);
				outFile.flush();
				outFile.close();
			}
		}else{
			//更新日はここから
			FileOutputStream outFile;
			outFile = new FileOutputStream(readLogFile);
			outFile.flush();
			outFile.close();
		}

		// The archive opened here is passed to analyzeCheckHtml and closed at the end of the
		// method.
		File fl = new File(ePubFile);			// ePubFileのファイルアクセス準備
		ZipFile zipFile = new ZipFile(fl);		// ePubFileのzipアクセス準備
		zipFile.entries();
		// HTML等のファイル毎の最終更新日(アーカイブのファイル日付)を
		// 解析情報ファイルに格納しておく

		// 既に解析データがあれば読み取る
		String analyzefname = unzipdir+"/analyzeinfo.txt";
		// analyzeinfo.txt holds the analysis version, the HF mode and each analysed file's archive
		// date; any mismatch in the checks below forces a full reanalysis.
		if(FileUtil.ChkFile(analyzefname)){
			File analyzefile = new File(analyzefname);

			XmlGetAnalizeInfo xmlAnalize = new XmlGetAnalizeInfo();
			FileInputStream is;
			try {
				is = new FileInputStream( analyzefile );
				xmlAnalize.parse(is);

				// The stored version must be 31, the same value written back below; mDebugMode
				// forces reanalysis whatever is stored.
				if(xmlAnalize.getAnalizeVer() != 31 || mDebugMode) analyzeupdateflg = true;
				// With vertical rendering on, a book analysed in HF mode needs new CSS if
				// vertical-font loading is now off, and a book analysed without HF needs it if
				// loading is now on or it was not JB compatible. With vertical rendering off, only
				// the exact JELLY_BEAN SDK level reanalyses, and only if HF or JB compatibility
				// was stored.
				if(mGL.getFuncRendVerticalF()){
					if(xmlAnalize.getHFRendMode()){
						if(!mGL.getFuncRendInsVFont()){
							// 縦書きレンダリングにHFを使用したが、縦書き用フォント読み込みがOFFの場合、
							// HF方式で作成したCSSは使用できないのでCSSを作り直し
							analyzeupdateflg = true;
							mResetCSSFlg = true;
						}
					}else{
						// HF解析処理を行っていないので、解析対象となる
						if(mGL.getFuncRendInsVFont()){
							analyzeupdateflg = true;
							mResetCSSFlg = true;
						}
						if(!xmlAnalize.getHFJBCompatible()){
							analyzeupdateflg = true;
							mResetCSSFlg = true;
						}
					}
				}else {
					if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN){
						if(xmlAnalize.getHFRendMode() || xmlAnalize.getHFJBCompatible()){
							analyzeupdateflg = true;
							mResetCSSFlg = true;
						}
					}
				}
				// Stored per-file dates replace mAnalyzeInfo unless every file is analysed again. A
				// read or parse failure, or a forced reanalysis, leaves the empty list created above.
				if(!analyzeupdateflg) mAnalyzeInfo = xmlAnalize.getXhtmlInfo();
				is.close();
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}
		}else{
			// 解析情報ファイルが無い場合は解析し直す
			analyzeupdateflg = true;
		}
		
		//ファイルを解凍
		Enumeration<? extends ZipEntry> ee = zipFile.entries();
		// decompFiles extracts the non-HTML entries and reports whether image sizes or CSS dates
		// changed; a forced update below overrides its result.
		boolean analyzeflg = decompFiles(ePubFile, cont, ee, analyzeupdateflg);
		// 解析情報ファイルに更新があった場合には必ず再生成するようにする
		String coverFile = null;
		if(analyzeupdateflg){
			analyzeflg = true;
		}
		//XHTMLなどを解析し、Javascriptの位置などを設定する
		if (analyzeCheckHtml(cont, unzipdir, zipFile, analyzeflg, coverFile)) {
			// 解析情報ファイルを書き出す
			XmlSerializer xml = Xml.newSerializer();
			FileOutputStream outFile;
			try {
				outFile = new FileOutputStream(unzipdir + "/"
						+ "analyzeinfo.txt");
				xml.setOutput(outFile, "UTF-8");

				xml.startDocument("UTF-8", true);
				xml.startTag("", "Analyze");
				{
					xml.startTag("", "version");
					xml.text("31");
					xml.endTag("", "version");

					// HFMode is 1 when vertical rendering and vertical-font loading are both on,
					// otherwise 2 when JB compatible, and otherwise 0.
					xml.startTag("", "HFMode");
					if (mGL.getFuncRendVerticalF()
							&& mGL.getFuncRendInsVFont()) {
						xml.text("1");
					} else if(mGL.getJBCompatible()){
						xml.text("2");
					} else {
						xml.text("0");
					}
					xml.endTag("", "HFMode");

					Item_File item;
					if (mAnalyzeInfo != null) {
						// Each analysed file is written with its full extracted path and the
						// archive date that time() gave when it was analysed, the values the skip
						// checks compare against.
						for (int i = 0; i < mAnalyzeInfo.size(); i++) {
							item = mAnalyzeInfo.get(i);
							xml.startTag("", "doc");
								xml.attribute("", "src", item.getFileName());
								xml.attribute("", "date", ""+ item.getFileDate());
							xml.endTag("", "doc");
						}
					}
				}
				xml.endTag("", "Analyze");
				xml.endDocument();
				xml.flush();
				outFile.close();
			} catch (Exception e) {
			}
		}
		zipFile.close();
	}

	/**
	 * ePubファイル内の対象となるファイルを解凍する 
	 * @param ePubFile ePubファイルのフルパス
	 * @param cont システムコンテキスト 
	 * @param ee zipファイルのエントリ
	 * @param updateflg 強制的に更新する場合はtrue
	 * @return 解析し直す必要がある場合はtrue
	 */
	private boolean decompFiles(String ePubFile, Context cont,
					Enumeration<? extends ZipEntry> ee, boolean updateflg) {
		boolean unzipflg;
		String fname;
		String unzipfname;
		String internaldir;
		boolean analyzeflg = false;
		String stgFileName = new String();
		String stgDir = new String();
		// A forced update makes the result true whatever the entries show.
		if(updateflg){
			analyzeflg = true;
		}
		//解凍の対象外ファイルを用意
		String[] exlude;
		if(FileUtil.getSuffix(ePubFile).equals("ibooks")){
			exlude = new String[] {"mp3","m4a","mp4","m4v","pdf"};
		}else{
			exlude = new String[] {"mp3","m4a","mp4","m4v","pdf"};
		}

		//解凍先のキャッシュディレクトリを用意する
		int exindex = ePubFile.lastIndexOf( "." );
		String baseDir = ePubFile.substring(0,exindex);
		Pattern p = Pattern.compile("(.+?)/");
		Matcher m = p.matcher(baseDir);
		baseDir = m.replaceAll("");
		// Same cache path that DecompEpub computed; an existing directory has its modified time
		// refreshed.
		String unzipdir = mGL.getRootDir()+mGL.getEPubCacheDir()+baseDir;
		if(!FileUtil.ChkDir(unzipdir)){
			FileUtil.MakeDir(unzipdir);
		}else{
			File dir = new File(unzipdir);
			dir.setLastModified(System.currentTimeMillis());
		}
		//エントリが無くなるまで回す
		while(ee.hasMoreElements()){
			ZipEntry ze = ee.nextElement();
			unzipfname = ze.getName();
			// A directory entry is created only if it resolves inside the cache directory.
			if(ze.isDirectory()){
				//ディレクトリを読み込んだ場合
				File dir = new File(unzipdir,unzipfname);
				if(isInsideDir(unzipdir, dir.getPath())){
					dir.mkdirs();
				}
			}else{
				unzipflg = true;
				for(int i=0;i<exlude.length;i++){
					//拡張子が指定された場合は解凍の対象外
					Pattern stgPtn = Pattern.compile("(.+?)[.]"+exlude[i]);
					Matcher stgMtc = stgPtn.matcher(unzipfname);
					if(stgMtc.find()){
						unzipflg = false;
						break;
					}
				}
				if(unzipflg){
					p = Pattern.compile("(.+?)/");
					m = p.matcher(unzipfname);
					fname = m.replaceAll("");
					String[] pathElement;
					internaldir = unzipdir;
					// Every segment except the last becomes a folder under the cache dir. Example:
					// OEBPS/images/p1.jpg gives internaldir cachedir/OEBPS/images and fname
					// p1.jpg.
					pathElement = unzipfname.split("/");
					for(int k = 0;k < pathElement.length-1;k++){
						//最後の一つはファイル名なので迂回させる
						internaldir = internaldir + "/" + pathElement[k];
					}
					// An entry such as ../../x resolves outside the cache directory and is
					// skipped.
					if(!isInsideDir(unzipdir, internaldir + "/" + fname)){
						continue;
					}
					// length(), time() and getZipInputStream() below all refer to the entry
					// selected here, so this call must come before them.
					setEntryName(unzipfname);
					// The array is empty only when fname is empty or only dots; a name with no dot
					// yields itself as the extension and falls through to the generic branch.
					String[] elementName = fname.split("[.]");
					String stgExt;
					if(elementName.length == 0){
						stgExt = "";
					}else{
						stgExt = elementName[elementName.length-1];
					}
					// The size already on disk is compared with the entry's uncompressed length,
					// and a differing size marks the book for reanalysis, while a size of -1 skips
					// the test. SetImgInfo records the image dimensions read from the zip stream.
					if(stgExt.equals("jpg") || stgExt.equals("jpeg") ||		//JPEG画像
									stgExt.equals("png") || stgExt.equals("gif")){		//PNG,GIF画像
						//画像を読み込んだ場合
						//ファイルサイズが不一致の場合は画像が更新されたとみなす
						long unzipFileSize = FileUtil.getFileSize(internaldir+"/"+fname);
						// 画像情報を取得
						SetImgInfo(cont, internaldir + "/" + fname);
						// 挿絵ファイルサイズが異なっていたら解析からやり直しになる
						if((unzipFileSize != -1)
							 && (unzipFileSize != length())){
							analyzeflg = true;
						}
					} else if (stgExt.equals("css")) {
						// The running analyzeflg is passed in and returned, so once an image or an
						// earlier CSS file sets it, it stays true for the remaining entries.
						analyzeflg = analyzeCheckCSS(cont, unzipdir, fname, internaldir, analyzeflg);
					} else if (!stgExt.equals("xhtml") && !stgExt.equals("html")
							&& !stgExt.equals("htm")
							&& FileUtil.GetFileDate(internaldir + "/"+ fname) != time()) {
						// htmlファイル以外は日付が異なる場合のみ解凍する
						try {
							// Other non-HTML files are extracted only when the date on disk
							// differs from the entry time, and extraction errors are ignored; HTML
							// files are left for analyzeCheckHtml.
							unzip(internaldir,fname);
						} catch (Exception e) {
						}
					}
				}
			}
		}
		return analyzeflg;
	}
	
	/**
	 * CSSファイルを解凍し、必要であれば解析する
	 * @return 解析し直す必要がある場合はtrue
	 */
	private boolean analyzeCheckCSS(Context cont, String unzipdir,
					String fname, String internaldir, boolean analyzeflg) {
		// Tracks a stored CSS entry whose date changed, separately from the incoming analyzeflg.
		boolean analyzeupdateflg = false;
		// ePubから解析データを読み込んでいる場合はそれが解析データ候補となる
		if (mAnalyzeInfo == null) {
			mAnalyzeInfo = new ArrayList<Item_File>();
			analyzeflg = true;
		}
		// 解析ファイルが存在しない場合も作り直し
		if (!FileUtil.ChkFile(internaldir + "/" + fname)) {
			analyzeflg = true;
		}
		// While mDebugModeCSS is set, every CSS file takes this branch: it is extracted, its path
		// and entry time are added to mAnalyzeInfo, and it is analysed, which may change
		// mVerticalFontSet.
		if (analyzeflg || mDebugModeCSS) {
			// 解析情報が無いか、情報ファイルそのものが無い場合
			try {
				unzip(internaldir,fname);
			} catch (ZipException e) {
				e.printStackTrace();
				// A failed extraction returns the incoming state without recording the file.
				return analyzeflg;
			} catch (IOException e) {
				e.printStackTrace();
				return analyzeflg;
			}
			File f = new File(
					internaldir + "/" + fname);
			final Item_File item = new Item_File();
			item.setFileName(f.getPath());
			// 最終更新日を取得
			item.setFileDate(time());
			mAnalyzeInfo.add(item);
			//CSS追加処理
			analyzeCSS(internaldir + "/" + fname, cont);
		} else {
			// 以下は解析情報ファイルを読み込んでいる場合
			File f = new File(
					internaldir + "/" + fname);
			// 解析ファイルのデータを調べて日付が異なっていたら解析をかける
			for (int j = 0; j < mAnalyzeInfo.size(); j++) {
				// Entries are matched by full extracted path, and only the first match is checked
				// and has its date updated in place.
				Item_File item = mAnalyzeInfo.get(j);
				// ファイル名のフルパスが同じか調べる
				if (item.getFileName().equals(f.getPath())) {
					// 解析情報のデータがファイルの日付と異なっているかチェック
					if (item.getFileDate() != time()) {
						try {
							unzip(internaldir,fname);
						} catch (ZipException e) {
							e.printStackTrace();
							continue;
						} catch (IOException e) {
							e.printStackTrace();
							continue;
						}
						analyzeupdateflg = true;
						// 解析データの中にある情報も日付を更新する
						item.setFileDate(time());
						mAnalyzeInfo.set(j, item);
						//CSS追加処理
						analyzeCSS(internaldir + "/" + fname, cont);
					}
					break;
				}
			}
		}
		// Returns true if either the incoming flag or a changed stored date called for reanalysis.
		if(analyzeflg || analyzeupdateflg){
			analyzeflg = true;
		}else{
			analyzeflg = false;
		}
		return analyzeflg;
	}

	/**
	 * XHTML/HTMLファイルを解凍し、必要であれば解析する
	 * @return 解析情報ファイルを書き直す必要がある場合はtrue
	 */
	private boolean analyzeCheckHtml(Context cont, String unzipdir, ZipFile zipFile, boolean analyzeflg, 
				String coverFile) {

		String stgFileName = new String();
		boolean analyzeupdateflg = false;
		zipFile.entries();
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		int spreadFlg;
		//全EntryのXHTML/HTMLを解凍し、解析する
		while(entries.hasMoreElements()){
			ZipEntry ze = entries.nextElement();
			// The extension is the text after the last dot of the full entry name, so
			// OEBPS/Text/ch1.xhtml gives xhtml.
			String[] nameElement = ze.getName().split("[.]");
			if(nameElement.length >= 1){
				//拡張子が取れる場合のみ
				String stgExt = nameElement[nameElement.length-1];
				if(stgExt.equals("xhtml") || stgExt.equals("html") || stgExt.equals("htm")){
					//htmlとかの拡張子ファイルは解析先のキャッシュディレクトリに保存
					String unzipfname = ze.getName();
					String fname;
					String internaldir;
					Pattern p = Pattern.compile("(.+?)/");
					Matcher m = p.matcher(unzipfname);
					// Example: OEBPS/Text/ch1.xhtml gives fname ch1.xhtml, and removing that name
					// from the entry leaves OEBPS/Text/, so internaldir is cachedir/OEBPS/Text/
					// with a trailing slash.
					fname = m.replaceAll("");
					p = Pattern.compile(Pattern.quote(fname));
					m = p.matcher(unzipfname);
					internaldir = unzipdir+"/"+m.replaceAll("");
					// Both the folder-plus-name path and the raw entry path must resolve inside
					// the cache directory.
					if(!isInsideDir(unzipdir, internaldir+"/"+fname)
							|| !isInsideDir(unzipdir, unzipdir+"/"+unzipfname)){
						continue;
					}
					setEntryName(unzipfname);

					if(mAnalyzeInfo == null){
						mAnalyzeInfo = new ArrayList<Item_File>();
						analyzeflg = true;
					}
					// 解析ファイルが存在しない場合も作り直し
					if(!FileUtil.ChkFile(internaldir+"/"+fname)){
						analyzeflg = true;
					}
					stgFileName = unzipdir+"/"+unzipfname;
					// Fast path, taken only when nothing forced reanalysis and mDebugMode is off:
					// a stored entry with the same path and date is skipped, a stale one is
					// removed and redone, and a file with no entry is analysed.
					if(!analyzeflg && !mDebugMode){
						// 解析情報の日付がファイルの日付と同じ場合は解析を省略する
						File f = new File(stgFileName);
						boolean passFlg = false;
						for(int j=0;j<mAnalyzeInfo.size();j++){
							Item_File item = mAnalyzeInfo.get(j);
							if(item.getFileName().equals(f.getPath())){
								if(item.getFileDate() == time()){
									passFlg = true;
								}else{
									mAnalyzeInfo.remove(item);
									passFlg = false;
								}
								break;
							}
						}
						if(!passFlg){
							try {
								unzip(internaldir,fname);
							} catch (ZipException e) {
								e.printStackTrace();
								continue;
							} catch (IOException e) {
								e.printStackTrace();
								continue;
							}
							//見開き情報を取得
							spreadFlg = 0;
							// Here the spread flag is matched on the full entry path, while the
							// forced branch below matches only the last path segment.
							if(mFixedInfo != null){
								for(int i=0;i<mFixedInfo.size();i++){
									Item_FixedInfo fixedInfo = mFixedInfo.get(i);
									if(fixedInfo.getFile().equals(unzipfname)){
										spreadFlg = fixedInfo.getSpreadFlg();
										break;
									}
								}
							}
							AnalyzeEpub(stgFileName, cont, coverFile, spreadFlg);
							// Records that at least one page changed, so the info file must be
							// rewritten.
							analyzeupdateflg = true;

							File fl = new File(stgFileName);
							// The new date replaces any stale entry removed above, leaving one
							// entry per path.
							Item_File item = new Item_File();
							item.setFileName(fl.getPath());
							item.setFileDate(time());
							mAnalyzeInfo.add(item);
						}
					}else{
						//解析情報が無いか、情報ファイルそのものが無い場合
						try {
							// Forced path: every page is extracted and analysed whatever the
							// stored dates say.
							unzip(internaldir,fname);
						} catch (ZipException e) {
							e.printStackTrace();
							continue;
						} catch (IOException e) {
							e.printStackTrace();
							continue;
						}
						//見開き情報をファイル名で取得
						spreadFlg = 0;
						if(mFixedInfo != null){
							for(int i=0;i<mFixedInfo.size();i++){
								Item_FixedInfo fixedInfo = mFixedInfo.get(i);
								String[] fileElement = fixedInfo.getFile().split("/");
								String[] unzipElement = unzipfname.split("/");
								// Example: a fixed-info file Text/p1.xhtml and the entry
								// OEBPS/Text/p1.xhtml both end in p1.xhtml, so they match.
								if(fileElement[fileElement.length-1].equals(unzipElement[unzipElement.length-1])){
									spreadFlg = fixedInfo.getSpreadFlg();
									break;
								}
							}
						}
						AnalyzeEpub(stgFileName, cont, coverFile, spreadFlg);

						// ファイルの日付を解析情報の中に持っておく
						File fl = new File(stgFileName);
						Item_File item = new Item_File();
						item.setFileName(fl.getPath());
						item.setFileDate(time());
						mAnalyzeInfo.add(item);
					}
				}
			}
		}
		// True if any page was analysed or analysis was forced on entry.
		return analyzeflg || analyzeupdateflg;
	}

	/** 指定パスが基準ディレクトリ配下にあるか判定する */
	private static boolean isInsideDir(String baseDir, String path){
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator check stops a sibling prefix from passing: with base /cache/book,
			// /cache/book2/x fails while /cache/book/x passes. Canonical paths resolve .. and
			// symbolic links first, and an IOException counts as outside.
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/** 表紙ファイルの取得のみする */
	public String getCover(String epub){
		XmlGetCoverFromOPF getCover = new XmlGetCoverFromOPF();
		String baseDir = new String();
		String coverfile = new String();
		String baseName = new String();
		super.setZipName(epub);
		//表紙画像の保存先を割り出す
		baseDir = mGL.getRootDir()+mGL.getRssCacheDir();
		// && binds tighter than ||, so container.xml is read only when the cached content root or
		// OPF path is missing.
		if(mGL.getContentRoot() != null && mGL.getContentOPF() != null || getContainerInfo(epub)){
			super.setEntryName(mGL.getContentOPF());
			byte[] memFile = null;
			try {
				memFile = unzipOnMemory(3);
			} catch (ZipException e) {
				return null;
			} catch (IOException e) {
				return null;
			}catch(Exception e){
				return null;
			}
			if(memFile == null) return null;
			baseName = epub;
			Pattern p = Pattern.compile("(.+?)/");
			Matcher m = p.matcher(baseName);
			baseName = m.replaceAll("");
			//拡張子を変更
			StringBuilder stgCover = new StringBuilder(FileUtil.getPreffix(baseName));
			stgCover.append(".jpg");
			String[] pathElement = stgCover.toString().split("/");
			baseName = pathElement[pathElement.length-1];
			mEditXhtml = new String();
			try {
				InputStream is;
				is = new ByteArrayInputStream(memFile);

				getCover.parse(is);
				coverfile = getCover.getCoverFName();
				is.close();
				memFile = null;
			} catch (XmlPullParserException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
			// The cover name from the OPF is joined to the content root below to form the entry
			// path.
			if(coverfile == null){
				//表紙ファイル名が見つからない場合はnullで返す
				baseName = null;
			}else{
				//ファイル名が見つかったので保存する
				boolean unzipFlg;
				try {
					String fName = mGL.getContentRoot()+"/"+coverfile;
					// This collapses the double slash from the join. Example: "OEBPS/" + "/" +
					// "cover.jpg" gives "OEBPS/cover.jpg". An empty root (OPF at the archive root)
					// leaves a leading slash, which is dropped.
					p = Pattern.compile("//");
					m = p.matcher(fName);
					fName = m.replaceAll("/").replaceFirst("^/", "");

					super.setEntryName(fName);
					// unzip returning false gives null, and a file that fails to resize is
					// deleted, so the method returns the saved name only after the resize
					// succeeds.
					unzipFlg = super.unzip(baseDir,baseName,3);
				} catch (ZipException e) {
					return null;
				} catch (IOException e) {
					return null;
				}
				if(!unzipFlg){
					baseName = null;
				}else if(!ComUtil.ResizeJpeg(baseDir,baseName,100.0)){
					//リサイズに失敗した場合は削除する
					FileUtil.DelFile(baseDir+baseName);
					baseName = null;
				}
			}
		}else{
			baseName = null;
		}
		return baseName;
	}

	/** container.xmlから、OPFへの制御データを取り出す */
	public boolean getContainerInfo(String epub){
		XmlGetContainerInfo getContainer = new XmlGetContainerInfo();
		String stgFileName = new String();
		String stgDir = new String();
		// When getEPubDir is set it is prefixed, so epub is then a name relative to it; otherwise
		// epub is used as given.
		if(mGL.getEPubDir() == null){
			super.setZipName(epub);
		}else{
			super.setZipName(mGL.getEPubDir()+"/"+epub);
		}
		super.setEntryName("META-INF/container.xml");
		byte[] memFile = null;
		try {
			memFile = unzipOnMemory(3);
		} catch (ZipException e) {
			return false;
		} catch (IOException e) {
			return false;
		}catch(Exception e){
			return false;
		}
		if(memFile == null) return false;
		String fName = null;
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(memFile);
			getContainer.parse(is);
			fName = getContainer.getContentFile();
			is.close();
		} catch (XmlPullParserException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		// The content root is the OPF path with its file name removed: OEBPS/content.opf gives
		// OEBPS/, and content.opf at the archive root gives an empty root. Both values go into the
		// shared global, where getCover reuses them.
		String[] stgFPath = fName.split("/");
		Pattern p = Pattern.compile(Pattern.quote(stgFPath[stgFPath.length-1]));
		Matcher m = p.matcher(fName);
		mGL.setContentRoot(m.replaceAll(""));
		mGL.setContentOPF(fName);
		return true;
	}

	/** Epubキャッシュの期限切れを削除する */
	public void CacheDelete(){
		// Each call starts a new ThreadEpubCache and replaces the reference that CacheDeleteStop
		// uses.
		mThEpubCache = new ThreadEpubCache();
		mThEpubCache.start();
	}

	/** Epubキャッシュの期限切れを削除する(for WidgetProvider) */
	public void CacheDeleteWP(Context act){
		mThEpubCache = new ThreadEpubCache(act);
		mThEpubCache.start();
	}

	/** CacheDeleteスレッドを停止する */
	public void CacheDeleteStop(){
		// Needs a prior CacheDelete or CacheDeleteWP call, because before one mThEpubCache is
		// null.
		mThEpubCache.DeleteStop();
	}

	/** ePubのXHTMLを解析し、表示用に書き換える */
	public void AnalyzeEpub(String filename,Context cont, int spreadFlg){
		mEditXhtml = new String();
		File fl = new File(filename);
		boolean verticalFlg = false;
		boolean setViewportParmR = false;
		Pattern p;
		Matcher m;
		// ファイルの内容を読み込む
		try {
			// available() sizes the buffer and a single read fills it; the bytes are decoded with
			// the platform default charset and written back with the same charset at the end. A
			// read failure leaves mEditXhtml empty.
			FileInputStream is = new FileInputStream(fl);
			byte[] tmpread = new byte[is.available()];
			is.read(tmpread);
			mEditXhtml = new String(tmpread);
			is.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		// The parser receives the page text and the page's folder. mWorkDb is the helper
		// SetImgInfo created while images were extracted in decompFiles, which runs before any
		// page is analysed.
		XmlAnalyzeEpubDoc analyze = new XmlAnalyzeEpubDoc(mEditXhtml,cont,fl.getParent(),mWorkDb,spreadFlg);
		try {
			FileInputStream is;
			is = new FileInputStream( fl );
			analyze.parse(is);
			mEditXhtml = analyze.getEditXhtml();
			verticalFlg = analyze.getVerticalFontSet();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		// 表示幅をスクリーン幅と比べる
		if(checkFixed(mGL.getFixedFlg(), spreadFlg) && 
				mGL.getDisplayW() < analyze.getViewPortW()){
			// Set only for a fixed page, as judged by checkFixed, whose viewport width exceeds the
			// display width; such a page gets its device-width viewport at the end of head instead
			// of the start.
			setViewportParmR = true;
		}

		// ruby処理
		if(analyze.getRubyFlg()){
			//rubyタグとルビ文字を取り除く
			p = Pattern.compile("<ruby>");
			// The ruby text in rt and rp is dropped along with the tags, leaving only the base
			// text. The patterns match only bare ruby tags and contents on one line, since .
			// excludes newlines.
			m = p.matcher(mEditXhtml);
			if(m.find()){
				p = Pattern.compile("<ruby>");
				m = p.matcher(mEditXhtml);
				mEditXhtml = m.replaceAll("");
				p = Pattern.compile("</ruby>");
				m = p.matcher(mEditXhtml);
				mEditXhtml = m.replaceAll("");
				p = Pattern.compile("<rp>(.+?)</rp>");
				m = p.matcher(mEditXhtml);
				mEditXhtml = m.replaceAll("");
				p = Pattern.compile("<rt>(.+?)</rt>");
				m = p.matcher(mEditXhtml);
				mEditXhtml = m.replaceAll("");
			}
		}

		// ヘッダー処理
		java.lang.StringBuilder head = new java.lang.StringBuilder("<head>\n");
		// setViewportParmR can only be true when checkFixed is, so this holds exactly when
		// setViewportParmR is false.
		if(!checkFixed(mGL.getFixedFlg(), spreadFlg) || !setViewportParmR){	
			// 固定見開きで表示サイズがスクリーンサイズを超えている以外は
			// 先頭にviewportを挿入する
			head.append("<meta name=\"viewport\" content=\"width=device-width,target-densitydpi=medium-dpi\" />\n");
		}
		
		// Vertical mode comes from any CSS analysed so far or from this page's own parse; it
		// selects maincss_vertical and leaves out the theme font stylesheet below.
		if(mVerticalFontSet || verticalFlg){
			head.append("\n<link rel=\"stylesheet\" type=\"text/css\" href=\"file://")
				.append(mGL.getRootDir()).append(mGL.getVerticalFCssFile())
				.append("\" id=\"maincss_vertical\" />\n");
		}else{
			head.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file://")
				.append(mGL.getRootDir()).append(mGL.getCssFile())
				.append("\" id=\"maincss\" />\n");
		}
		head.append("<script charset=\"utf-8\" type=\"text/javascript\" src=\"file:///android_asset/")
			.append(mGL.getJSFile()).append("\"></script>\n");
		p = Pattern.compile("<head>");
		m = p.matcher(mEditXhtml);
		// Only the first bare <head> tag is replaced, so a page without one gets none of these
		// links.
		mEditXhtml = m.replaceFirst(head.toString());

		// テーマフォント
		java.lang.StringBuilder theme = new java.lang.StringBuilder();
		if(mVerticalFontSet || verticalFlg){
			theme.append("");
		}else{
			// 縦書きフォント読み込まれている場合は行わない
			theme.append("\n<link rel=\"stylesheet\" type=\"text/css\" href=\"file://")
				.append(mGL.getRootDir()).append(mGL.getDefaultFontCssFile())
				.append("\" id=\"fontcss\" />");
		}
		// The parameter and force stylesheets are added to every page, after the theme font.
		theme.append("\n<link rel=\"stylesheet\" type=\"text/css\" href=\"file://")
				.append(mGL.getRootDir()).append(mGL.getDefaultParamCssFile())
				.append("\" id=\"paramcss\" />")
				.append("\n<link rel=\"stylesheet\" type=\"text/css\" href=\"file://")
				.append(mGL.getRootDir()).append(mGL.getForceCssFile())
				.append("\" />");

		if(mGL.getSubJSFile() != null){
			theme.append("\n<script charset=\"UTF-8\" type=\"text/javascript\" src=\"file:///android_asset/")
				.append(mGL.getSubJSFile()).append("\"></script>");
		}
		
		if(setViewportParmR){
			theme.append("<meta name=\"viewport\" content=\"width=device-width,target-densitydpi=medium-dpi\" />\n");
		}
		
		// The closing tag is rebuilt here because replaceFirst below swaps the original </head>
		// for this whole block.
		theme.append("</head>");
		p = Pattern.compile("</head>");
		m = p.matcher(mEditXhtml);
		mEditXhtml = m.replaceFirst(theme.toString());

		//ファイル書き込み
		try {
			FileOutputStream os;
			// The rewrite overwrites the extracted page in place, and the stored entry date then
			// lets later opens skip it.
			os = new FileOutputStream(fl);
			os.write(mEditXhtml.getBytes());
			os.flush();
			os.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		//画像ファイル一覧
		MakeEpubImageList(analyze.getImageList(),filename);
	}

	/** 表紙ファイルなら表紙用、それ以外は通常の解析を行う */
	public void AnalyzeEpub(String filename,Context cont, String coverFile,int spreadFlg){
		String fName = "";
		// Only the last path segment is compared with coverFile; a name made only of slashes
		// splits to an empty array and is compared whole.
		String[] pathElement = filename.split("[/]");
		if(pathElement.length<1){
			fName = filename;
		}else{
			fName = pathElement[pathElement.length-1];
		}

		// A null coverFile sends every page to the normal analysis.
		if(coverFile == null){
			AnalyzeEpub(filename, cont, spreadFlg);
		}else{
			if(coverFile.equals(fName)){
				AnalyzeCover(filename, cont);
			}else{
				AnalyzeEpub(filename, cont, spreadFlg);
			}
		}
	}
	
	/** 表紙専用 */
	private void AnalyzeCover(String filename,Context cont){
		Pattern p;
		Matcher m;
		mEditXhtml = new String();
		File fl = new File(filename);
		// ファイルの内容を読み込む
		try {
			FileInputStream is = new FileInputStream(fl);
			byte[] tmpread = new byte[is.available()];
			is.read(tmpread);
			mEditXhtml = new String(tmpread);
			is.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		// The cover parser receives no work database and no spread flag.
		XmlAnalyzeEpubCover analyze = new XmlAnalyzeEpubCover(mEditXhtml,cont,fl.getParent());
		try {
			FileInputStream is;
			is = new FileInputStream( fl );
			analyze.parse(is);
			mEditXhtml = analyze.getEditXhtml();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		// CSS処理
		java.lang.StringBuilder css = new java.lang.StringBuilder("<style type=\"text/css\">");
		css.append("\n body {");
		css.append("\n\t\ttext-align:center;");
		css.append("\n\t\tmax-width:1280px;");
		css.append("\n\t\ttext-align:center;");
		css.append("\n\t}");
		css.append("\n\t@media only screen and (orientation:landscape) {");
		css.append("\n\t\timg {");
		css.append("\n\t\t\tmax-width:600px;");
		css.append("\n\t\t\ttext-align:center;");
		css.append("\n\t\t}");
		css.append("\n\t}");
		// The style block ends with </head> so it takes the place of the original closing tag.
		css.append("\n</style>\n</head>");
		p = Pattern.compile("</head>");
		m = p.matcher(mEditXhtml);
		mEditXhtml = m.replaceFirst(css.toString());
		
		//linkタグを取り除く
		p = Pattern.compile("<link(.+?)/>");
		// Runs after the style insert and removes every self-closing link tag that fits on one
		// line, which drops the book's stylesheets from the cover.
		m = p.matcher(mEditXhtml);
		mEditXhtml = m.replaceAll("");
		
		//ファイル書き込み
		try {
			FileOutputStream os;
			os = new FileOutputStream(fl);
			os.write(mEditXhtml.getBytes());
			os.flush();
			os.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		//画像ファイル一覧
		MakeEpubImageList(analyze.getImageList(),filename);
	}

	/**
	 * 挿絵ファイルの画像情報を作成する
	 * 
	 * @param		cont	システムコンテキスト
	 * @param		fName	挿絵のパス
	 */
	private void SetImgInfo(Context cont, String fName){
		// The options object is built once and reused, and inJustDecodeBounds is set to true again
		// on every call.
		if(mBfOptions == null)
			try{
				mBfOptions = new BitmapFactory.Options();
			}catch(Exception e){
				return;
			}
		// mWorkDb is created on the first image and later passed to XmlAnalyzeEpubDoc by
		// AnalyzeEpub.
		if(mWorkDb == null)
			mWorkDb = new WorkDbUtil(cont);
		// 画像のサイズだけを読み取る
		mBfOptions.inJustDecodeBounds = true;

		SQLiteDatabase sqldb = mWorkDb.getWritableDatabase();
		DB_ImgInfo item = new DB_ImgInfo();

		try{
			// Reads the entry selected by setEntryName in decompFiles; with inJustDecodeBounds
			// set, only the size is decoded, into outWidth and outHeight.
			InputStream bitmapIS = super.getZipInputStream();
			BitmapFactory.decodeStream(bitmapIS, null, mBfOptions);
		}catch(Exception e){
			return;
		}
		item.setFileName(fName);
		item.setHeight(mBfOptions.outHeight);
		item.setWidth(mBfOptions.outWidth);
		// The same record goes both to this instance's database and to the shared one opened in
		// DecompEpub.
		mWorkDb.ins_ShelfList01(sqldb, item);		// 画像情報を登録
		mGL.mDbUtil.ins_ShelfList01(mGL.mSqlDb, item);	// 画像情報を登録
	}
	
	private void MakeEpubImageList(ArrayList<String> imgList,String fileName){
		// A null list writes nothing, while an empty list still writes an Image element with no
		// File children.
		if(imgList != null ){
			XmlSerializer xml = Xml.newSerializer();
			FileOutputStream outFile;
			try {
				// Example: cachedir/OEBPS/Text/ch1.xhtml gets its list in
				// cachedir/OEBPS/Text/ch1.xhtml.list.
				outFile = new FileOutputStream(fileName+".list");
				xml.setOutput(outFile, "UTF-8");

				xml.startDocument("UTF-8", true);
				xml.startTag("","Image");
					for(int i=0;i<imgList.size();i++){
						xml.startTag("","File");
						xml.text(imgList.get(i));
						xml.endTag("","File");
					}
				xml.endTag("","Image");
				xml.endDocument();
				xml.flush();
				outFile.close();
			} catch (Exception e) {
			}
		}
	}

	// 固定レイアウトのページ毎に見開きHTMLファイルを作成する
	@SuppressLint("DefaultLocale")
	@TargetApi(Build.VERSION_CODES.DONUT)
	public void makePageSpreadHtml(Activity cont, String ePubFile,
			String baseDir,int pageDirection) throws ZipException, IOException {
		boolean makeFlg = true;
		String stgFileName = new String();
		String dummyPageXhtml = "";
		boolean dummyFlg = false;
		String baseName;
		int pageingFlg,oldPageNo,exindex;
		exindex = ePubFile.lastIndexOf( "." );
		// Same name stripping as in DecompEpub; the base name prefixes the output files, as in
		// a_spread3.xhtml.
		baseName = ePubFile.substring(0,exindex);
		Pattern p = Pattern.compile("(.+?)/");
		Matcher m = p.matcher(baseName);
		baseName = m.replaceAll("");

		// 作成済みのファイルがあるかチェック
		String analyzefname = baseDir+"/fixedSpreadInfo.txt";
		// fixedSpreadInfo.txt is written by updatePageFixedHtml, not here; when it stores version
		// 31 and mDebugMode is off, no spread files are built.
		if(FileUtil.ChkFile(analyzefname) && !mDebugMode){
			File analyzefile = new File(analyzefname);

			XmlGetAnalizeInfo xmlAnalize = new XmlGetAnalizeInfo();
			FileInputStream is;
			try {
				is = new FileInputStream( analyzefile );
				xmlAnalize.parse(is);

				// Any version other than 31, or a read failure, leaves makeFlg true.
				if(xmlAnalize.getAnalizeVer() == 31) makeFlg = false;
				is.close();
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}
		}
		
		if(makeFlg){
			// 固定見開きデータの名称、横幅、縦幅
			ArrayList<Item_FixedInfo> fixedInfo = mFixedInfo;
			pageingFlg = 0;
			if(fixedInfo.size() > 0){
				// Starting from the first item's page number means that item never triggers a
				// flush; with an empty list the terminator alone flushes a page 0.
				oldPageNo = fixedInfo.get(0).getPageNo();
			}else{
				oldPageNo = 0;
			}
			String leftFname = "";
			String centerFname = "";
			String rightFname = "";
			int leftWidth = 0;
			int centerWidth = 0;
			int rightWidth = 0;
			int leftHeight = 0;
			int centerHeight = 0;
			int rightHeight = 0;
			// One parser instance is reused for every item's size lookup.
			XmlAnalyzeSpreadDoc spreadParse = new XmlAnalyzeSpreadDoc();
			int widthValue = 0,heightValue = 0;
			// 最後のページを書き出させるための終端データ
			int termPageNo = 99999;
			Item_FixedInfo termInfo = new Item_FixedInfo();
			termInfo.setTitle("himawari_term");
			termInfo.setPageNo(termPageNo);
			fixedInfo.add(termInfo);
			// fixedInfo.size() is read on each pass, so the terminator added above is included.
			for(int i=0;i<fixedInfo.size();i++){
				Item_FixedInfo item = fixedInfo.get(i);
				boolean centerSpleadFlg = true;
				//ページ数が変わった場合は前のページを書き出す
				if(item.getPageNo() > oldPageNo){
					int addHeight;
					int addWidth;
					String spreadXhtml;
					
					// pageingFlg is the OR of the spread flags of the page's items; only the exact
					// value 273 takes the centered layout, and every other value takes the left
					// and right spread.
					if(pageingFlg == 273){
						// 中央ページ
						if(centerWidth == 0){
							// A missing width falls back to the display height and a missing
							// height to the display width.
							centerWidth = mGL.getDisplayH();
						}
						addWidth = centerWidth;
						if(centerHeight == 0){
							centerHeight = mGL.getDisplayW();
						}
						addHeight = centerHeight;
						// When the global fixed flag lacks bit 0x10, a portrait center page is
						// laid out at double width, while a landscape one clears centerSpleadFlg
						// and takes the plain single-page path below.
						if((mGL.getFixedFlg() & 0x10) == 0){
							// 縦長の場合は2ページ分の幅で見開きにする
							if(addHeight > addWidth){
								addWidth = centerWidth*2;
							}else{
								centerSpleadFlg = false;
							}
						}
					}else{
						// 見開きページ
						if(leftWidth == 0 && rightWidth > 0){
							// Each missing side width copies the other side, or else falls back to
							// the display height. Example: left 600 and right 0 give right 600 and
							// addWidth 1200, and the taller of the two heights is used.
							leftWidth = rightWidth;
						}else if(leftWidth == 0){
							leftWidth = mGL.getDisplayH();	//ScreenHeight
						}
						if(rightWidth == 0 && leftWidth > 0){
							rightWidth = leftWidth;
						}else if(rightWidth == 0){
							rightWidth = mGL.getDisplayH();	//ScreenHeight
						}
						addWidth = leftWidth + rightWidth;
						if (leftHeight == 0) {
							leftHeight = mGL.getDisplayW();	//ScreenWidth
						}
						if (rightHeight == 0) {
							rightHeight = mGL.getDisplayW();	//ScreenWidth
						}
						if (leftHeight > rightHeight) {
							addHeight = leftHeight;
						} else {
							addHeight = rightHeight;
						}
					}
					
					String baseUrl = "";
					String headerDoc = "";
					// Table pages are built only when bit 0x10 of the fixed flag is clear and the
					// center page was not turned off above; otherwise the single-page branch only
					// adds a base tag.
					if( ((mGL.getFixedFlg() & 0x10) <= 0) && centerSpleadFlg){
						// 表に並べて見開きページを作成する
						FileInputStream is;
						String heightSVG;
						if(pageingFlg == 273){
							// 中央ページ
							String contentDoc;
							try {
								File fs = new File(baseDir+centerFname);
								is = new FileInputStream( fs );
								byte[] tmpread = new byte[is.available()];
								is.read(tmpread);
								contentDoc = new String(tmpread);
								tmpread = null;
								is.close();
							} catch (FileNotFoundException e) {
								contentDoc = "";
							} catch (IOException e) {
								contentDoc = "";
							}
							baseUrl = baseDir+centerFname;
							
							// A body tag with attributes is reduced to a bare <body> so the split
							// below finds it, and the text before it becomes the header.
							p = Pattern.compile("<body.*?>");
							m = p.matcher(contentDoc);
							contentDoc = m.replaceFirst("<body>");
							
							// Limit 2 splits only at the first <body>; with no body tag the
							// content is emptied and headerDoc keeps its empty start value.
							String[] docParts = contentDoc.split("<body>",2);
							if(docParts != null){
								if(docParts.length==2){
									// String.split drops trailing empty strings, so the body
									// counts only when text follows </body>, as </html> usually
									// does; otherwise it is left empty.
									String[] bodyParts = docParts[1].split("</body>");
									if(bodyParts != null){
										if(bodyParts.length>=2){
											contentDoc = bodyParts[0];
										}else{
											contentDoc = "";
										}
									}else{
										contentDoc = "";
									}
									headerDoc = docParts[0];
								}else{
									contentDoc = "";
								}
							}
							
							// 表示スケールの自動設定
							double scale = (mGL.getDisplayH()-220)/(double)addWidth;
							// Example: a display height of 1280 and addWidth 1200 give 1060/1200 =
							// 0.883, formatted as 0.88 in the default locale and used as both the
							// minimum and the initial scale.
							String after = String.format("%.2f", scale);

							// DOTALL lets the match span lines, so a viewport meta spread over
							// several lines is replaced by one sized to the combined page.
							p = Pattern.compile("<meta(.+?)viewport(.+?)/>",Pattern.DOTALL);
							m = p.matcher(headerDoc);
							headerDoc = m.replaceAll("<meta name=\"viewport\" content=\"width="+addWidth
									+"px, height="+addHeight
									+"px, minimum-scale="+after+", initial-scale="+after
									+",  target-densitydpi=device-dpi \"  />");
							
							p = Pattern.compile("</head>");
							m = p.matcher(headerDoc);
							// The base tag points at the source page so that relative links in the
							// copied body resolve from that page's location.
							headerDoc = m.replaceAll("\n<base href=\"file://"+baseUrl+"\" />\n</head>\n");
							
							p = Pattern.compile("<svg");
							m = p.matcher(contentDoc);
							if(m.find()){
								// If the body contains an svg element, each cell also gets an
								// explicit height.
								heightSVG = " height=\""+addHeight+"px\"";
							}else{
								heightSVG = "";
							}
							String contentDoc2 = "<table style=\"border-collapse:collapse; border:0px; padding:0px;\">";
							contentDoc2 += "<tr> \n";
							
							// 左右の余白の幅
							int dummyWidth;
							// Each side cell takes a quarter of addWidth. Example: centerWidth 600
							// doubled to 1200 gives cells of 300, 600 and 300.
							dummyWidth = (addWidth/2)/2;
							contentDoc2 += "<td style=\"padding:0px;\" width=\""+ dummyWidth
								+ "px" + "\""+ heightSVG + "> \n";
							contentDoc2 += "</td> \n";
							
							contentDoc2 += "<td style=\"padding:0px;\" width=\"" 
								+ centerWidth + "px\" "+ heightSVG +"> \n"; 
							contentDoc2 += contentDoc;
							
							contentDoc2 += "</td> \n";
							contentDoc2 += "<td style=\"padding:0px;\" width=\"" 
								+ dummyWidth + "px\" "+ heightSVG +"> \n";
							contentDoc2 += "</td> \n";
							contentDoc2 += "</tr>";
							contentDoc2 += "</table>";
							spreadXhtml = headerDoc
								+"<body>"
								+contentDoc2
								+"</body></html>";
						
						}else{
							String leftDoc,rightDoc;
							
							try {
								File fs = new File(baseDir+leftFname);
								is = new FileInputStream( fs );
								byte[] tmpread = new byte[is.available()];
								is.read(tmpread);
								leftDoc = new String(tmpread);
								is.close();
							} catch (FileNotFoundException e) {
								leftDoc = "";
							} catch (IOException e) {
								leftDoc = "";
							}
							
							p = Pattern.compile("<body.*?>");
							m = p.matcher(leftDoc);
							leftDoc = m.replaceFirst("<body>");
							
							String[] docParts = leftDoc.split("<body>",2);
							if(docParts != null){
								if(docParts.length==2){
									String[] bodyParts = docParts[1].split("</body>");
									if(bodyParts != null){
										if(bodyParts.length>=2){
											leftDoc = bodyParts[0];
										}else{
											leftDoc = "";
										}
									}else{
										leftDoc = "";
									}
									headerDoc = docParts[0];
									// The header and base come from the left page when it splits,
									// and the right page supplies them only if the left did not.
									baseUrl = baseDir+leftFname;
								}else{
									leftDoc = "";
								}
							}

							try {
								File fs = new File(baseDir+rightFname);
								is = new FileInputStream( fs );
								byte[] tmpread = new byte[is.available()];
								is.read(tmpread);
								rightDoc = new String(tmpread);
								is.close();
							} catch (FileNotFoundException e) {
								rightDoc = "";
							} catch (IOException e) {
								rightDoc = "";
							}
							
							p = Pattern.compile("<body.*?>");
							m = p.matcher(rightDoc);
							rightDoc = m.replaceFirst("<body>");
							
							docParts = rightDoc.split("<body>",2);
							if(docParts != null){
								if(docParts.length>=2){
									String[] bodyParts = docParts[1].split("</body>");
									if(bodyParts != null){
										if(bodyParts.length>=2){
											rightDoc = bodyParts[0];
										}else{
											rightDoc = "";
										}
									}else{
										rightDoc = "";
									}
									if(headerDoc.equals("")){
										headerDoc = docParts[0];
										baseUrl = baseDir+rightFname;
									}
								}else{
									rightDoc = "";
								}
							}

							// 表示スケールの自動設定
							double scale = (mGL.getDisplayH()-220)/(double)addWidth;
							String after = String.format("%.2f", scale);
							
							p = Pattern.compile("<meta(.+?)viewport(.+?)/>",Pattern.DOTALL);
							m = p.matcher(headerDoc);
							headerDoc = m.replaceAll("<meta name=\"viewport\" content=\"width="+addWidth
									+"px, height="+addHeight
									+"px, minimum-scale="+after+", initial-scale="+after
									+",  target-densitydpi=device-dpi \"  />");
							
							p = Pattern.compile("</head>");
							m = p.matcher(headerDoc);
							headerDoc = m.replaceAll("\n<base href=\"file://"+baseUrl+"\" />\n</head>\n");
							
							p = Pattern.compile("<svg");
							m = p.matcher(leftDoc);
							if(m.find()){
								heightSVG = " height=\""+addHeight+"px\"";
							}else{
								p = Pattern.compile("<svg");
								m = p.matcher(rightDoc);
								if(m.find()){
									heightSVG = " height=\""+addHeight+"px\"";
								}else{
									heightSVG = "";
								}
							}
							
							// The table width is the sum of both sides, while each cell uses its
							// own side's width.
							String contentDoc = "<table style=\"border-collapse:collapse; border:0px; padding:0px;\" width=\""
									+addWidth+"px\"><tr> \n";
							contentDoc += "<td style=\"padding:0px;\" width=\"" + leftWidth + "px\" "+ heightSVG +"> \n";
							contentDoc += leftDoc;
							contentDoc += "</td> \n";
							
							contentDoc += "<td style=\"padding:0px;\" width=\"" + rightWidth + "px\" "+ heightSVG +"> \n";
							contentDoc += rightDoc;
							contentDoc += "</td> \n";
							contentDoc += "</tr></table>";
							spreadXhtml = headerDoc + "<body>" + contentDoc + "</body></html>";
						}
					}else{
						// 1ページのみの場合はbaseを指定するだけ
						String contentDoc;
						FileInputStream is;
						try {
							File fs = new File(baseDir+centerFname);
							is = new FileInputStream( fs );
							byte[] tmpread = new byte[is.available()];
							is.read(tmpread);
							contentDoc = new String(tmpread);
							is.close();
						} catch (FileNotFoundException e) {
							contentDoc = "";
						} catch (IOException e) {
							contentDoc = "";
						}
						// Single page: the file is copied with a base tag after <head> and is
						// otherwise unchanged; if no center file was collected, the read fails and
						// an empty file is written.
						baseUrl = baseDir+centerFname;
						p = Pattern.compile("<head>");
						m = p.matcher(contentDoc);
						spreadXhtml = m.replaceFirst("<head>\n<base href=\"file://"+baseUrl+"\" />\n");

					}

					
					// HTML書き出し処理
					try {
						// Files are named after the page being flushed, so page 3 of a.epub writes
						// a_spread3.xhtml in baseDir; write errors are ignored.
						String outfile = baseDir+"/" + baseName + "_spread" + oldPageNo + ".xhtml";
						FileOutputStream os;
						File fl = new File(outfile);
						os = new FileOutputStream(fl);
						os.write(spreadXhtml.getBytes());
						os.flush();
						os.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
					
					// ダミーページの書き出し処理
					if(dummyFlg){
						String dummyPage = dummyPageXhtml;
						String addTerm;
						addTerm = leftWidth + "px, target-densitydpi=device-dpi";
						p = Pattern.compile("/[*]WIDTH[*]/");
						m = p.matcher(dummyPage);
						dummyPage = m.replaceAll(addTerm);
						try {
							String outfile = baseDir+"/" + baseName + "_dummy" + oldPageNo + ".xhtml";
							FileOutputStream os;
							File fl = new File(outfile);
							os = new FileOutputStream(fl);
							os.write(dummyPage.getBytes());
							os.flush();
							os.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
					}
					
					// The terminator is flushed but never parsed, and returning here ends the
					// method.
					if(item.getPageNo() == termPageNo ){
						return;
					}
					// 新しいページに対する処理へ
					oldPageNo = item.getPageNo();
					pageingFlg = 0;
					leftFname = "";
					centerFname = "";
					rightFname = "";
					leftWidth = 0;
					centerWidth = 0;
					rightWidth = 0;
					leftHeight = 0;
					centerHeight = 0;
					rightHeight = 0;
					dummyFlg = false;
				}
				
				//サイズを取得
				FileInputStream is;
				// The item's file is parsed for its viewport size; on failure, the values from the
				// previous item stay in widthValue and heightValue.
				try {
					is = new FileInputStream( baseDir+item.getFile() );
					spreadParse.parse(is);
					widthValue = spreadParse.getWidth();
					heightValue = spreadParse.getHeight();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				
				// Spread flag 1 fills the left slot, 8 the right slot and any other value the
				// center slot, and a later item with the same flag overwrites its slot.
				if(item.getSpreadFlg() == 1){
					leftFname = item.getFile();
					leftWidth = widthValue;
					leftHeight = heightValue;
				}else if(item.getSpreadFlg() == 8){
					rightFname = item.getFile();
					rightWidth = widthValue;
					rightHeight = heightValue;
				}else{
					centerFname = item.getFile();
					centerWidth = widthValue;
					centerHeight = heightValue;
				}
			
				// The OR builds up across the page's items and is reset to 0 at each page change.
				pageingFlg |= item.getSpreadFlg();
			}
		}
	}

	public int getSpreadPageWidth(String spreadPageF){
		int viewportW = 0;
		FileInputStream is;

		// HTMLファイルを読み込む
		XmlAnalyzeSpreadDoc spreadParse = new XmlAnalyzeSpreadDoc();
		// 読み込めない場合は表示サイズを返す
		viewportW = mGL.getDisplayW();

		// The display width is returned when the file cannot be opened or parsed.
		try {
			is = new FileInputStream(spreadPageF);
			spreadParse.parse(is);
			viewportW= spreadParse.getWidth();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		return viewportW;
	}

	public int getSpreadPageHeight(String spreadPageF){
		int viewportH = 0;
		FileInputStream is;

		// HTMLファイルを読み込む
		XmlAnalyzeSpreadDoc spreadParse = new XmlAnalyzeSpreadDoc();
		// 読み込めない場合は表示サイズを返す
		viewportH = mGL.getDisplayH();

		// The display height is returned when the file cannot be opened or parsed.
		try {
			is = new FileInputStream(spreadPageF);
			spreadParse.parse(is);
			viewportH = spreadParse.getHeight();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		return viewportH;
	}

	/**
	 * With fixedFlg 0, any nonzero spreadFlg gives true; with another fixedFlg, a spreadFlg
	 * carrying bit 0x10000 also gives false. Example: fixedFlg 1 gives false with spreadFlg
	 * 0x10001 and true with 1.
	 */
	public static boolean checkFixed(int fixedFlg,int spreadFlg){
		boolean retFlg = true;
		if(fixedFlg == 0){
			if(spreadFlg == 0 ) retFlg = false;
		}else{
			if( (spreadFlg & 0x10000) > 0 ) retFlg = false;
			if(spreadFlg == 0 ) retFlg = false;
		}
		return retFlg;
	}
	
	// 固定レイアウトで見開き指定のあるページを表で囲んで書き換える
	@TargetApi(Build.VERSION_CODES.DONUT)
	public void updatePageFixedHtml(Activity cont, String ePubFile,
			String baseDir,int pageDirection) throws ZipException, IOException {
		boolean makeFlg = true;
		String stgFileName = new String();
		String xhtmlDoc;
		String baseName;
		int exindex;
		exindex = ePubFile.lastIndexOf( "." );
		baseName = ePubFile.substring(0,exindex);
		Pattern p = Pattern.compile("(.+?)/");
		Matcher m = p.matcher(baseName);
		baseName = m.replaceAll("");

		// 作成済みのファイルがあるかチェック
		String analyzefname = baseDir+"/fixedSpreadInfo.txt";
		// The wrap is applied to the files in place, so the marker written at the end keeps later
		// calls from wrapping again once it holds version 31 and mDebugMode is off.
		if(FileUtil.ChkFile(analyzefname) && !mDebugMode){
			File analyzefile = new File(analyzefname);

			XmlGetAnalizeInfo xmlAnalize = new XmlGetAnalizeInfo();
			FileInputStream is;
			try {
				is = new FileInputStream( analyzefile );
				xmlAnalize.parse(is);

				if(xmlAnalize.getAnalizeVer() == 31) makeFlg = false;
				is.close();
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}
		}
		
		if(makeFlg){

			XmlAnalyzeSpreadDoc spreadParse = new XmlAnalyzeSpreadDoc();
			for(int i=0;i<mFixedInfo.size();i++){
				Item_FixedInfo item = mFixedInfo.get(i);
				// Pages with a nonzero spread flag are wrapped only when the global fixed flag is
				// 0; any other value leaves every page untouched but still writes the marker.
				if(mGL.getFixedFlg() == 0x00 && item.getSpreadFlg() != 0x00){
					FileInputStream is;
					int widthValue,heightValue;
					//サイズを取得
					try {
						is = new FileInputStream( baseDir+item.getFile() );
						spreadParse.parse(is);
						widthValue = spreadParse.getWidth();
						heightValue = spreadParse.getHeight();
						is.close();
					} catch (IOException e) {
						// A page whose size cannot be parsed, or whose file cannot be read, is
						// left as it is.
						continue;
					} catch (XmlPullParserException e) {
						continue;
					}
					
					try {
						File fs = new File(baseDir+item.getFile());
						is = new FileInputStream( fs );
						byte[] tmpread = new byte[is.available()];
						is.read(tmpread);
						xhtmlDoc = new String(tmpread);
						is.close();
					} catch (FileNotFoundException e) {
						continue;
					} catch (IOException e) {
						continue;
					}
					String addTag = "<body>\n"
						+"<table style=\"border-collapse:collapse; border:0px; padding:0px;\">\n";
					addTag  += "<tr>\n"
					+ "<td style=\"padding:0px;\" width=\"" 
					+ widthValue + "px\" height=\""+ heightValue + "px\">\n"; 
					// The first body tag, with its attributes dropped, becomes a one-cell table
					// sized to the parsed viewport, and the first </body> closes it.
					p = Pattern.compile("<body.*?>");
					m = p.matcher(xhtmlDoc);
					xhtmlDoc = m.replaceFirst(addTag);
					
					addTag = "</td>\n"
					+ "</tr>\n"
					+ "</table>\n"
					+ "</body>\n";
					p = Pattern.compile("</body>");
					m = p.matcher(xhtmlDoc);
					xhtmlDoc = m.replaceFirst(addTag);

					try {
						String outfile = baseDir+ item.getFile();
						FileOutputStream os;
						File fl = new File(outfile);
						os = new FileOutputStream(fl);
						os.write(xhtmlDoc.getBytes());
						os.flush();
						os.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
				}
			}
			if(makeFlg){
				// 作成済みの印としてバージョンを書き出す
				XmlSerializer xml = Xml.newSerializer();
				FileOutputStream outFile;
				try {
					// Version 31 matches the check above and the one in makePageSpreadHtml.
					outFile = new FileOutputStream(baseDir + "/"
							+ "fixedSpreadInfo.txt");
					xml.setOutput(outFile, "UTF-8");

					xml.startDocument("UTF-8", true);
					xml.startTag("", "Analyze");

					xml.startTag("", "version");
					xml.text("31");
					xml.endTag("", "version");

					xml.endTag("", "Analyze");
					xml.endDocument();
					xml.flush();
					outFile.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** 縦書きモードか判定する
	 * @return 縦書きの場合にtrue */
	public boolean checkVerticalMode(){
		// Vertical when forced, or when vertical rendering and vertical-font loading are both on.
		if(this.mGL.getFuncRendVertical()){
			//縦書きが強制設定されている場合
			return true;
		}else
			//縦書きが強制設定されていない場合でも、縦書きレンダリングがONかつ
			//縦書き用フォントを読み込める場合は縦書きと判定
			if(this.mGL.getFuncRendVerticalF()
				&& this.mGL.getFuncRendInsVFont()){
			return true;
		}else{
			return false;
		}
	}

	/** container.xmlから、OPFへの制御データを取り出す(ePubファイルのパスを直接指定) */
	public boolean checkContainerInfo(String epub){
		XmlGetContainerInfo getContainer = new XmlGetContainerInfo();
		String stgFileName = new String();
		String stgDir = new String();
		// Unlike getContainerInfo, the path is never joined with getEPubDir.
		super.setZipName(epub);
		super.setEntryName("META-INF/container.xml");
		byte[] memFile = null;
		try {
			memFile = unzipOnMemory(3);
		} catch (ZipException e) {
			return false;
		} catch (IOException e) {
			return false;
		}catch(Exception e){
			return false;
		}
		if(memFile == null) return false;
		String fName = null;
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(memFile);
			getContainer.parse(is);
			fName = getContainer.getContentFile();
			is.close();
		} catch (XmlPullParserException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		String[] stgFPath = fName.split("/");
		Pattern p = Pattern.compile(Pattern.quote(stgFPath[stgFPath.length-1]));
		Matcher m = p.matcher(fName);
		mGL.setContentRoot(m.replaceAll(""));
		mGL.setContentOPF(fName);
		return true;
	}
	
	/** 脚注を取得する */
	public String getFootNote(String ePubFile, String noteId) throws ZipException, IOException{
		String footNote = null;
		// HTMLファイルを読み込む
		XmlGetFootNote xmlParse = new XmlGetFootNote(noteId);
		try {
			// The given path is opened directly as a file, not as an archive entry; any failure
			// returns null and leaves the previous title in place.
			FileInputStream is = new FileInputStream(ePubFile);
			xmlParse.parse(is);
			footNote = xmlParse.getFootNote();
			mFootNoteTitle = xmlParse.getTitle();
			is.close();
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		return footNote;
	}

	public ArrayList<DB_BiblioInfo> makeBiblioList(String ePubFile, Context cont){
		// Delegates to SubEpubUtil, which was built with this instance.
		return mEpubUtilSub.makeBiblioList(ePubFile, cont);
	}
	
	public ArrayList<DB_BiblioInfo> makeBiblioList(String ePubFile, Context cont, boolean categorySort){
		return mEpubUtilSub.makeBiblioList(ePubFile, cont, categorySort);
	}
	
	public String getEpubMetadata(final String epub){
		return mEpubUtilSub.getEpubMetadata(epub);
	}

	public ArrayList<Item_Contents> makeTocList(String epubFile){
		return mEpubUtilSub.makeTocList(epubFile);
	}
	
	/** 個別のCSSを解析する */
	public void analyzeCSS(final String filename, Context cont){
		// The current vertical-font flag is passed in and read back, so each CSS file starts from
		// the state the previous one left. CSS is handled in decompFiles before any page, so
		// AnalyzeEpub sees the result.
		SubEpubUtil_AnalyzeCSS subUtil = new SubEpubUtil_AnalyzeCSS(mVerticalFontSet);
		subUtil.analyzeCSS(filename, cont);
		mVerticalFontSet = subUtil.getVerticalFontSet();
	}

	public String EditCss(String xhtml){
		// Same pass-in and read-back of the vertical-font flag as analyzeCSS.
		SubEpubUtil_AnalyzeCSS subUtil = new SubEpubUtil_AnalyzeCSS(mVerticalFontSet);
		String newCss = subUtil.EditCss(xhtml);
		mVerticalFontSet = subUtil.getVerticalFontSet();
		return newCss;
	}
	
	public int getTocListItem(String fileName){
		return mEpubUtilSub.getTocListItem(fileName);
	}
	
}
