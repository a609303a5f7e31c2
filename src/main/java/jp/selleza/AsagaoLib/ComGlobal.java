/*
 * Holds one process-wide set of viewer settings that every screen reads and writes through
 * getInstance. UpdateParam builds the storage paths from the site name and the external storage
 * state, and resets the viewer file names and display size. It also picks rendering and media
 * feature flags from the Android SDK level. On some versions it chooses the vertical-writing mode
 * from an emoji font property, read through JNI only when the native library file exists. Set the
 * site and the package or book directory parameters before calling UpdateParam, because it derives
 * paths from them. Call updateVerticalMode after UpdateParam, because each overwrites the other's
 * vertical flags.
 */
package jp.selleza.AsagaoLib;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;

import java.io.Serializable;

import jp.selleza.AsagaoLib.TableIO.WorkDbUtil;
import jp.selleza.AsagaoLib.util.ComUtil;
import jp.selleza.AsagaoLib.util.FileUtil;
import jp.nortarex.AsagaoLib.jni.JniParamUtil;

/**************************************************************
 * ComGlobal
 *
 * 複数のActivityから共通利用されるGlobal変数を管理する
 **************************************************************/
public class ComGlobal implements Serializable {
	/**
	 * Created once when the class loads, and the constructor is private, so getInstance returns
	 * this same object to every caller and its fields act as state shared across screens.
	 */
	private static ComGlobal instance = new ComGlobal();	//自身のインスタンス

	//共通パラメタ
	private String mParamPkgName = "jp.selleza.asagao";
	/**
	 * Both parameters are read only by UpdateParam and the emoji checks, so a new package name or
	 * book directory takes effect at the next UpdateParam call.
	 */
	private String mParamEpubDir = "/Books/asagao";

	//ビューア用パラメタ
	private String mRootDir;
	/**
	 * UpdateParam rebuilds these: mRootDir and mEPubDir are absolute paths, while the cache
	 * directories are relative paths starting with "/cache".
	 */
	private String mEPubDir;
	private String mCacheDir;
	private String mRssCacheDir;
	private String mEPubCacheDir;
	private String mEPubMiscDir;
	private String mRssCacheName;
	private String mSite;

	private String mContentRoot;
	private String mContentOPF;
	private String mTocNCX;
	private String mDownloadUrl;
	private String mSearchKey;

	/**
	 * These ids start at 0 and change only through their setters; UpdateParam leaves them alone.
	 */
	private long mSiteId = 0;
	private long mActId = 0;
	private long mMsgId = 0;
	private long mPosition = 0;

	//その他
	private int mDisplay_H;
	/**
	 * UpdateParam sets both sizes to -1, so the real dimensions must be stored with
	 * setDisplayH/setDisplayW after that call.
	 */
	private int mDisplay_W;
	private int mDpi_H = 0;
	private int mDpi_W = 0;
	private float mScaledDensity = 1.0f;

	private String mLockKey = "";

	private String mCssFile;
	private String mDefaultFontCssFile;
	private String mDefaultParamCssFile;
	private String mVerticalFCssFile;
	private String mResetVCssFile;
	private String mForceCssFile;
	private String mJSFile;
	private String mSubJSFile;
	private String mFontsDir;

	/**
	 * Starts true, but UpdateParam recomputes it from whether external storage is mounted.
	 */
	private boolean mUseSdcard = true;
	private int mEpubVer;
	/**
	 * Used as a bit set: addFixedFlg ORs bits in, setFixedFlg replaces the whole value, and
	 * UpdateParam does not reset it.
	 */
	private int mFixedFlg = 0;
	private int mSpreadFlg = 0;
	private String mCreator;
	private String mPubDate;

	private boolean mUpdateFlg = false;
	private int mUpdateVer = 0;

