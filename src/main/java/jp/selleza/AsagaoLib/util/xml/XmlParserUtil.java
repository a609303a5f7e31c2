/*
 * Walks an XML stream with the platform pull parser and passes start tags, end tags and text to
 * subclass hooks. parseText does nothing here, so plain subclasses see only tags, and each keeps
 * its own state between calls.
 */
package jp.selleza.AsagaoLib.util.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML解析の基底クラス
 *
 * 開始タグと終了タグを派生クラスに渡す。派生クラスがmEndFlgを立てると解析を終える。
 */
public abstract class XmlParserUtil {
	/** 解析終了フラグ */
	protected boolean mEndFlg = false;

	abstract void parseStartTag(XmlPullParser parser);
	abstract void parseEndTag(XmlPullParser parser);

	/** テキスト要素の処理(XmlParserUtilWtの派生クラスのみ) */
	void parseText(XmlPullParser parser){
	}

	public void parse(InputStream is) throws XmlPullParserException, IOException {
		// Resets the flag so one instance can parse again after a subclass stopped an earlier run.
		mEndFlg = false;
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces on, getName gives the local name, so subclasses compare plain names such
		// as rootfile whatever namespace the file declares.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(is, null);
		int eventType = parser.getEventType();
		// The flag is checked before each event, so the event that set it is the last one handled.
		while(eventType != XmlPullParser.END_DOCUMENT && !mEndFlg){
			if(eventType == XmlPullParser.START_TAG){
				parseStartTag(parser);
			}else if(eventType == XmlPullParser.END_TAG){
				parseEndTag(parser);
			}else if(eventType == XmlPullParser.TEXT){
				parseText(parser);
			}
			eventType = parser.next();
		}
	}
}
