/*
 * Unzips the archive named by the first argument into the global fonts directory and then rebuilds
 * the activity's XML file, both off the UI thread, while a progress dialog is shown. When
 * finished, it queues a success or error task id on the activity and sends MSG_NEXTQ to the
 * handler.
 */
package jp.selleza.himawari.fontpack_migmix;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.zip.ZipException;

import jp.selleza.AsagaoLib.ComGlobal;

/**
 * フォントファイルの展開と、xml作成を行うタスク
 */
public class TaskCopyFontFiles extends AsyncTask<String,Integer, Integer> {

	private ProgressDialog mProgressDialog;
	protected Handler mHandler;
	private Act_FontPackBase mAct;

	private ComGlobal gl=ComGlobal.getInstance();

	/**
	 * コピーで利用するファイルが属するActvity
	 * @param act
	 * @param handl 画面更新のメッセージを受け取るハンドラ
	 */
	public TaskCopyFontFiles(Act_FontPackBase act, Handler handl) {
		mAct = act;
		mHandler = handl;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mAct);
		mProgressDialog.setMessage("ファイルコピー中です...");
		mProgressDialog.show();

	}

	@Override
	protected Integer doInBackground(String... params) {
		int ret=-1;
		// With no archive argument the task returns -1, which onPostExecute treats as failure.
		if(params.length<1){
			return ret;
		}
		String fontfile=params[0];
		try {
			// A zip or IO error skips the XML rebuild and returns -1.
			mAct.unzip(gl.getFontsDir(), fontfile, 3);
		} catch (ZipException e) {
			e.printStackTrace();
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
			return ret;
		}


		//ファイル一覧の更新
		mAct.makeXmlFile();

		ret=1;
		return ret;
	}

	@Override
	protected void onPostExecute( Integer result ) {

		//プログレスバーを消す
		mProgressDialog.dismiss();

		//10: コピー成功, 11: コピー失敗
		int taskId;
		// Only 1 counts as success, so -1 selects TASK_ADDERR.
		if(result==1){
			taskId= mAct.TASK_ADDOK;
		}else{
			taskId= mAct.TASK_ADDERR;
		}

		//画面更新のタスクを入れる
		mAct.mTaskQueue.add(taskId);
		Message msg = new Message();
		msg.obj =mAct.MSG_NEXTQ;
		mHandler.sendMessage(msg);
	}

}