	//諸機能の有効無効等
	private boolean mFuncRendExtFont = false;		//HoneyComb以降
	private boolean mFuncRendChangeFont = false;	//Froyo以降
	private boolean mFuncRendSVG = false;			//HoneyComb以降
	private boolean mFuncRendRuby = false;			//HoneyComb以降
	private boolean mFuncRendVertical = false;		//JellyBean以降（例外あり）
	private boolean mFuncRendVerticalF = false;		//IceCreamSandwich:自由縦書き
	private boolean mFuncRendInsVFont = false;
	/**
	 * UpdateParam sets 0 below ICS, 1 or 2 on ICS depending on which vertical mode is active, and
	 * 3 on later versions.
	 */
	private int 	mFuncRendTCY = 0;				//IceCreamSandwich代替機能
	private int		mFuncRendHWRendering = 0;		//ハードウェアレンダリング有効化  0:無し 1:有り 2:変則

	private boolean mFuncRendJBCompatible = false;	//JB縦書き互換モード

	private boolean mFuncMediaExtAudio = false;		//外部プレイヤーを利用した音声/CD再生

	/**
	 * Level chosen by UpdateParam: 0 below API 10, 1 for API 10 to 15, 2 from API 16.
	 */
	private int		mFuncMediaIntAudio = 0;			//内部プレイヤーを利用した音声再生

	private boolean mFuncMediaExtVideo = false;		//外部プレイヤーを利用した動画再生
	private boolean mFuncMediaIntVideo = false;		//内部プレイヤーを利用した動画再生

	//DB領域
	public SQLiteDatabase mSqlDb;
	/**
	 * Nothing in this class assigns these handles; the constructor and UpdateParam leave them as
	 * they are.
	 */
	public WorkDbUtil mDbUtil;

	/**
	 * コンストラクタ
	 */
	private ComGlobal(){
	}

	/**
	 * インスタンスを取得
	 * @return
	 */
	public static ComGlobal getInstance(){
		return instance;
	}

	/************************************************
	 * Getter/Setter
	 ************************************************/
	public String getSite(){
		return mSite;
	}

	public long getSiteId(){
		return mSiteId;
	}

	public long getActId(){
		return mActId;
	}

	public long getMsgId(){
		return mMsgId;
	}

	public long getPosition(){
		return mPosition;
	}

	public String getRootDir(){
		return mRootDir;
	}

	public String getEPubDir(){
		return mEPubDir;
	}

	public String getCacheDir(){
		return mCacheDir;
	}

	public String getRssCacheDir(){
		return mRssCacheDir;
	}

	public String getEPubCacheDir(){
		return mEPubCacheDir;
	}

	public String getEPubMiscDir(){
		return mEPubMiscDir;
	}

	public String getRssCacheName(){
		return mRssCacheName;
	}

	public String getContentRoot(){
		return mContentRoot;
	}

	public String getContentOPF(){
		return mContentOPF;
	}

	public String getTocNCX(){
		return mTocNCX;
	}

	public String getDownloadUrl(){
		return mDownloadUrl;
	}

	public String getSearchKey(){
		return mSearchKey;
	}

	public int getDisplayH(){
		return mDisplay_H;
	}

	public int getDisplayW(){
		return mDisplay_W;
	}

	public int getDpiH(){
		return mDpi_H;
	}

	public int getDpiW(){
		return mDpi_W;
	}

	public float getScaledDensity() {
		return mScaledDensity;
	}

	public String getLockKey(){
		return mLockKey;
	}

	public String getCssFile(){
		return mCssFile;
	}

	public String getDefaultFontCssFile(){
		return mDefaultFontCssFile;
	}

	public String getDefaultParamCssFile(){
		return mDefaultParamCssFile;
	}

	public String getResetVCssFile(){
		return mResetVCssFile;
	}

	public String getVerticalFCssFile(){
		return mVerticalFCssFile;
	}

	public String getForceCssFile(){
		return mForceCssFile;
	}

	public String getJSFile(){
		return mJSFile;
	}

	public String getSubJSFile(){
		return mSubJSFile;
	}

	public String getFontsDir(){
		return mFontsDir;
	}

	public boolean getUseSdcard(){
		return mUseSdcard;
	}

	public int getEpubVer(){
		return mEpubVer;
	}

	public int getFixedFlg(){
		return mFixedFlg;
	}

	public int getSpreadFlg(){
		return mSpreadFlg;
	}

	public String getCreator(){
		return mCreator;
	}

	public boolean getJBCompatible(){
		return mFuncRendJBCompatible;
	}

	public String getPubDate(){
		return mPubDate;
	}

	public boolean getUpdateFlg(){
		return mUpdateFlg;
	}

