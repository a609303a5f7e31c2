/*
 * Carries one bibliographic row between WorkDbUtil's biblio table and its callers as get/set
 * pairs. Its eight fields match that table's columns apart from the row id. A new row starts with
 * empty strings, zeros, a null meta id and the unset category.
 */
package jp.selleza.AsagaoLib.TableIO;

/**
 * 書誌情報の1行
 */
public class DB_BiblioInfo {
	/** カテゴリ未設定の値(カテゴリ順では設定済みの行の後になる) */
	private static final int CATEGORY_NONE = 99;

	private int mElementId = 0;
	private String mElementName = "";
	private String mElementSubName = "";
	private int mElementOrder = 0;
	/**
	 * Starts null, unlike the string fields; sel_BiblioInfo03 finds rows by this value.
	 */
	private String mMetaId = null;
	/**
	 * While this stays 0, ins_BiblioInfo01 ignores the element order set here and numbers the row
	 * itself.
	 */
	private int mMetaFlg = 0;
	private int mCategory = CATEGORY_NONE;
	private String mData = "";

	public int getElementId(){
		return mElementId;
	}

	public String getElementName(){
		return mElementName;
	}

	public String getElementSubName(){
		return mElementSubName;
	}

	public int getElementOrder(){
		return mElementOrder;
	}

	public String getMetaId(){
		return mMetaId;
	}

	public int getMetaFlg(){
		return mMetaFlg;
	}

	public int getCategory(){
		return mCategory;
	}

	public String getData(){
		return mData;
	}

	public void setElementId(int id){
		mElementId = id;
	}

	public void setElementName(String name){
		mElementName = name;
	}

	public void setElementSubName(String name){
		mElementSubName = name;
	}

	public void setElementOrder(int order){
		mElementOrder = order;
	}

	public void setMetaId(String id){
		mMetaId = id;
	}

	public void setMetaFlg(int flg){
		mMetaFlg = flg;
	}

	public void setCategory(int category){
		mCategory = category;
	}

	public void setData(String data){
		mData = data;
	}
}
