/*
 * Makes parseText abstract again, so each subclass must handle the text events that parse passes
 * on.
 */
package jp.selleza.AsagaoLib.util.xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * テキスト要素も派生クラスに渡すXML解析の基底クラス
 */
public abstract class XmlParserUtilWt extends XmlParserUtil {

	@Override
	abstract void parseText(XmlPullParser parser);
}
