/*
 * Reads the metadata section of an OPF package document and copies what it finds into one
 * Item_EpubMetaData object. It takes the text of title and creator elements as they are. It turns
 * the text of meta elements whose property is rendition:layout, rendition:orientation or
 * rendition:spread into values passed to addFixedFlg. All results go into that one object, which
 * getEpubMetaData returns once the parse is over, and the closing metadata tag sets the inherited
 * mEndFlg.
 */
package jp.selleza.AsagaoLib.util.xml;

import java.io.IOException;

import jp.selleza.AsagaoLib.util.Item_EpubMetaData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlAnalyzeOpfMetaData extends XmlParserUtil {

	private Item_EpubMetaData mMetaData;
	
	public Item_EpubMetaData getEpubMetaData() {
		return mMetaData;
	}
	
	/**
	 * A null argument gets a fresh object, so mMetaData is never null and the parse methods need
	 * no null check; a non-null argument is filled in place.
	 */
	public XmlAnalyzeOpfMetaData(Item_EpubMetaData metaData) {
		if (metaData == null)
			mMetaData = new Item_EpubMetaData();
		else
			mMetaData = metaData;
	}

	//TODO Dublin Core Metadata プレフィックス"dc:"がついていなければ
	//     独自拡張と判断するように実装
	//     現状はプレフィックスなしでも処理する
	@Override
	void parseStartTag(XmlPullParser parser) {
		
		String tag = parser.getName();
		
		if (tag.equals("title")) { //dc:title
			try {
				// If nextText fails, the exception is printed and setTitle is never called, so any
				// earlier title stays.
				mMetaData.setTitle(parser.nextText());
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (tag.equals("creator")) { //dc:creator
			try {
				mMetaData.setCreator(parser.nextText());
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (tag.equals("meta")) {
			// Only meta elements that carry a property attribute are handled; a meta element
			// without one does nothing.
			String attr_property = parser.getAttributeValue(null, "property");
			if (attr_property == null)
				; //FIXME prefixをチェック
			else {
				if (attr_property.equals("rendition:layout")) {
					String attr;
					try {
						attr = parser.nextText();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
					// Any other layout value, such as reflowable, adds nothing.
					if (attr != null && attr.equals("pre-paginated")) {
						mMetaData.addFixedFlg(1);	
					}
				} else if (attr_property.equals("rendition:orientation")) {
					String attr;
					try {
						// Here and in the spread branch a failed read returns quietly, without
						// printing anything.
						attr = parser.nextText();
					} catch (XmlPullParserException e) {
						return;
					} catch (IOException e) {
						return;
					}
					if (attr == null)
						return;
					
					if (attr.equals("landscape"))
						mMetaData.addFixedFlg(16);
					else if (attr.equals("portrait"))
						mMetaData.addFixedFlg(256);
					else //auto
						mMetaData.addFixedFlg(0);	//定数は設定しない	
					
				} else if (attr_property.equals("rendition:spread")) {
					String attr;
					try {
						attr = parser.nextText();
					} catch (XmlPullParserException e) {
						return;
					} catch (IOException e) {
						return;
					}
					if (attr == null)
						return;

					// An unrecognised value falls to the last branch, the same as auto.
					if (attr.equals("none"))
						mMetaData.addFixedFlg(16777216);
					else if (attr.equals("landscape"))
						mMetaData.addFixedFlg(4096);
					else if (attr.equals("portrait"))
						mMetaData.addFixedFlg(4096);
					else if (attr.equals("both"))
						mMetaData.addFixedFlg(69632);
					else //auto
						mMetaData.addFixedFlg(1048576); //定数は設定しない
				}
			}
		}
		
	}

	
	@Override
	void parseEndTag(XmlPullParser parser) {

		String tag = parser.getName();
		if (tag != null && tag.equals("metadata")) mEndFlg = true;
	}
	

}
