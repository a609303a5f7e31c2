/*
 * Reads the OPF path from the first rootfile element of an EPUB container file.
 */
package jp.selleza.AsagaoLib.util.xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * META-INF/container.xmlからOPFファイルのパスを取得する
 */
public class XmlGetContainerInfo extends XmlParserUtil {
	private String mContentFile = null;

	/** rootfileのfull-path(例: OEBPS/content.opf) */
	public String getContentFile(){
		return mContentFile;
	}

	@Override
	void parseStartTag(XmlPullParser parser) {
		if("rootfile".equals(parser.getName())){
			mContentFile = parser.getAttributeValue(null, "full-path");
			// Ends parsing here, so a later rootfile cannot replace the first; the path stays null
			// when there is none.
			mEndFlg = true;
		}
	}

	@Override
	void parseEndTag(XmlPullParser parser) {
	}
}
