/*
 * Collects the analysis version, the HFMode value and one Item_File per doc element as
 * XmlParserUtil.parse hands it start tags; callers read the getters once parse returns. The list
 * is never cleared, so a second parse with the same instance adds to it.
 */
package jp.selleza.AsagaoLib.util.xml;

import java.util.ArrayList;

import jp.selleza.AsagaoLib.util.Item_File;

import org.xmlpull.v1.XmlPullParser;

/**
 * 解析情報ファイル(analyzeinfo.txt, fixedSpreadInfo.txt)を読み込む
 */
public class XmlGetAnalizeInfo extends XmlParserUtil {
	private int mAnalizeVer = 0;
	/**
	 * 0 reports neither mode, 1 the HF mode and 2 the JB compatible mode; any other value also
	 * reports neither.
	 */
	private int mHFMode = 0;
	private ArrayList<Item_File> mXhtmlInfo = new ArrayList<Item_File>();

	public int getAnalizeVer(){
		return mAnalizeVer;
	}

	/** HF方式の縦書きで解析した場合true */
	public boolean getHFRendMode(){
		return mHFMode == 1;
	}

	/** JB縦書き互換モードで解析した場合true */
	public boolean getHFJBCompatible(){
		return mHFMode == 2;
	}

	public ArrayList<Item_File> getXhtmlInfo(){
		return mXhtmlInfo;
	}

	@Override
	void parseStartTag(XmlPullParser parser) {
		String tag = parser.getName();
		// A bad number or a missing attribute is swallowed and the field keeps its old value. A
		// doc whose date fails is not added, since the add comes after the parse.
		try {
			if(tag.equals("version")){
				mAnalizeVer = Integer.parseInt(parser.nextText().trim());
			}else if(tag.equals("HFMode")){
				mHFMode = Integer.parseInt(parser.nextText().trim());
			}else if(tag.equals("doc")){
				Item_File item = new Item_File();
				item.setFileName(parser.getAttributeValue(null, "src"));
				item.setFileDate(Long.parseLong(parser.getAttributeValue(null, "date")));
				mXhtmlInfo.add(item);
			}
		} catch (Exception e) {
		}
	}

	@Override
	void parseEndTag(XmlPullParser parser) {
	}
}