	public int getUpdateVer(){
		return mUpdateVer;
	}

	public boolean getFuncRendExtFont(){
		return mFuncRendExtFont;
	}

	public boolean getFuncRendChangeFont(){
		return mFuncRendChangeFont;
	}

	public boolean getFuncRendSVG(){
		return mFuncRendSVG;
	}

	public boolean getFuncRendRuby(){
		return mFuncRendRuby;
	}

	public int getFuncRendEditTCY(){
		return mFuncRendTCY;
	}

	public boolean getFuncRendVertical(){
		return mFuncRendVertical;
	}

	public boolean getFuncRendVerticalF(){
		return mFuncRendVerticalF;
	}

	public boolean getFuncRendInsVFont(){
		return mFuncRendInsVFont;
	}

	public int getFuncHWRendering(){
		return mFuncRendHWRendering;
	}

	public boolean getFuncMediaExtAudio(){
		return mFuncMediaExtAudio;
	}

	public int getFuncMediaIntAudio(){
		return mFuncMediaIntAudio;
	}

	public boolean getFuncMediaExtVideo(){
		return mFuncMediaExtVideo;
	}

	public boolean getFuncMediaIntVideo(){
		return mFuncMediaIntVideo;
	}

	public void setSite(String site){
		mSite = site;
	}

	public void setSiteId(long id){
		mSiteId = id;
	}

	public void setActId(long actid){
		mActId = actid;
	}

	public void setMsgId(long msgid){
		mMsgId = msgid;
	}

	public void setPosition(long position){
		mPosition = position;
	}

	public void setCacheDir(String dir){
		mCacheDir = dir;
	}

	public void setRssCacheDir(String dir){
		mRssCacheDir = dir;
	}

	public void setContentRoot(String root){
		mContentRoot = root;
	}

	public void setContentOPF(String opf){
		mContentOPF = opf;
	}

	public void setTocNCX(String ncx){
		mTocNCX = ncx;
	}

	public void setDownloadUrl(String url){
		mDownloadUrl = url;
	}

	public void setSearchKey(String key){
		mSearchKey = key;
	}

	public void setDisplayH(int h){
		mDisplay_H = h;
	}

	public void setDisplayW(int w){
		mDisplay_W = w;
	}

	public void setDpiH(int h){
		mDpi_H = h;
	}

	public void setDpiW(int w){
		mDpi_W = w;
	}

	public void setScaledDensity(float value) {
		mScaledDensity = value;
	}

	public void setLockKey(String key){
		mLockKey = key;
	}

	public void setCssFile(String file){
		mCssFile = file;
	}

	public void setDefaultFontCssFile(String file){
		mDefaultFontCssFile = file;
	}

	public void setDefaultParamCssFile(String param){
		mDefaultParamCssFile = param;
	}

	public void setVerticalFCssFile(String file){
		mVerticalFCssFile = file;
	}

	public void setResetVCssFile(String file){
		mResetVCssFile = file;
	}

	public void setForceCssFile(String file){
		mForceCssFile = file;
	}

	public void setJSFile(String file){
		mJSFile = file;
	}

	public void setSubJSFile(String file){
		mSubJSFile = file;
	}

	public void setFontsDir(String dir){
		mFontsDir = dir;
	}

	public void setEpubVer(int ver){
		mEpubVer = ver;
	}

	public void setFixedFlg(int flg){
		mFixedFlg = flg;
	}

	public void setSpreadFlg(int flg){
		mSpreadFlg = flg;
	}

	public void setCreator(String value){
		mCreator = value;
	}

	public void setPubDate(String value){
		mPubDate = value;
	}

	public void setUpdateFlg(boolean flg){
		mUpdateFlg = flg;
	}

	public void setUpdateVer(int ver){
		mUpdateVer = ver;
	}

	public void setFuncRendInsVFont(boolean flg) {
		mFuncRendInsVFont = flg;
	}

	public void setParamPkgName(String pkgname) {
		mParamPkgName = pkgname;
	}

	public void setParamEpubDir(String epubdir) {
		mParamEpubDir = epubdir;
	}

