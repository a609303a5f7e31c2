/*
 * Holds one content document of an EPUB: its table-of-contents title, its spine file name, its
 * indent level, its order in the OPF list, its display order for next and previous, and a spread
 * flag word. The title and file name start as empty strings and their setters skip null, so those
 * getters never return null.
 */
package jp.selleza.AsagaoLib.util;

public class Item_Contents {

	/************************************************************************************
	 *コンテンツファイルの情報を取り扱う
	 ************************************************************************************/
	// NCX ナビゲーションドキュメントからファイルを指定して目次のタイトルを取得
	private String  mTitle = new String();		// 目次のタイトル

	// OPFファイルのSpine マニフェストでreadingOrderにものっとって実際のファイルを指定
	private String  mFile = new String();		// ファイル名

	// 目次を表示する際のレベル
	private int     mLevel = 0;					// 0 = デフォルト
												// 1 = １つインデント
												// 2 = ２つインデント・・・

	// OPFファイルの内容上の順番。念のため保持
	private int     mListNo = 0;				// リストの順番

	// 表示上の順番。「次」「前」でこの順番に従う
	private int     mSpreadNo = 0;				// 表示ファイルの順番

	// スプレッドタイプのフラグ
	private int     mSpreadFlg = 273;

	// コンストラクタ
	public Item_Contents(){

	}

	// タイトルをセット
	public void setTitle(String value){
		// A null title is ignored, so the previous title stays.
		if(value != null){mTitle = value;}
	}
	
	// ファイル名
	public void setFile(String value){
		if(value != null){mFile = value;}
	}

	/**
	 * No range check is made, so a negative level is stored as given.
	 */
	public void setLevel(int value){
		mLevel = value;
	}
	
	// OPFファイルの内容上の順番。
	public void setListNo(int value){
		mListNo = value;
	}
	
	// 表示上の順番。「次」「前」でこの順番に従う
	public void setSpreadNo(int value){
		mSpreadNo = value;
	}
	
	// スプレッドのフラグ
	public void setSpreadFlg(int value){
		mSpreadFlg = value;
	}
	/**
	 * Adds bits with OR, so the default 273 bits stay set unless setSpreadFlg replaced the whole
	 * value first.
	 */
	public void addSpreadFlg(int value){
		mSpreadFlg |= value;
	}

	public String getTitle(){
		return mTitle;
	}

	public String getFile(){
		return mFile;
	}

	public int getLevel(){
		return mLevel;
	}
	
	// OPFファイルの内容上の順番。
	public int getListNo(){
		return mListNo;
	}
	
	// 表示上の順番。「次」「前」でこの順番に従う
	public int getSpreadNo(){
		return mSpreadNo;
	}
	
	// スプレッド
	public int getSpreadFlg(){
		return mSpreadFlg;
	}

}
