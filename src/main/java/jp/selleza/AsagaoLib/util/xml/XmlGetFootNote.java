package jp.selleza.AsagaoLib.util.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class XmlGetFootNote extends XmlParserUtilWt{

	private String mTitleId;
	private String mNoteId;
	private String mTitle;
	private String mEditXhtml;
	
	/**
	 * True while inside the title anchor; text then goes to the title instead of the footnote
	 * body.
	 */
	private boolean mTitleFlg;
	/**
	 * Set once the target footnote element opens.
	 */
	private boolean mGetFlg;
	/**
	 * Records which element kind opened capture, so only that kind's end tag closes it.
	 */
	private int mTagType;
	/**
	 * Whether the open anchor was copied to the output, so its closing tag is emitted only then.
	 */
	private boolean mAFlg;
	private static int LOCAL_DIV = 1;
	private static int LOCAL_ASIDE = 2;

	/**
	 * note収集コンストラクタ<br>
	 *
	 * 注釈先のIDを指定してオブジェクトを受け取る。
	 * @param noteId ターゲットID
	 */
	public XmlGetFootNote(String noteId){
		mTitleId = "footnote://" + noteId;
		// A leading "#" is dropped, so "#n1" becomes "n1" while "n1" stays unchanged.
		mNoteId = (noteId != null && noteId.startsWith("#"))? noteId.substring(1): noteId;
		mTitle = "";
		mEditXhtml = "";
		mTitleFlg = false;
		mGetFlg = false;
		mTagType = 0;
		mAFlg = false;

	}

	/**
	 * 脚注のタイトルを取得します。
	 * @return タイトルの取得、タイトルが無い場合は空文字列が返されます。
	 */
	public String getTitle(){
		return mTitle;
	}
	
	/**
	 * 抜き出した脚注をタグ付きで取得します。
	 * @return 抜き出したタグ。
	 */
	public String getFootNote(){
		return mEditXhtml;
	}
	
	/** 開始Tagの処理 */
	void parseStartTag(XmlPullParser p){
		String tag = p.getName();
		
		if(tag != null){
			if(tag.equals("a")){
				String str = p.getAttributeValue(null, "href");
				if(str != null){
					if(mGetFlg){
						
						Pattern pattern = Pattern.compile("http://|https://");
						Matcher matcher = pattern.matcher(str);   
						 // hrefが「http://」か「https://」で始まるか判定します。
						 
						if(matcher.lookingAt()){
							mEditXhtml += "<a href=\"" + escapeXml(str) + "\">";
							mAFlg = true;
						}else{
							mAFlg = false;
						}
					}

					// Checked whether or not capture is on, so a title anchor inside the footnote
					// also sets the title flag.
					if (str.equals(mTitleId)) {
						mTitleFlg = true;
					}
				}
			}else{
				
				// A start is only looked for while not capturing, so nested divs inside the
				// footnote do not restart it.
				if (!mGetFlg){

					if (tag.equals("div")) {
						// 注釈開始
						String str = p.getAttributeValue("http://www.idpf.org/2007/ops", "type");
						if (str != null && str.equals("footnote")) {
							str = p.getAttributeValue(null, "id");
							if (str != null && str.equals(mNoteId)){
								mTagType = LOCAL_DIV;
								mGetFlg = true;
							}
						}
					} else if (tag.equals("aside")) {
						// 脚注開始
						String str = p.getAttributeValue("http://www.idpf.org/2007/ops",
													"type");
						if (str != null && str.equals("footnote")) {
							str = p.getAttributeValue(null, "id");
							if (str != null && str.equals(mNoteId)) {
								mTagType = LOCAL_ASIDE;
								mGetFlg = true;
							}
						}
					}
				}
			}
		}
	}

	/** テキスト要素の処理 */
	void parseText( XmlPullParser p){

		// Title text takes precedence and is appended unescaped; body text is escaped.
		if(mGetFlg || mTitleFlg){
			if(mTitleFlg)
				mTitle += p.getText();
			else
				mEditXhtml += escapeXml(p.getText());
		}
	}

	/**
	 * Replaces the five XML-special characters, e.g. "a<b" becomes "a&lt;b"; null gives an empty
	 * string.
	 */
	private static String escapeXml(String s){
		if(s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** 終了Tagの処理 */
	void parseEndTag( XmlPullParser p){
		String tag = p.getName();
		
		if((mGetFlg || mTitleFlg) && tag != null){
			//かならず</a>の処理をしてmTitleFlgをfalseにするため先に判断
			if(tag.equals("a") && mTitleFlg){
				mTitleFlg = false;
			}else{
				
				if(tag.equals("a")){
					if(mGetFlg && mAFlg){
						mEditXhtml += "</a>";
					}
					mAFlg = false;
				}
				
				// The closing tag must match the kind that opened capture, so a div closing inside
				// an aside footnote does not end it.
				if(  tag.equals("div") && mTagType == LOCAL_DIV ){
					mTagType = 0;
					mEndFlg = true;
				}else if(tag.equals("aside") && mTagType == LOCAL_ASIDE){
					mTagType = 0;
					mEndFlg = true;
				}
			}
		}
	}
}
