/*
 * Holds a font file's version number, zero until XmlGetFontInfo sets it.
 */
package jp.selleza.AsagaoLib.util;

/**
 * フォントXMLファイルの情報
 */
public class Item_FontInfo {
	private int mVersion = 0;

	public int getVersion(){
		return mVersion;
	}

	public void setVersion(int version){
		mVersion = version;
	}
}
