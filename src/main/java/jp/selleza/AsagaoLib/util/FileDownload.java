/*
 * Runs a download on a worker thread while a second thread, running this object's run method,
 * checks it every 100 ms. The monitor reads the worker's return code and byte count and passes
 * progress to RunningNotice. It stops when the code turns non-zero, or when the kilobyte count has
 * not changed for mTimeout checks, which is about 60 seconds. On that stall it deletes the partial
 * file, then reports to DlFinished.
 */
package jp.selleza.AsagaoLib.util;

import android.os.Handler;
import android.os.Message;

abstract class FileDownload extends Thread {

	private static final int TIMEOUT_LENGTH = 600; // 単位は0.1sec
	protected ThreadFileDownload mBgDownload;
	protected Thread mThread;
	protected Message mMsg;
	protected String mPath;
	protected String mFilename;
	protected Handler mHandler;

	int mCnt = 0;
	long mMaxsize;
	long mTimeout = TIMEOUT_LENGTH;
	boolean mChackTimeout = true; // タイムアウトチェックを行う

	public FileDownload() {
		// This thread is created only here, and a Thread can be started once, so each instance can
		// handle only one Download call.
		mThread = new Thread(this);
	}

	public void Download(String uri, String path, String filename, Handler handler) {
		mPath = path;
		mFilename = filename;
		mHandler = handler;

		mBgDownload = new ThreadFileDownload(uri, path, filename);

		Thread tBgDownload = new Thread(mBgDownload);

		mThread.start();
		tBgDownload.start();
	}

	public void Download(String uri, String path, String filename, Handler handler, String id, String pass) {
		mPath = path;
		mFilename = filename;
		mHandler = handler;

		mBgDownload = new ThreadFileDownload(uri, path, filename, id, pass);

		Thread tBgDownload = new Thread(mBgDownload);

		mThread.start();
		tBgDownload.start();
	}

	@Override
	// ダウンロード状況表示スレッド
	public void run() {

		Thread thisThread = Thread.currentThread();
		boolean timeout = false;
		int rtncd = 0;
		long oldcnt = 0;
		long passtime = 0;

		// 0.1 sec間隔で残量を表示
		while (thisThread == mThread) {
			if (mBgDownload == null) { // 処理は終了
				timeout = true;
				break;
			}

			rtncd = mBgDownload.getRtncd();

			// メッセージ表示
			if (rtncd == 0) {

				if (mChackTimeout) {
					// データ受信様子を監視 ループ回数をカウントしてタイムアウト判定

					if (oldcnt == mCnt) {
						if (passtime >= mTimeout) { // タイムアウトが発生
							mBgDownload = null;
							// Setting mThread to null makes the loop condition fail, which is how
							// this thread stops.
							mThread = null;
							timeout = true;
							FileUtil.DelFile(mPath + "/" + mFilename);
							break;
						}
					} else {
						passtime = 0;
					}
				}
				oldcnt = mCnt;
				mCnt = (int)(mBgDownload.getDlSize() / 1000);

				RunningNotice();

				try {
					Thread.sleep(100);
					passtime++;
				} catch (InterruptedException e) {
					// An interrupted sleep skips the increment, so that check does not count
					// toward the timeout.
					continue;
				}

			} else {
				if (rtncd == -408) {
					timeout = true;
				}
				break;
			}
		}

		DlFinished(rtncd, timeout);
	}

	// 標準ダウンロードの途中経過を通知する
	abstract void RunningNotice();

	// 標準ダウンロード終了後の処理を行う
	abstract void DlFinished(int rtncd, boolean timeout);
}
