package jp.selleza.AsagaoLib.util;

class ThreadFileDownload implements Runnable {
	private String    mUrl;					// URL
	private String    mPath;				// 保存先のディレクトリパス
	private String    mFName;				// データ保存先ファイル名
	private int       mRtncd;				// 戻り値
	private long      mFileSize;			// ダウンロードファイルのサイズ

	private HttpUtil mHUtil;
	int i;

	/**
	 * コンストラクタ
	 * @param url      ダウンロードを行うファイルのフルパス
	 * @param path     ダウロードを行うファイルの保存先
	 * @param filename ダウンロードを行うファイル名
	 **/
	public ThreadFileDownload(String url, String path, String filename) {
		mUrl = url;
		mPath = path;
		mFName = filename;
		mRtncd = 0;

		mHUtil = new HttpUtil();

		// ダウンロードファイルのサイズ取得
		mFileSize = mHUtil.getFileSize(mUrl);
	}

	/**
	 * コンストラクタ(認証付き)
	 * @param url      ダウンロードを行うファイルのフルパス
	 * @param path     ダウロードを行うファイルの保存先
	 * @param filename ダウンロードを行うファイル名
	 * @param id       認証用のID
	 * @param pass     認証用のパスワード
	 **/
	public ThreadFileDownload(String url, String path, String filename, String id, String pass){
		mUrl = url;
		mPath = path;
		mFName = filename;
		mRtncd = 0;

		mHUtil = new HttpUtil();

		// 認証情報の設定
		mHUtil.httpAuth(url, id, pass);

		// ダウンロードファイルのサイズ取得
		mFileSize = mHUtil.getFileSize(mUrl);
	}

	/**
	 * ダウンロード処理
	 **/
	@Override
	public void run() {
		// mRtncd stays 0 until the download returns.
		mRtncd = mHUtil.FileDownload(mUrl, mPath, mFName);

		return;
	}

	/** ダウンロード済みサイズの取得 **/
	public long getDlSize() {
		long rtn = 0;
		// Any exception is reported as 0 bytes downloaded.
		try{
			rtn = mHUtil.getDlSize();
		} catch (Exception ex){
			rtn = 0;
		}
		return rtn;
	}

	/** ダウンロード処理の戻り値を取得 **/
	public int getRtncd() {
		return mRtncd;
	}

	/** ファイルサイズを返す **/
	public long getFileSize() {
		// A negative size, such as -1, is reported as 0, which ProgressDownload treats as unknown.
		if (mFileSize >= 0) {
			return mFileSize;
		}
		else {
			return 0;
		}

	}
}