	/**
	 * 挙動フラグにフラグを追加する
	 * @param flg
	 */
	public void addFixedFlg(int flg){
		// Bits only accumulate here, e.g. a value of 0x1 followed by addFixedFlg(0x4) gives 0x5;
		// clearing a bit needs setFixedFlg.
		mFixedFlg |= flg;
	}

	/**
	 * パラメタの更新を行う
	 */
	public void UpdateParam() {
		//サイト名を決定する
		String CacheSite = "";
		// A null or empty site leaves CacheSite empty, so the per-site directories collapse to
		// their shared parent; otherwise the converted site directory plus a trailing slash is
		// appended.
		if((mSite != null) && !mSite.equals("")){
			CacheSite = ComUtil.ChangeSiteUrlToDir(mSite) + "/";
		}

		mRssCacheName = "rsscache.xml";

		//Rootディレクトリの選定
		String status = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as usable; any other state falls back to the internal data
		// directory.
		if(Environment.MEDIA_MOUNTED.equals(status)){
			mUseSdcard = true;
		} else {
			mUseSdcard = false;
		}

		if(mUseSdcard){
			mRootDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + mParamPkgName;
		} else {
			mRootDir = Environment.getDataDirectory().getPath() + "/data/" + mParamPkgName;
		}

		// 書籍ディレクトリの選定
		if (mUseSdcard) {
			// On external storage the book directory sits at the storage root under mParamEpubDir,
			// outside mRootDir; internally it is nested as mRootDir/epub.
			mEPubDir = Environment.getExternalStorageDirectory().getPath() + mParamEpubDir + "/" + CacheSite;
		}
		else {
			mEPubDir = mRootDir + "/epub" + "/" + CacheSite;
		}

		mCacheDir = "/cache/.rss";
		mRssCacheDir = "/cache/.rss/" + CacheSite;
		mEPubCacheDir = "/cache/.epub/" + CacheSite;

		mEPubMiscDir = mEPubCacheDir + "/Misc";

		// The display size and viewer file names are reset on every call, so values set before
		// UpdateParam are lost. mSubJSFile becomes null rather than "", so its readers must check
		// for null.
		mDisplay_H = -1;
		mDisplay_W = -1;

		mLockKey = "";

		mContentOPF = "";

		mCssFile = "";
		mDefaultFontCssFile = "";
		mDefaultParamCssFile = "";
		mVerticalFCssFile = "";
		mResetVCssFile = "";
		mForceCssFile = "";
		mJSFile = "";
		mSubJSFile = null;
		// Fixed path that does not follow setParamEpubDir.
		mFontsDir = "/Books/asagao/fonts";

		//描画から取得できる機能情報を取得
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			//外部フォント利用可能
			mFuncRendExtFont = true;
		} else {
			mFuncRendExtFont = false;
		}

