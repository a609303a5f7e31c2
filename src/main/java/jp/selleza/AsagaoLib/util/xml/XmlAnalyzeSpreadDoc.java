/*
 * Scans the head of an XHTML content document for a meta tag named viewport and keeps the width
 * and height numbers from its content attribute. Callers read them through getWidth and getHeight
 * after the parse, and each stays 0 when no usable value is found. The closing head tag sets the
 * inherited mEndFlg.
 */
package jp.selleza.AsagaoLib.util.xml;

import android.annotation.SuppressLint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class XmlAnalyzeSpreadDoc extends XmlParserUtil {
	
	private int mWidth;
	private int mHeight;
	
	public int getHeight() {
		return mHeight;
	}

	public int getWidth() {
		return mWidth;
	}

	public XmlAnalyzeSpreadDoc() {
		mWidth = 0;
		mHeight = 0;
	}

	@Override
	@SuppressLint("DefaultLocale")
	void parseStartTag(XmlPullParser parser) {
		
		String tag = parser.getName();
		try {
			// Lower-casing lets META or Meta match as well.
			tag = tag.toLowerCase();
		} catch (Exception e) {
			;
		}
		if(tag.equals("meta")) {
			/**
			<meta name="viewport" content="width=766, height=1024" />
			からwidth,heightを取り出して設定
			*/
			int img_w = 0;
			int img_h = 0;
			String meta = parser.getAttributeValue(null, "name");
			if (meta != null)
				if (meta.equals("viewport")) {
					String str_value = parser.getAttributeValue(null, "content");
					if (str_value != null) {
						//width,height取得
						String value[] = str_value.split(",|;");
						for (int i = 0; i < value.length; i++) {
							//width
							{
							// A part that contains width is never also tested for height. After
							// the '=', px and dpi are removed and then every non-digit, so "766px"
							// gives 766. "width=device-width" leaves no digits, so valueOf throws,
							// img_w stays 0 and mWidth keeps its earlier value. Only positive
							// values are stored, so a later viewport tag overrides an earlier one.
							Pattern pattern = Pattern.compile("width");
							Matcher matcher = pattern.matcher(value[i]);
							if (matcher.find()) {
								String[] part = value[i].split("=");
								if (part.length >= 2) {
									//値部分を抜き出し、固有文字を取り除く
									pattern = Pattern.compile("px|dpi");
									matcher = pattern.matcher(part[1]);
									part[1] = matcher.replaceAll("");
									
									try {
										img_w = Integer.valueOf(part[1].replaceAll("[^0-9]", ""));
									} catch (Exception e) {
										;
									}
									if (img_w > 0) mWidth = img_w;
								}
							} else {
								//height
								pattern = Pattern.compile("height");
								matcher = pattern.matcher(value[i]);
								if (matcher.find()) {
									String[] part = value[i].split("=");
									if (part.length >= 2) {
										//値部分を抜き出し、固有文字を取り除く
										pattern = Pattern.compile("px|dpi");
										matcher = pattern.matcher(part[1]);
										part[1] = matcher.replaceAll("");
																				
										try {
											img_h = Integer.valueOf(part[1].replaceAll("[^0-9]", ""));
										} catch (Exception e) {
											;
										}
										if (img_h > 0) mHeight = img_h;
									}
								}
							}
							}
						}
					}
				}
		}
		
	}

	
	@Override
	void parseEndTag(XmlPullParser parser) {
		
		String tag = parser.getName();
		if(tag.equals("head")) mEndFlg = true;
		
	}
	
}
