/*
 * Plain holder for a folder, a file name and an int flag, each behind a get/set pair with an empty
 * or zero default and no checks.
 */
package jp.selleza.AsagaoLib.util;

/**
 * ePubから解凍するファイルの指定と、その解凍状態
 */
public class Item_UtilEpub {
	private String mFileDir = "";
	private String mFileName = "";
	private int mDLFlg = 0;

	public String getFileDir(){
		return mFileDir;
	}

	public String getFileName(){
		return mFileName;
	}

	public int getDLFlg(){
		return mDLFlg;
	}

	public void setFileDir(String dir){
		mFileDir = dir;
	}

	public void setFileName(String name){
		mFileName = name;
	}

	public void setDLFlg(int flg){
		mDLFlg = flg;
	}
}
