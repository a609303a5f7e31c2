/*
 * Plain holder for a page's title, file, page number and spread flag, each with a get/set pair and
 * an empty or zero default; nothing here checks the values.
 */
package jp.selleza.AsagaoLib.util;

/**
 * 固定レイアウトの1ページ分の見開き情報
 */
public class Item_FixedInfo {
	private String mTitle = "";
	private String mFile = "";
	private int mPageNo = 0;
	private int mSpreadFlg = 0;

	public String getTitle(){
		return mTitle;
	}

	public String getFile(){
		return mFile;
	}

	public int getPageNo(){
		return mPageNo;
	}

	public int getSpreadFlg(){
		return mSpreadFlg;
	}

	public void setTitle(String title){
		mTitle = title;
	}

	public void setFile(String file){
		mFile = file;
	}

	public void setPageNo(int no){
		mPageNo = no;
	}

	public void setSpreadFlg(int flg){
		mSpreadFlg = flg;
	}
}
