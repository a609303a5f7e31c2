/*
 * Pairs a file name with a long date value; XmlGetAnalizeInfo fills one from each doc element's
 * src and date attributes.
 */
package jp.selleza.AsagaoLib.util;

/**
 * ファイル名と更新日時の組
 */
public class Item_File {
	private String mFileName = "";
	private long mFileDate = 0;

	public String getFileName(){
		return mFileName;
	}

	public long getFileDate(){
		return mFileDate;
	}

	public void setFileName(String name){
		mFileName = name;
	}

	public void setFileDate(long date){
		mFileDate = date;
	}
}
