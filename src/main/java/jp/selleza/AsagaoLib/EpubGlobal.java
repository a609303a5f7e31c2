/*
 * Holds the state of the currently opened book in one shared instance: its directory, title,
 * content item list, table of contents, page direction, metadata and language. Screens fill it
 * through the setters and read it back through the getters. UpdateParam clears only the page
 * direction and language.
 */
package jp.selleza.AsagaoLib;

import java.io.Serializable;
import java.util.ArrayList;

import jp.selleza.AsagaoLib.util.Item_Contents;
import jp.selleza.AsagaoLib.util.Item_EpubMetaData;

public class EpubGlobal implements Serializable {
	private static EpubGlobal instance = new EpubGlobal();					//自身のインスタンス
  	/**
  	 * Directory and title start as "" rather than null.
  	 */
  	private String mCurrentDir = "";
  	private String mCurrentTitle = "";
  	/**
  	 * Null until setItemContents is first called; after that never null, since a null argument is
  	 * replaced by an empty list.
  	 */
  	private ArrayList<Item_Contents> mItemContents;
  	private ArrayList<Item_Contents> mTOC;
  	private int mPageDirection = 0;		//縦書きフラグ
  	private Item_EpubMetaData mMetaData;		//メタデータ情報
  	private String mLanguage = "";

	/**
	 * インスタンスを取得
	 * @return
	 */
	public static EpubGlobal getInstance(){
		return instance;
	}

	public String getCurrentDir(){
		return mCurrentDir;
	}

	public String getCurrentTitle(){
		return mCurrentTitle;
	}

	public ArrayList<Item_Contents> getItemContents(){
		return mItemContents;
	}

	public int getPageDirection(){
		return mPageDirection;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public Item_EpubMetaData getEpubMetaData() {
		return mMetaData;
	}

	public ArrayList<Item_Contents> getTOC() {
		return mTOC;
	}

	/**
	 * Returns null for a negative index, an unset list or an index past the end; e.g. with three
	 * entries, num 3 or -1 gives null and num 2 gives the last entry.
	 */
	public Item_Contents getTOC(int num) {
		Item_Contents ret = null;

		if(num >= 0){
			if(mTOC != null){
				if(num < mTOC.size()){
					ret = mTOC.get(num);
				}
			}
		}

		return ret;
	}


	/**
	 * Nullチェックを行う
	 * @param str
	 */
	public String checkString(String str) {
		// Replaces null with "" and returns any other string unchanged; it reads and changes no
		// field.
		if(str == null){
			str = "";
		}

		return str;
	}


	/********************************************
	 * Setter
	 ********************************************/

	public void setCurrentDir(String dir){
		mCurrentDir = dir;
	}

	public void setCurrentTitle(String title){
		mCurrentTitle = title;
	}

	public void setItemContents(ArrayList<Item_Contents> item){
		mItemContents = item;

		//未読み込みのケース
		if(item == null){
			mItemContents = new ArrayList<Item_Contents>();
		}
	}

	public void setTOC(ArrayList<Item_Contents> item) {
		mTOC = item;
	}

	public void setPageDirection(int value){
		mPageDirection = value;
	}

	public void setLanguage(String value){
		mLanguage = value;
	}

	public void setEpubMetaData(Item_EpubMetaData item){
		mMetaData = item;
	}

	/**
	 * パラメタの更新を行う
	 */
	public void UpdateParam(){
		// Directory, title, contents, TOC and metadata keep their values; only these two return to
		// their defaults.
		mPageDirection = 0;
		mLanguage = "";
	}

}
