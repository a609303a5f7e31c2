/*
 * Wraps the inherited FileDownload in a horizontal progress dialog. Download shows the dialog and
 * then starts the inherited download. If no size was given, it reads the size from the background
 * download and sets the bar maximum from it. RunningNotice moves the bar from the inherited
 * counter mCnt. DlFinished closes the dialog and posts a result code to the caller's Handler.
 */
package jp.selleza.AsagaoLib.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import jp.selleza.AsagaoLib.R;

public class ProgressDownload extends FileDownload {
	private Activity        mActivity;
	private ProgressDialog  mProgDiag;
	/**
	 * Size in bytes; the bar counts in thousands of bytes, so 2,500,000 bytes gives a maximum of
	 * 2500.
	 */
	long                    mMaxsize;                           // ファイルの大きさ

	// コンストラクタ(データサイズ分からないとき)
	public ProgressDownload(Activity act, long maxsize){
		// Passes msgid 0, which the other constructor treats as no title.
		this(act, maxsize, 0);
	}

	// コンストラクタ(サイズ判別可能)
	public ProgressDownload(Activity act, long maxsize, int msgid) {
		mActivity = act;
		mMaxsize = maxsize;

		mProgDiag = new ProgressDialog(mActivity);
		if (msgid != 0) {
			mProgDiag.setTitle(msgid);
		}
		mProgDiag.setMessage(act.getString(R.string.ProgressDownload_0001));	// ダウンロード中
		mProgDiag.setIndeterminate(false);
		mProgDiag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgDiag.setMax((int) (mMaxsize / 1000));
		mProgDiag.incrementProgressBy(0);
		mProgDiag.incrementSecondaryProgressBy(0);
		// The back key cannot cancel, so the negative button is the only route into the cancel
		// listener below.
		mProgDiag.setCancelable(false);

		// キャンセルボタン押下
		mProgDiag.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// ダウンロード処理を中断。
				mThread = null;
				// Drops the inherited thread and download references and deletes the file at
				// mPath/mFilename, whether or not it was fully written.
				mBgDownload = null;

				// ファイル作成済みの場合は削除。
				FileUtil.DelFile(mPath + "/" + mFilename);

				return;
			}
		});

		// 「キャンセル」ボタン
		mProgDiag.setButton(ProgressDialog.BUTTON_NEGATIVE, act.getString(R.string.ProgressDownload_0002),	// キャンセル
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// cancel() fires the OnCancelListener, so the button and the listener share
					// one cleanup path.
					dialog.cancel();
				}
			}
		);
	}

	/**
	 * ダウンロードメイン
	 * @param url      ダウンロードを行うファイルのフルパス
	 * @param path     ダウロードを行うファイルの保存先
	 * @param filename ダウンロードを行うファイル名
	 * @param handler  ダウンロード完了後の処理を行うためのHandler
	 **/
	@Override
	public void Download(String url, String path, String filename, Handler handler){
		// ダイアログ表示
		mProgDiag.show();
		// The size lookup below reads mBgDownload, so the superclass call must run first.
		super.Download(url, path, filename, handler);

		//ファイルサイズ取得
		if (mMaxsize == 0) {
			mMaxsize = mBgDownload.getFileSize();
			// If the reported size is also 0, the maximum stays 0 and RunningNotice only accepts a
			// count of 0.
			mProgDiag.setMax((int)(mMaxsize / 1000));
		}

		return;
	}

	/**
	 * ダウンロードメイン(認証付き)
	 * @param url      ダウンロードを行うファイルのフルパス
	 * @param path     ダウロードを行うファイルの保存先
	 * @param filename ダウンロードを行うファイル名
	 * @param handler  ダウンロード完了後の処理を行うためのHandler
	 * @param id       認証用のID
	 * @param pass     認証用のパスワード
	 **/
	@Override
	public void Download(String url, String path, String filename, Handler handler, String id, String pass){
		// ダイアログ表示
		mProgDiag.show();
		super.Download(url, path, filename, handler, id, pass);

		//ファイルサイズ取得
		if (mMaxsize == 0) {
			mMaxsize = mBgDownload.getFileSize();
			mProgDiag.setMax((int)(mMaxsize / 1000));
		}

		return;
	}

	// ダウンロード中の処理
	//   呼び出し元からオーバーライド
	@Override
	protected void RunningNotice(){
		// Counts outside 0 to the maximum leave the bar unchanged.
		if(mCnt >= 0 && mCnt <= mProgDiag.getMax()) {
			mProgDiag.setProgress(mCnt);		// プログレスの再描画
		}
	}


	// ダウンロード終了後の処理
	//   呼び出し元からオーバーライド
	// rtncd 1：正常終了 -404：HTTPエラー -401：HTTP認証エラー
	@Override
	protected void DlFinished(int rtncd, boolean timeout){

		// プログレスダイアログの終了
		mProgDiag.dismiss();

		mMsg = new Message();
		// Maps rtncd 1 to 1001, -404 to 1002 and -401 to 1200. Any other code gives 1003 on
		// timeout and 1002 otherwise.
		switch (rtncd) {
			case 1:		// ダウンロード正常終了
				mMsg.obj = 1001;
				break;
			case -404:	// HTTPエラー
				mMsg.obj = 1002;
				break;
			case -401:	// HTTP認証エラー
				mMsg.obj = 1200;
				break;
			default:	// 正常終了以外
				if(!timeout){
					// webアクセス以外のエラー(異常終了)
					mMsg.obj = 1002;
				} else {
					// タイムアウトした場合
					mMsg.obj = 1003;
				}
				break;
		}
		// The code arrives as a boxed Integer in msg.obj.
		mHandler.sendMessage(mMsg);
	}
}
