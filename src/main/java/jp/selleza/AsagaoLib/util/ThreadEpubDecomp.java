/*
 * Unpacks the listed entries of one EPUB into a cache subfolder named from the EPUB's file name.
 * Entries whose target resolves outside that folder are skipped. A file already on disk whose
 * length matches the zip entry is left as is. Each extracted item is marked 1001, and after the
 * loop the Handler always gets 1001, even when entries failed or were skipped.
 */
package jp.selleza.AsagaoLib.util;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import jp.selleza.AsagaoLib.ComGlobal;

public class ThreadEpubDecomp extends Thread {

	/**************************************************************************/
	/*** メンバ変数                                                          ***/
	/**************************************************************************/
	private ArrayList<Item_UtilEpub> mItems;
	private String                  mEpubName;
	private Handler                 mHandler;

	/**
	 * Static, and set again by every constructor, so all instances share one reference.
	 */
	private static ComGlobal        mGL;


	/**************************************************************************
	 * @brief  コンストラクタ
	 * @return none
	 **************************************************************************/
	public ThreadEpubDecomp(Handler handler, String epub, ArrayList<Item_UtilEpub> items){
		mGL = ComGlobal.getInstance();
		mHandler        = handler;
		mItems          = items;
		mEpubName       = epub;
	}

	/**************************************************************************
	 * @brief  メイン処理
	 * @return none
	 **************************************************************************/
	@Override
	public void run() {
		// ファイル名からサブフォルダ名を作成
		String baseDirName = mEpubName;
		// The lazy pattern removes every segment that ends in a slash. With
		// "/sdcard/books/novel.epub" it first removes "/sdcard/" and then "books/", leaving
		// "novel.epub" for FileUtil.getPreffix.
		Pattern pattern = Pattern.compile("(.+?)/");
		baseDirName = FileUtil.getPreffix(pattern.matcher(baseDirName).replaceAll(""));

		// 解凍用フォルダ
		String dir = mGL.getRootDir() + mGL.getEPubCacheDir() +"/"+ baseDirName;

		// ZIP解凍処理の準備
		ZipUtil zip = new ZipUtil(mEpubName, "");

		// 解凍先フォルダが無ければ新規作成
		if(!FileUtil.ChkDir(dir)){
			FileUtil.MakeDir(dir);
		}

		// ダウンロードリストを解凍するループ
		for(int ii = 0; ii < mItems.size(); ii++){
			Item_UtilEpub item = mItems.get(ii);
			// The disk path puts a "/" after getFileDir, while the entry name below joins the two
			// parts directly.
			String unzipdir = dir + "/" + item.getFileDir();

			// 解凍先が解凍用フォルダの外を指すものは処理しない
			if(!isInsideDir(dir, unzipdir + "/" + item.getFileName())){
				continue;
			}

			if(!FileUtil.ChkDir(unzipdir)){
				// フォルダなければ新規作成
				FileUtil.MakeDir(unzipdir);
			}

			// One ZipUtil is reused and pointed at each item's entry in turn.
			zip.setEntryName(item.getFileDir() + item.getFileName());

			try {
				// 既に解凍されかつサイズに問題がないものは処理しない
				boolean checkFlg = false;
				try {
					if(FileUtil.ChkFile(unzipdir + "/" + item.getFileName())){
						File unzipfile = new File(unzipdir + "/" + item.getFileName());
						// Only the length is compared, so a file of equal length but different
						// content is not extracted again.
						if(unzipfile.length() == zip.length()){
							// An exception during this check leaves checkFlg false, so the entry
							// is extracted again.
							checkFlg = true;
						}
					}
				} catch (Exception e) { }
				if(!checkFlg){
					// 正しく解凍されていないので解凍処理を実行
					zip.unzip(unzipdir, item.getFileName());

					// ファイルダウンロード済みに変更
					item.setDLFlg(1001);
				}
			} catch (ZipException e1) {
				// A failed entry is only printed: its flag is not set and the loop goes on.
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		// ハンドラーに終了メッセージ送信
		Message msg = new Message();
		// Sent even when some entries failed or were skipped.
		msg.obj = 1001;
		mHandler.sendMessage(msg);
	}

	/**************************************************************************
	 * @brief  パスが指定フォルダ内にあるかを判定
	 * @return true:フォルダ内 false:フォルダ外
	 **************************************************************************/
	private static boolean isInsideDir(String base, String target){
		// Canonical paths resolve ".." and symbolic links before the comparison.
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(target).getCanonicalPath();
			// Adding the separator keeps "/cache/book2" from counting as inside "/cache/book".
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so the item is skipped.
			return false;
		}
	}
}
