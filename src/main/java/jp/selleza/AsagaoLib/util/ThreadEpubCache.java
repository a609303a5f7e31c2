/*
 * Deletes stale EPUB cache directories on a background thread. It lists the folders under the root
 * and cache directories and skips Misc. A folder is removed when its .readlog file, or the folder
 * itself if there is none, was last changed seven or more days ago. Any folder at list index 10 or
 * beyond is also removed. The Context constructor shows a progress dialog that run dismisses at
 * the end. DeleteStop stops the loop between folders.
 */
package jp.selleza.AsagaoLib.util;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.selleza.AsagaoLib.ComGlobal;
import jp.selleza.AsagaoLib.R;

public class ThreadEpubCache extends Thread {

	private ComGlobal  mGL = ComGlobal.getInstance();
	/**
	 * Checked before each folder; DeleteStop clears it.
	 */
	private boolean    mLoopFlg = true;
	private boolean mProgress;
	private Context mAct;
	private ProgressDialog mProgressDialog;
	public ThreadEpubCache(){
		mProgress = false;
	}

	/**
	 * The dialog appears as soon as the object is built, before start is called.
	 */
	public ThreadEpubCache(Context act){
		mAct = act;
		mProgress = true;
		mProgressDialog = new ProgressDialog(mAct);
		mProgressDialog.setMessage(mAct.getString(R.string.ThreadEpubCache_0001));	// キャッシュ削除中
		mProgressDialog.show();
	}

	/****************************************************************************/
	/*** メイン                                                               ***/
	/****************************************************************************/
	@Override
	public void run() {

		File fl;
		String buf;
		Date date;

		// 現在日時
		String nowtime = ComUtil.SysDate();

		// The last-change time is turned into a string with this pattern, and
		// ComUtil.DifferenceDay compares that string with SysDate.
		DateFormat output = new SimpleDateFormat("yyyy/MM/dd (E) HH:mm:ss z");

		// キャッシュディレクトリを一覧として取得
		String[] dirs = FileUtil.GetDirList(mGL.getRootDir() + mGL.getEPubCacheDir(), 0);

		// キャッシュされているディレクトリが存在するとき
		if(dirs != null){
			// 一覧のループ
			for(int ii = 0; ii < dirs.length; ii++){
				// A deletion already under way finishes; the flag only stops the next folder.
				if(!mLoopFlg)break;

				// Miscを除く
				if(!dirs[ii].equals(new File(mGL.getRootDir() + mGL.getEPubCacheDir() + "/Misc").getPath())){

					// ここに、取得したディレクトリに対して、古いデータを削除する
					// 最終閲覧日付を保存したファイル(.readlog)を参照し、一週間経過しているディレクトリを削除
					buf = dirs[ii] + "/" + ".readlog";
					fl = new File(buf);

					buf = dirs[ii];
					// .readlogが無い場合はディレクトリの更新日付を使用

					if(!fl.exists()){
						// Falls back to the folder's own last-change time when no .readlog exists.
						fl = new File(buf);
					}
					date = new Date(fl.lastModified());

					// 現在日付より７日以上経過したものを削除する
					if(ComUtil.DifferenceDay(output.format(date), nowtime) >= 7){
						FileUtil.DelDirs(dirs[ii]);
					} else {
						// 事故時対策 最大１０のトレス制限
						// 一週間でキャッシュを削除しているので、念のため
						if(ii >= 10){
							// The index counts every listed entry, Misc included. With 12 fresh
							// folders, those at indexes 10 and 11 are still deleted.
							FileUtil.DelDirs(dirs[ii]);
						}
					}
				}
			}
			// Both branches dismiss the dialog, and a loop ended by DeleteStop also reaches this
			// point.
			if(mProgress){
				mProgressDialog.dismiss();
			}
		} else {
			if(mProgress){
				mProgressDialog.dismiss();
			}
		}
	}

	public void DeleteStop(){
		mLoopFlg = false;
		this.interrupt();
	}
}