		// Changing fonts needs only Froyo, while external fonts, SVG and ruby above and below all
		// need Honeycomb.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			mFuncRendChangeFont = true;
		} else {
			mFuncRendChangeFont = false;
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			mFuncRendSVG = true;
		} else {
			mFuncRendSVG = false;
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			mFuncRendRuby = true;
		} else {
			mFuncRendRuby = false;
		}

		// API 17 and later always use native vertical writing. API 15 and 16 go through the emoji
		// check, and API 14 uses free vertical writing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			mFuncRendVertical = true;
			mFuncRendVerticalF = false;
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){

			// emojiフォントに応じて縦書き方式を切り替える
			boolean emoji_ext_flg = false;

			// The emoji property is read only when the native library file exists in the app's
			// internal lib directory. Otherwise emoji_ext_flg stays false and native vertical
			// writing is chosen.
			if(FileUtil.ChkFile(Environment.getDataDirectory().getPath() + "/data/" + mParamPkgName + "/lib/libasagao-jni.so")){
				JniParamUtil prop = new JniParamUtil();

				String emoji_font = prop.getPropLibemoji();
				// A null property counts as a non-default emoji font (true); "libemoji.so" or an
				// empty value counts as the default (false).
				if(emoji_font != null){
					if(emoji_font.equals("libemoji.so") || emoji_font.equals("")){
						emoji_ext_flg = false;
					} else {
						emoji_ext_flg = true;
					}
				} else {
					emoji_ext_flg = true;
				}
			}

			if(emoji_ext_flg){
				//libemoji.so以外の場合
				mFuncRendVertical = false;
				mFuncRendVerticalF = true;
			} else {
				mFuncRendVertical = true;
				mFuncRendVerticalF = false;
			}
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			mFuncRendVertical = false;
			mFuncRendVerticalF = true;
		} else {
			mFuncRendVertical = false;
		}

		// This reads the vertical flags chosen just above, so it must stay after that block. For
		// example, API 15 with the default emoji font has native vertical, so it gets 1. API 14
		// has free vertical, so it gets 2. API 16 and later get 3.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			mFuncRendTCY = 0;
		} else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			// IceCreamSandwich
			if (mFuncRendVertical) {
				mFuncRendTCY = 1;
			} else if (mFuncRendVerticalF) {
				mFuncRendTCY = 2;
			} else {
				mFuncRendTCY = 0;
			}

		} else {
			// JB以降
			mFuncRendTCY = 3;
		}

		// 0 below API 11, 2 for API 11 to 15, 1 from API 16.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			//ハードウェアレンダリングなし
			mFuncRendHWRendering = 0;
		} else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			mFuncRendHWRendering = 2;
		} else {
			//JB以降
			mFuncRendHWRendering = 1;
		}


		// The external player is enabled only below API 10 and the internal level is non-zero only
		// from API 10, so each version gets exactly one audio route.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
			mFuncMediaExtAudio = true;
		} else {
			mFuncMediaExtAudio = false;
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
			mFuncMediaIntAudio = 1;

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				mFuncMediaIntAudio = 2;
			}

		} else {
			mFuncMediaIntAudio = 0;
		}

		// 動画は外部プレイヤーのみ
		mFuncMediaExtVideo = true;
		mFuncMediaIntVideo = false;
	}

	/**
	 * JB(SDK 16)でのemojiフォント設定を判定する
	 * @return libemoji.so以外のemojiフォントが設定されている場合true
	 */
	public boolean checkJBVertical(){
		// Returns true only on API 16 when the library file exists and the emoji property is null
		// or anything other than "libemoji.so" or "". This is the same test UpdateParam applies.
		// Other versions return false without reading the property.
		boolean vertical_flag = false;

		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN){
			if(FileUtil.ChkFile(Environment.getDataDirectory().getPath() + "/data/" + mParamPkgName + "/lib/libasagao-jni.so")){
				JniParamUtil prop = new JniParamUtil();

				String emoji_font = prop.getPropLibemoji();
				if(emoji_font != null){
					if(!emoji_font.equals("libemoji.so") && !emoji_font.equals("")){
						//libemoji.so以外の場合
						vertical_flag = true;
					}
				} else {
					vertical_flag = true;
				}
			}
		}
		return vertical_flag;
	}

	/**
	 * emoji制御を考慮した縦書きの方式を設定する
	 * @param compatibleMode true: JB縦書き互換モード
	 */
	public void updateVerticalMode(boolean compatibleMode) {
		// Overrides the vertical flags chosen by UpdateParam but leaves mFuncRendTCY at the value
		// computed from the earlier flags.
		if(compatibleMode){
			// JB縦書き互換モード
			mFuncRendJBCompatible = true;

			if(FileUtil.ChkFile(Environment.getDataDirectory().getPath() + "/data/" + mParamPkgName + "/lib/libasagao-jni.so")){
				JniParamUtil prop = new JniParamUtil();

				String emoji_font = prop.getPropLibemoji();
				if(emoji_font != null){
					if(emoji_font.equals("libemoji.so") || emoji_font.equals("")){
						mFuncRendVertical = true;
						mFuncRendVerticalF = false;
					} else {
						mFuncRendVertical = false;
						mFuncRendVerticalF = true;
					}
				} else {
					mFuncRendVertical = false;
					mFuncRendVerticalF = true;
				}
			} else {
				// In compatible mode a missing library file selects free vertical writing, while
				// UpdateParam picks native vertical writing in that case.
				mFuncRendVertical = false;
				mFuncRendVerticalF = true;
			}
		} else {
			// 通常縦書きモード
			mFuncRendVertical = true;
			mFuncRendVerticalF = false;

			mFuncRendJBCompatible = false;
		}
	}

}
