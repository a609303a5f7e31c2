/*
 * Holds package-level metadata for one EPUB: the directory and name of the OPF file, a
 * fixed-layout flag word, a book-wide spread flag word, the creator and the book title. Every
 * string field starts empty and its setter skips null, so the string getters never return null.
 */
package jp.selleza.AsagaoLib.util;

public class Item_EpubMetaData {


	/************************************************************************************
	 *パッケージファイルの情報を取り扱う
	 ************************************************************************************/

	// パッケージファイル格納ディレクトリ
	private String  mContentRoot = "";
	
	// パッケージファイル名
	private String  mContentOPF = "";
	
	// 固定レイアウトのフラグ
	private int     mFixedFlg = 0;
	
	// スプレッド全体のフラグ
	private int     mSpreadFlg = 0;
	
	// 作者
	private String  mCreator = "";
	
	// 書籍のタイトル
	private String  mTitle = "";

	// コンストラクタ
	public Item_EpubMetaData(){
		// Sets the same empty values the field initializers already gave.
		mContentRoot = new String();
		mContentOPF = new String();
		mFixedFlg = 0;
		mSpreadFlg = 0;
		mCreator = new String();
		mTitle = new String();
	}

	// ルートディレクトリ
	public void setContentRoot(String value){
		// A null value is ignored, so the previous directory stays.
		if(value != null){mContentRoot = value;}
	}
	
	// OPFファイル
	public void setContentOPF(String value){
		if(value != null){mContentOPF = value;}
	}
	
	// 固定レイアウトフラグ
	public void setFixedFlg(int value){
		mFixedFlg = value;
	}

	// スプレッドのフラグ
	public void setSpreadFlg(int value){
		mSpreadFlg = value;
	}

	// 作者
	public void setCreator(String value){
		if(value != null){mCreator = value;}
	}

	// 書籍タイトル
	public void setTitle(String value){
		if(value != null){mTitle = value;}
	}

	/**
	 * ORs bits into the fixed-layout flags, while setFixedFlg replaces the whole value; there is
	 * no matching add method for the spread flags.
	 */
	public void addFixedFlg(int value){
		mFixedFlg |= value;
	}

	// ルートディレクトリ
	public String getContentRoot(){
		return mContentRoot;
	}
	
	// OPFファイル
	public String getContentOPF(){
		return mContentOPF;
	}
	
	// 固定レイアウトフラグ
	public int getFixedFlg(){
		return mFixedFlg;
	}

	// スプレッドのフラグ
	public int getSpreadFlg(){
		return mSpreadFlg;
	}

	// 作者名
	public String getCreator(){
		return mCreator;
	}
	
	// 書籍タイトル
	public String getTitle(){
		return mTitle;
	}
}
