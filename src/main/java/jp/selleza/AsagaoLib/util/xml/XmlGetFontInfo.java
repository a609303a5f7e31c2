/*
 * Reads the number in a Version element of a font XML file into an Item_FontInfo.
 */
package jp.selleza.AsagaoLib.util.xml;

import jp.selleza.AsagaoLib.util.Item_FontInfo;

import org.xmlpull.v1.XmlPullParser;

/**
 * フォントパックが書き出したフォントXMLファイルを読み込む
 */
public class XmlGetFontInfo extends XmlParserUtil {
	private Item_FontInfo mFont = new Item_FontInfo();

	public Item_FontInfo getFont(){
		return mFont;
	}

	@Override
	void parseStartTag(XmlPullParser parser) {
		if("Version".equals(parser.getName())){
			// A missing or non-numeric value leaves the version as it was, zero for a new
			// instance.
			try {
				mFont.setVersion(Integer.parseInt(parser.nextText().trim()));
			} catch (Exception e) {
			}
		}
	}

	@Override
	void parseEndTag(XmlPullParser parser) {
	}
}
