/*
 * Rewrites an EPUB XHTML document while a pull parser walks it, patching one markup string,
 * mEditXhtml, with regex replacements that target the first occurrence of the element currently
 * being parsed. Images become placeholder hogeimg tags, usually wrapped in a pseudo http link, and
 * links to PDFs and noteref footnotes are redirected. Video and audio elements are rebuilt on
 * their end tag from state gathered at the start tag and its source children. Fields such as
 * mEditTag and the media, svg and anchor flags carry that state between callbacks, so tags must
 * arrive in document order. getEditXhtml restores the real tag names and is meant to be read once
 * parsing has finished.
 */
package jp.selleza.AsagaoLib.util.xml;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selleza.AsagaoLib.ComGlobal;
import jp.selleza.AsagaoLib.TableIO.DB_ImgInfo;
import jp.selleza.AsagaoLib.TableIO.WorkDbUtil;
import jp.selleza.AsagaoLib.util.EpubUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @class XmlAnalyzeEpubDoc
 * @brief EpubのXMLを解析するためのクラス
 */
public class XmlAnalyzeEpubDoc extends XmlParserUtil {
	/** imgタグ属性フラグ: src */
	public static final int IMG_SRC    = 1;
	/** imgタグ属性フラグ: alt */
	public static final int IMG_ALT    = 16;
	/** imgタグ属性フラグ: width */
	public static final int IMG_WIDTH  = 256;
	/** imgタグ属性フラグ: height */
	public static final int IMG_HEIGHT = 4096;
	/** imgタグ属性フラグ: usemap */
	public static final int IMG_USEMAP = 65536;
	/** imgタグ属性フラグ: ismap */
	public static final int IMG_ISMAP  = 1048576;
	/** videoタグ属性フラグ: width */
	public static final int VIDEO_WIDTH  = 1;
	/** videoタグ属性フラグ: poster */
	public static final int VIDEO_POSTER = 256;
	/** videoタグ属性フラグ: height */
	public static final int VIDEO_HEIGHT = 16;
	
	/**
	 * Working copy of the document. Each handler rewrites it in place, and first-match replacement
	 * works only because earlier elements have already been renamed, so the first match left is
	 * the element now being parsed.
	 */
	private String          mEditXhtml;
	/**
	 * Markup carried between callbacks. For media it holds an unterminated `<a href="...` opening,
	 * or a plain path, which the end-tag handler completes. For a PDF link it holds the rewritten
	 * href.
	 */
	private String          mEditTag;
	/**
	 * Replacement for a whole svg element when SVG rendering is off. It is reset to empty at each
	 * svg start, so an svg with no image is replaced by nothing.
	 */
	private String          mEditSvgTag = "";
	private String          mEditImgTag;
	/**
	 * Tell analyzeSourceTag which media element a source child belongs to. Most other start tags
	 * clear them.
	 */
	private boolean         mVideoTag;
	private boolean         mAudioTag;
	/**
	 * True only between the head start and end tags, and style elements are edited only while it
	 * is set.
	 */
	private boolean         mHeaderTag;	
	/**
	 * True while inside an a element, so an image already inside a link is not wrapped in a second
	 * one.
	 */
	private boolean         mATag;
	/**
	 * Set once, on the first ruby start tag, and only when the ruby rendering function is off.
	 */
	private boolean         mRubyTag;
	private boolean         mSvgTag;
	/**
	 * Attributes of the current image. img_width is later overwritten with the attribute fragment
	 * to emit rather than the raw value.
	 */
	private String          img_src;
	private String          img_width;
	private String          img_usemap;
	private String          img_ismap;
	private String          img_class;
	private String          video_width;
	private String          video_poster;
	private String          video_thumbnail;
	/**
	 * Resolved paths of every image seen, including svg images, in document order.
	 */
	private ArrayList<String> img_list;
	private ComGlobal       mGL = ComGlobal.getInstance();
	/**
	 * Copied from EpubUtil after each style edit, so the last style block edited decides the
	 * value.
	 */
	private boolean         mVerticalFontSet = false;
	private String          mFileDir;
	/**
	 * Starts at 1 and advances after each audio end tag, so generated audio element ids end in 1,
	 * 2, 3 and so on.
	 */
	private int             mAudioCnt;
	/**
	 * Counts media URIs added for the current video. Zero means the next source must open a new
	 * link rather than append to it.
	 */
	private int             mVideoCnt;
	/**
	 * Stay 0 unless a viewport meta tag with numeric width and height is found.
	 */
	private int             mViewPW = 0;
	private int             mViewPH = 0;
	/**
	 * Passed with the global fixed-layout flag to EpubUtil.checkFixed to decide whether image
	 * sizing is skipped.
	 */
	private int             mSpreadFlg;
	
	/**        
	 * コンストラクタ
	 * @param[in]   xml: Epubファイルから取り出したXMLデータ
	 * @param[in]   fileDir : Epubファイルが格納されているディレクトリ
	 * @param[in]   spreadFlg : 画面見開き表示フラグ
	 * @return   なし
	 */
	public XmlAnalyzeEpubDoc(String xml,  Context cont,
			String fileDir, WorkDbUtil workdb, int spreadFlg){		
		mEditXhtml = xml;
		mVideoTag = false;
		mAudioTag = false;
		mHeaderTag = false;
		mATag = false;
		mRubyTag = false;
		mSvgTag = false;
		
		img_list = new ArrayList<String>();
		mFileDir = fileDir;
		
		// Audio numbering starts at 1, and video starts at 0 so the first source opens a new link.
		mAudioCnt  = 1;
		mVideoCnt  = 0;
		mSpreadFlg = spreadFlg;
	}
	
	/**
	 *   ルビ使用フラグ取得
	 *   @param[in]   なし
	 *   @return   boolean（使用：true, 未使用：false）
	 */
	public boolean getRubyFlg(){
		return mRubyTag;
	}
	
	/**
	 * 画像パスリスト取得
	 *  @param[in]   なし
	 *  @return   img_list 画像パスリスト(ArrayList<String>)
	 */
	public ArrayList<String> getImageList(){
		return img_list;
	}
	
	/**
	 * 縦書きフォントフラグ取得
	 * @return   boolean 縦書きフラグ
	 */
	public boolean getVerticalFontSet(){
		return mVerticalFontSet;
	}
	
	/**
	 * ビューポートのheight取得
	 * @return   int height
	 */
	public int getViewPortH(){
		return mViewPH;
	}
	
	/**
	 * ビューポートのwidth取得
	 * @return   int width
	 */
	public int getViewPortW(){
		return mViewPW;
	}
	
	/**
	 * XMLデータ取得
	 * @return   String 編集後のXMLデータ
	 */
	public String getEditXhtml(){
		Matcher matcher;
		Pattern pattern;

		// The placeholders keep the `<img`, `<audio` and `<video` patterns used during parsing
		// from matching already-edited elements. Because mEditXhtml is overwritten here, calling
		// this before parsing ends would expose those elements to later first-match replacements
		// again.
		pattern = Pattern.compile("<hogeimg");
		matcher = pattern.matcher(mEditXhtml);				
		mEditXhtml = matcher.replaceAll("<img");
		
		pattern = Pattern.compile("hogeaudio");
		matcher = pattern.matcher(mEditXhtml);				
		mEditXhtml = matcher.replaceAll("audio");
		
		pattern = Pattern.compile("hogevideo");
		matcher = pattern.matcher(mEditXhtml);				
		mEditXhtml = matcher.replaceAll("video");
		
		return mEditXhtml;
	}
	
	/**
	 * 開始タグ解析処理
	 * @param[in]   parser : XmlPullParserインスタンス
	 * @return   なし
	 */
	@SuppressLint("DefaultLocale")
	@Override
	void parseStartTag(XmlPullParser parser) {
		String tag = parser.getName();
		try {
			tag = tag.toLowerCase();
		}catch(Exception e){}
		
		/* headタグ内のstyle置換処理 */		
		if (tag.equals("head")) {
			mATag = false;
			mHeaderTag = true;
		}
		if ((tag.equals("style")) && (mHeaderTag == true)) {
			editStyle(parser);
		}
		/* videoタグ解析処理 */
		else if (tag.equals("video")) {
			mVideoTag = true;
			mAudioTag = false;
			mVideoCnt = 0;
			analyzeVideoTag(parser);
		}
		/* audioタグ解析処理 */
		else if (tag.equals("audio")) {
			mVideoTag = false;
			mAudioTag = true;
			analyzeAudioTag(parser);
		}
		/* sourceタグ解析処理 */
		else if (tag.equals("source")) {
			analyzeSourceTag(parser);
		}
		/* svgタグ処理 */
		else {
			if(tag.equals("svg")){
				mSvgTag = true;
				mEditSvgTag = "";
			}
			/* ルビ描画機能が無効の場合、rubyタグの有無を記録する */
			if(mGL.getFuncRendRuby() == false){
				if ((tag.equals("ruby")) && (mRubyTag == false)) {
					mRubyTag = true;
				}
			}
			/* aタグ解析処理 */
			if(tag.equals("a")) {
				mATag = true;
				try {
					String str_tag;
					/* aタグの置き換え */
					mEditTag = new String();
					String str = parser.getAttributeValue(null, "href");
					{
						Pattern pattern = Pattern.compile("http://|https://");
						Matcher matcher = pattern.matcher(str);
						if (!matcher.find()) {
							/* pdf拡張子 */
							pattern = Pattern.compile("(.+?)[.]pdf");
							matcher = pattern.matcher(str);
							if(matcher.find()) {
								/* hogehoge.pdf形式に変更 */
								mEditTag = makeHogeHogeTag("pdf", str, false);
								/* aタグをヒットしたものから削除 */
								pattern = Pattern.compile("<a href=");
								matcher = pattern.matcher(mEditTag);				
								mEditTag = matcher.replaceAll("");
								pattern = Pattern.compile("\"");
								matcher = pattern.matcher(mEditTag);
								mEditTag = matcher.replaceAll("");				
								/* 最初に一致したリンク先のみを置換する */
								pattern = Pattern.compile(Pattern.quote(str), Pattern.DOTALL);
								matcher = pattern.matcher(mEditXhtml);				
								mEditXhtml = matcher.replaceFirst(Matcher.quoteReplacement(mEditTag));
							}
							
							/* aタグでepub3のタグが設定されている */
							str_tag = parser.getAttributeValue("http://www.idpf.org/2007/ops", "type");
							if((str_tag != null) && (str_tag.equals("noteref"))){
								/* 書き換え済みのリンク先(同じ注釈への2つ目のnoteref)は除く */
								pattern = Pattern.compile("(?<!footnote://)" + Pattern.quote(str) + "\"");
								matcher = pattern.matcher(mEditXhtml);				
								mEditXhtml = matcher.replaceAll(Matcher.quoteReplacement("footnote://" + str + "\""));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			/* defaultタグは削除 */
			else {
				// Every ops:default element and its content is removed, not only the first.
				if(tag.equals("default")){
					/* defaultタグを中身ごと削除する */
					Pattern pattern = Pattern.compile("<ops:default>(.+?)</ops:default>", Pattern.DOTALL);
					Matcher matcher = pattern.matcher(mEditXhtml);				
					mEditXhtml = matcher.replaceAll("");
				}
				/* imgタグ解析処理 */
				if (tag.equals("img") ||
						(tag.equals("image") && (mSvgTag == true))) {
					img_src   = parser.getAttributeValue(null, "src");
					img_width = parser.getAttributeValue(null, "width");
					img_usemap = parser.getAttributeValue(null, "usemap");
					img_ismap = parser.getAttributeValue(null, "ismap");
					img_class = parser.getAttributeValue(null, "class");
					// Inside svg the picture is named by an href attribute. Any attribute the
					// parser reports as href overrides src, and the last one wins.
					if(mSvgTag == true){
						for(int i=0; i<parser.getAttributeCount(); i++){
							String attrName = parser.getAttributeName(i);
							if((attrName != null) && (attrName.equals("href") == true)){
								img_src = parser.getAttributeValue(i);
							}
						}
					}
					/* 画像ファイル保存区分*/
					String imgItem  = makeInternalUri(img_src);
					img_list.add(imgItem);
					
					/* 固定レイアウト時は、大きい画像を縮小表示 */
					if(EpubUtil.checkFixed(mGL.getFixedFlg(), mSpreadFlg) == true){
						if(mGL.getFuncRendSVG() == false){
							if(tag.equals("image")){
								mEditSvgTag = "<img src=\""+escapeAttr(img_src)+"\" style=\"max-width:100%;\" height=\"auto\" />";
							}
						}
						mVideoTag = false;
						mAudioTag = false;
						return;
					}
					else{
						// In reflowable layout with SVG rendering on, svg images are left
						// untouched.
						if((mGL.getFuncRendSVG() == true) && (mSvgTag == true)){
							mVideoTag = false;
							mAudioTag = false;
							return;
						}
					}

					/* 画像サイズ調整 */
					String str_w;
					if(img_width != null){
						str_w = img_width;
					}
					else{
						str_w = "0";
					}
					if(img_class != null){
						str_w = "0";
					}
					Pattern pattern = Pattern.compile("[%]");
					Matcher matcher = pattern.matcher(str_w);
					if(matcher.find() == true){
						img_width = "width=\"" + escapeAttr(img_width) + "\" ";
					}
					else{
						/* 数字の無い幅(autoなど)は0とする */
						int tempInt = Integer.valueOf("0" + str_w.replaceAll("[^0-9]", ""));

						if(tempInt == 0){
							tempInt = getImageSizeW(img_src);
						}
						if((tempInt != 0) && (tempInt <= mGL.getDpiW())){
							img_width = "width=\"" + tempInt + "px\" ";
						}
						else{
							img_width = "style=\"max-width:100%;\" ";
						}
					}
					
					/* Himawariオリジナルタグ */
					StringBuilder strings = new StringBuilder();
					strings.append("<hogeimg border=\"0\" ");
					strings.append("src=\"");
					strings.append(escapeAttr(img_src));
					strings.append("\" alt=\"\" ");
					if (img_width != null) {
						strings.append(img_width);
						strings.append("height=\"auto\" ");
					}
					if(img_usemap != null){
						strings.append("usemap=\"");
						strings.append(escapeAttr(img_usemap));
						strings.append("\" ");
					}
					if(img_ismap != null){
						strings.append("ismap=\"");
						strings.append(escapeAttr(img_ismap));
						strings.append("\" ");
					}
					if(img_class != null){
						strings.append("class=\"");
						strings.append(escapeAttr(img_class));
						strings.append("\" ");
					}
					strings.append("/>");
					/* 画像タグ前後にリンクがない場合は付与する */
					if(mATag == false){
						strings.insert(0, ">");
						strings.insert(0, makeHogeHogeTag("image", img_src, false));
						strings.append("</a>");
					}
					mEditImgTag = strings.toString();
					// Outside svg, the first `<img ...>` left is this image, because earlier ones
					// are already hogeimg. The first `</img>` is then dropped. Inside svg, the tag
					// is stored for the svg end tag.
					if(mSvgTag == false){
						/* 最初に見つかったimgタグのみを編集後のタグに置き換える*/
						pattern = Pattern.compile("<img(.+?)>", Pattern.DOTALL);
						matcher = pattern.matcher(mEditXhtml);
						mEditXhtml = matcher.replaceFirst(Matcher.quoteReplacement(mEditImgTag));
						/* imgタグの閉じタグを削除 */
						pattern = Pattern.compile("</img>", Pattern.DOTALL);
						matcher = pattern.matcher(mEditXhtml);
						mEditXhtml = matcher.replaceFirst("");
					}
					else{
						mEditSvgTag = mEditImgTag;
					}
				}
				// Any non-media start tag clears the media flags, so a later stray source is not
				// attached to an earlier video or audio.
				mVideoTag = false;
				mAudioTag = false;
				/* アンドロイドの設定にviewportを合わせる */
				if(tag.equals("meta")) {
					String str = parser.getAttributeValue(null, "name");
					if((str != null) && (str.equals("viewport"))){
						analyzeViewPort(parser);
					}
				}
			}
		}
	}
	
	/**
	 *  styleタグ内のCSS編集処理
	 * @param[in]   parser : XmlPullParserインスタンス
	 * @return   なし
	 */
	private void editStyle(XmlPullParser parser){
		// nextText reads the text content of the style element. If the read fails, the style block
		// is left as it is.
		EpubUtil epubUtil = new EpubUtil();
		String editCss = "";
		String sourceCss;
		
		try {
			sourceCss = parser.nextText();
		} catch (XmlPullParserException | IOException e) {
			return;
		}
		editCss = epubUtil.EditCss(sourceCss);
		mVerticalFontSet = epubUtil.getVerticalFontSet();
		/* 最初に見つかったstyleタグのみを編集後のタグに置き換える */
		Pattern pattern = Pattern.compile("<style(.+?)</style>", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(mEditXhtml);
		mEditXhtml = matcher.replaceFirst(Matcher.quoteReplacement("<style type=\"text/css\">"+editCss+"</style>"));

	}
	
	/**
	 * videoタグ解析処理
	 *  @param[in]   parser : XmlPullParserインスタンス
	 *  @return   なし
	 */
	private void analyzeVideoTag (XmlPullParser parser){
		// Handles only a video with its own src. Without one, the URI comes from its source
		// children.
		try {
			String str = parser.getAttributeValue(null, "src");
			if (str != null){
				boolean extMeddia = true;
				if (extMeddia == true) {
					// makeHogeHogeTag with the external flag leaves the href open. Without a
					// poster the thumbnail is guessed as src plus .jpg, for example movie.mp4
					// gives movie.mp4.jpg.
					mEditTag = makeHogeHogeTag("video", str, true);
					video_poster = parser.getAttributeValue(null, "poster");
					mVideoCnt++;
					if(video_poster != null){
						video_thumbnail = null;
					}
					else{
						video_thumbnail = str + ".jpg";
					}
				}
				else{
					mEditTag = escapeAttr(makeInternalUri(str));
					video_width = parser.getAttributeValue(null, "width");
					video_poster = parser.getAttributeValue(null, "poster");
					if(video_poster != null){
						video_thumbnail = null;
					}
					else{
						video_thumbnail = str + ".jpg";
					}
					if(video_width != null) {
						int video_w = Integer.getInteger(video_width, 0);
						if(video_w == 0) {
							video_width = null;
						}
						else if(mGL.getDisplayW() != -1) {
							Pattern pattern = Pattern.compile("[%]");
							Matcher matcher = pattern.matcher(video_width);
							if(matcher.find() == true){
								int wPX = mGL.getDisplayW();
								if(video_w < 100){
									video_width = "" + video_w/100 * wPX;
								}
							}
							else if(video_w < mGL.getDisplayW()){
								video_width = "" + video_w;
							}
							else{
								video_width = "" + mGL.getDisplayW();
							}
						}
					}
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * audioタグ解析処置
	 *  @param[in]   parser : XmlPullParserインスタンス
	 *  @return   なし
	 */
	private void analyzeAudioTag (XmlPullParser parser){
		try {
			String str = parser.getAttributeValue(null, "src");
			if(mGL.getFuncMediaExtAudio() == true){
				mEditTag = makeHogeHogeTag("audio", str, true);
			}
			else{
				mEditTag = "file://" + escapeAttr(makeInternalUri(str));
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * sourceタグ解析処理
	 *  @param[in]   parser : XmlPullParserインスタンス
	 *  @return   なし
	 */
	private void analyzeSourceTag (XmlPullParser parser){
		try {
			String str = parser.getAttributeValue(null, "src");
			if(mVideoTag == true){
				/* mp4などの動画データ */
				if(mVideoCnt == 0){
					mEditTag  = makeHogeHogeTag("video", str, true);
				}
				else{
					mEditTag += escapeAttr(makeInternalUri(str, true));
				}
				mVideoCnt++;
			}
			else if(mAudioTag == true){
				if(mGL.getFuncMediaExtAudio() == true){
					/* audioタグは外部アプリ表示対応 */
					mEditTag = makeHogeHogeTag("audio", str, true);
				}
				else{
					mEditTag = escapeAttr(makeInternalUri(str, false));
				}
				mAudioTag = false;
			}
			else{
				mVideoTag = false;
				mAudioTag = false;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *   viewport解析処理
	 * @param[in]   parser : XmlPullParserインスタンス
	 * @return   なし
	 */
	@SuppressLint("DefaultLocale")
	private void analyzeViewPort (XmlPullParser parser){
		/* width=横幅,height=縦幅,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=noとか */
		String valueContent = parser.getAttributeValue(null, "content");
		// Entries are split on commas or semicolons. Any key containing width or height keeps only
		// its digits. Example: `width=1200, height=1600` sets 1200 and 1600. A value like
		// device-width has no digits, so parsing throws, the catch ignores it, and the size stays
		// 0.
		if(valueContent == null){
			return;
		}
		/* ","か";"に区切られている */
		String[] valueElement = valueContent.split(",|;");
		int displayW = mGL.getDisplayW();
		int img_w = 0;
		int img_h = 0;
		int wValue = 0;
		int hValue = 0; 
		
		for(int i=0; i<valueElement.length; i++){
			String[] valueCom = valueElement[i].split("=");
			if(valueCom.length >= 2){
				Pattern pattern = Pattern.compile("width");
				Matcher matcher = pattern.matcher(valueCom[0]);
				if(matcher.find() == true){
					try {
						img_w = Integer.valueOf(valueCom[1].replaceAll("[^0-9]", ""));
					} catch (Exception e) {
					}
				}
				pattern = Pattern.compile("height");
				matcher = pattern.matcher(valueCom[0]);
				if(matcher.find() == true){
					try {
						img_h = Integer.valueOf(valueCom[1].replaceAll("[^0-9]", ""));
					} catch (Exception e) {
					}
				}
			}
		}
		
		wValue = img_w;
		hValue = img_h;
		String valueNew = "width="+wValue+"px; height="+hValue+"px";
		mViewPW = wValue;
		mViewPH = hValue;
		
		double scale;
		scale  = (double)(mGL.getDisplayH()-20-240) / (double)(displayW*2);
		String after = String.format("%.2f", scale);
		for(int i=0; i<valueElement.length; i++){
			String[] valueCom = valueElement[i].split("=");
			if(valueCom.length >= 2){
				if(valueCom[0].equals("minimum-scale")){
					valueElement[i] = after;
				}
				if(valueCom[0].equals("initial-scale")){
					valueElement[i] = after;
				}
			}
		}
		
		/* 取得したところだけを編集後のビューポートに置き換え */
		Pattern pattern = Pattern.compile("<meta(.+?)viewport(.+?)/>", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(mEditXhtml);
		mEditXhtml = matcher.replaceFirst("<meta name=\"viewport\" content=\"" 
				+ valueNew + "; target-densitydpi=medium-dpi \" />");
	}

	/**
	 * hogehoge拡張子のタグに変換する処理
	 * @param[in]   kind : hogehoge拡張子の種類
	 * @param[in]   linkStr : 実際のリンクパス (String型)
	 * @param[in]   ctrFlg : true:外部再生する場合 false:内部再生
	 * @return hogehoge拡張子データ
	 */
	private String makeHogeHogeTag(String kind, String linkStr, boolean ctrFlg) {
		String newTag = new String();

		if(ctrFlg == false){
			newTag = "<a href=\"" + "http://hogehoge." + kind
					+ escapeAttr(makeInternalUri(linkStr, ctrFlg))
					+ "\"";
		}
		else{
			/* 閉じ引用符は呼び出し側で補完する */
			newTag = "<a href=\"" + "http://hogehoge." + kind
					+ escapeAttr(makeInternalUri(linkStr, ctrFlg));
		}
		return newTag;
	}

	/**
	 * HTML属性値のエスケープ処理
	 * @param[in]   value : 属性値(String型)
	 * @return エスケープ後の属性値(String型)
	 */
	private static String escapeAttr(String value){
		// Null passes through. Otherwise the five HTML-special characters become entities, for
		// example `a&b"c` becomes `a&amp;b&quot;c`.
		if(value == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i=0; i<value.length(); i++){
			char c = value.charAt(i);
			switch(c){
			case '&':  sb.append("&amp;");  break;
			case '<':  sb.append("&lt;");   break;
			case '>':  sb.append("&gt;");   break;
			case '"':  sb.append("&quot;"); break;
			case '\'': sb.append("&#39;");  break;
			default:   sb.append(c);        break;
			}
		}
		return sb.toString();
	}

	/**
	 * 画像ファイル名の保存区分変換
	 * @param[in]   linkStr : 画像ファイル名(String型) 
	 * @return 画像ファイル名(String型) 
	 */
	private String makeInternalUri(String linkStr){
		return makeInternalUri(linkStr, false);
	}

	/**
	 * 画像ファイル名の保存区分変換
	 * @param[in]   linkStr : 画像ファイル名(String型)
	 * @param[in]   ctrFlg  : 画像保存種類フラグ(boolean型）
	 * @return 画像ファイル名(String型) 
	 */
	private String makeInternalUri(String linkStr, boolean ctrFlg){
		String newTag = new String();

		Pattern pattern = Pattern.compile("http://");
		Matcher matcher = pattern.matcher(linkStr);
		if (matcher.find() == true) {
			if(ctrFlg == true){
				newTag = "/+himawari++ext+" + linkStr;
			}
			else{
				pattern = Pattern.compile("http://");
				matcher = pattern.matcher(linkStr);
				newTag += "/"
						+ matcher.replaceAll("");
			}
		}
		else{
			// The trailing slash makes resolve keep the last directory of mFileDir. For example
			// `/book/OEBPS/` plus `../Images/p.jpg` gives `/book/Images/p.jpg`, percent-encoded to
			// ASCII. If URI parsing fails, a rooted retry and then the string-based editUriResolve
			// are tried in turn.
			try{
				URI motoUri = new URI(mFileDir.toString() + "/");
				URI finalURI = motoUri.resolve(linkStr.toString());
				newTag += finalURI.toASCIIString();
			}
			catch(URISyntaxException e){
				e.printStackTrace();
				try{
					URI motoUri = new URI(mFileDir.toString() + "/");
					URI finalURI = motoUri.resolve("/" + linkStr.toString());
					newTag += finalURI.toASCIIString();
				}
				catch(URISyntaxException e1){
					e1.printStackTrace();
					newTag = editUriResolve(mFileDir, linkStr);
				}
			}
			// The internal marker is added only after resolution, so it prefixes the finished
			// path.
			if(ctrFlg == true){
				newTag = "/+himawari++int+" + newTag;
			}
		}
		return newTag;
	}

	
	/**
	 * 終了タグ解析処理
	 * @param[in]   parser : XmlPullParserインスタンス
	 * @return   なし
	 */
	@Override
	void parseEndTag(XmlPullParser parser) {
		// Unlike the start handler, names are compared without lowercasing.
		String tag = parser.getName();
		
		/* headタグ判定 */
		if (tag.equals("head")) {
			mHeaderTag = false;
		}
		
		/* videoタグ補完処理 */
		if (tag.equals("video")) {
			// The video box is fixed at 200 by 150. Example: a poster of 400 by 200 from the image
			// table scales by 0.5 to a height of 100, giving a top margin of (150 - 100) / 2 = 25
			// to centre it. A poster not found in the table has width 0, so no adjustment is made.
			int size_w, size_h;
			int parentImgW = 200;
			int parentImgH = 150;
			int sub_adj = 0;
			size_w = parentImgW;
			size_h = parentImgH;
			String str = mEditTag;
			
			if(video_poster != null){
				int img_w, img_h;
				double delta_y;
				img_h = getImageSizeH(video_poster);
				img_w = getImageSizeW(video_poster);
				if(img_w > parentImgW){
					delta_y = (double)parentImgW / img_w;
					img_h = (int)(img_h  * delta_y);
					if(img_h < parentImgH){
						sub_adj = (parentImgH-img_h)/2;
					}
				}
			}
			/* アイコンを再生中のイメージに変更する */
			mEditTag  = "<div style=\"margin: 0 auto; "
					+ "position:relative; "
					+ "height:"+size_h+"px; "
					+ "width:"+size_w+"px; "
					+ "z-index:3; \">" 
					+ "<div> ";
			if(video_poster != null){
				mEditTag += "<div style=\"position:absolute; "
						+ "z-index:1; "
						+ "margin-top:"+sub_adj+"px; "
						+ "\">";
				mEditTag += "<hogeimg src=\"" + escapeAttr(video_poster) + "\" "
						+ "width=\""+size_w+"px\" "
						+ "height=\"auto\" "
						+ "/>";
				mEditTag += "</div>";
			}
			else{
				mEditTag += "<div style=\"position:absolute; "
						+ "z-index:1; "
						+ "height:"+size_h+"px; "
						+ "line-height:"+size_h+"px; "
						+ "width:"+size_w+"px "
						+ "\">";
				mEditTag += "<hogeimg src=\"" + escapeAttr(video_thumbnail) + "\" "
						+ "style=\"max-width:"+size_w+"px; "
						+ "vertical-align:middle;\" "
						+ "onerror=\"this.parentNode.removeChild(this)\"/>";
				mEditTag += "</div>";
			}
			mEditTag += "<div style=\"position:absolute; "
					+ "z-index:2; "
					+ "\">";
			/* 再生アイコンの配置処理 */
			mEditTag += str	+"\">"
					+ "<hogeimg src=\"file:///android_asset/a011_video_play.png\" "
					+ " border=\"0\" width=\""+size_w+"px\" height=\""+size_h+"px\" /></a>";
			mEditTag += "</div>";
			mEditTag += "<hogeimg src=\"file:///android_asset/a010_video_bg.png\" "
					+ "width=\""+size_w+"px\" height=\""+size_h+"px\"/>"
					+ "</div>"
					+ "</div>";
			/* 最初に見つかったvideoタグのみを編集後のタグに置き換える */
			Pattern pattern = Pattern.compile("<video(.+?)</video>", Pattern.DOTALL);
			Matcher matcher = pattern.matcher(mEditXhtml);
			mEditXhtml = matcher.replaceFirst(Matcher.quoteReplacement(mEditTag));
		}
		/* audioタグ置き換え */	
		if (tag.equals("audio")) {
			// In the external branch, the panel wraps the open link and closes it with `">` around
			// a play icon. The other two branches emit a hogeaudio element and control buttons,
			// and they differ only in the script functions the buttons call.
			if(mGL.getFuncMediaExtAudio()==true){
				/* audio */
				mEditTag = "<div style=\"background-image:url(file:///android_asset/a004_ctr_pannel.png); "
						+ "background-repeat:repeat-x; "
						+ "height:50px; "
						+ "width:250px; "
						+ "padding:15px 20px; "
						+ "vertical-align:middle; "
						+ "font-size:10pt; "
						+ "-webkit-text-size-adjust:none; "
						+ "white-space:normal; "
						+ "\">\n"
						+ mEditTag;
				/* 再生アイコン表示部分の設定 */
				mEditTag += "\"><hogeimg src=\"file:///android_asset/a005_ctr_play.png\" "
						+ "hight=\"30px\" width=\"30px\" "
						+ " border=\"0\" /></a>"
						+ "</div>";
			}
			else if(mGL.getFuncMediaIntAudio() == 2){
				/* audio */
				String audioName = "Himawari_Audio" + mAudioCnt;
				mEditTag = "<hogeaudio id=\"" + audioName + "\" " + "src=\"" + mEditTag + "\"></hogeaudio>"
						+ "<br />\n";
				mEditTag += "<div style=\"background-image:url(file:///android_asset/a004_ctr_pannel.png); "
						+ "background-repeat:repeat-x; "
						+ "height:50px; "
						+ "width:250px; "
						+ "padding:15px 20px; "
						+ "vertical-align:middle; "
						+ "font-size:10pt; "
						+ "-webkit-text-size-adjust:none; "
						+ "text-align:left; "
						+ "white-space:normal; "
						+ "\">\n";
				/* 再生アイコン表示部分の設定 */
				mEditTag += "<input type=\"image\" id=\"" + audioName + "_playpause\" "
						+ "onclick=\"Himawari_MpPlay('" + audioName + "')\" "
						+ "src=\"file:///android_asset/a005_ctr_play.png\" "
						+ "hight=\"30px\" width=\"30px\" "
						+ "padding=\"0px 10px\" "
						+ "alt=\"" + "再生" + "\" />\n";
				mEditTag += "<input type=\"image\" id=\"" + audioName + "_stop\"      "
						+ "onclick=\"Himawari_MpStop('" + audioName + "')\"      "
						+ "src=\"file:///android_asset/a007_ctr_stop.png\" "
						+ "hight=\"30px\" width=\"30px\" "
						+ "padding=\"0px 10px\" "
						+ "alt=\"" + "停止" + "\" />\n";
				mEditTag += "<input type=\"image\" id=\"" + audioName + "_rewerd\"    "
						+ "onclick=\"Himawari_MpRwd('" + audioName + "')\"       "
						+ "src=\"file:///android_asset/a009_ctr_rwd.png\"  "
						+ "hight=\"30px\" width=\"30px\" "
						+ "padding=\"0px 10px\" "
						+ "alt=\"" + "戻し" + "\" />\n";
				mEditTag += "<input type=\"image\" id=\"" + audioName + "_forwerd\"   "
						+ "onclick=\"Himawari_MpFrd('" + audioName + "')\"       "
						+ "src=\"file:///android_asset/a008_ctr_frd.png\"  "
						+ "hight=\"30px\" width=\"30px\" "
						+ "padding=\"0px 10px\" "
						+ "alt=\"" + "送り" + "\" />\n";
				mEditTag += "<span id=\"" + audioName + "_time\">00:00</span>"
						+ "/<span id=\"" + audioName + "_duration\">00:00</span>";
				mEditTag += "</div>";
			}
			else {
				/* audio */
				String audioName = "Himawari_Audio" + mAudioCnt;
				mEditTag = "<hogeaudio id=\"" + audioName + "\" " + "src=\"" + mEditTag + "\"></hogeaudio>"
						+ "<br />\n";
				mEditTag += "<div style=\"background-image:url(file:///android_asset/a004_ctr_pannel.png); "
						+ "background-repeat:repeat-x; "
						+ "height:50px; "
						+ "width:250px; "
						+ "padding:15px 20px; "
						+ "vertical-align:middle; "
						+ "font-size:10pt; "
						+ "-webkit-text-size-adjust:none; "
						+ "text-align:left; "
						+ "white-space:normal; "
						+ "\">\n";
				mEditTag += "<input type=\"image\" id=\"" + audioName + "_playpause\" "
						+ "onclick=\"Himawari_MPlayPause('" + audioName + "')\" "
						+ "src=\"file:///android_asset/a005_ctr_play.png\" "
						+ "hight=\"30px\" width=\"30px\" "
						+ "padding=\"0px 10px\" "
						+ "alt=\"" + "再生" + "\" />\n";
				mEditTag += "<input type=\"image\" id=\"" + audioName + "_stop\"      "
						+ "onclick=\"Himawari_MStop('" + audioName + "')\"      "
						+ "src=\"file:///android_asset/a007_ctr_stop.png\" "
						+ "hight=\"30px\" width=\"30px\" "
						+ "padding=\"0px 10px\" "
						+ "alt=\"" + "停止" + "\" />\n";
				mEditTag += "<input type=\"image\" id=\"" + audioName + "_rewerd\"    "
						+ "onclick=\"Himawari_MRwd('" + audioName + "')\"       "
						+ "src=\"file:///android_asset/a009_ctr_rwd.png\"  "
						+ "hight=\"30px\" width=\"30px\" "
						+ "padding=\"0px 10px\" "
						+ "alt=\"" + "戻し" + "\" />\n";
				mEditTag += "<input type=\"image\" id=\"" + audioName + "_forwerd\"   "
						+ "onclick=\"Himawari_MFrd('" + audioName + "')\"       "
						+ "src=\"file:///android_asset/a008_ctr_frd.png\"  "
						+ "hight=\"30px\" width=\"30px\" "
						+ "padding=\"0px 10px\" "
						+ "alt=\"" + "送り" + "\" />\n";
				mEditTag += "<span id=\"" + audioName + "_time\">00:00</span>"
						+ "/<span id=\"" + audioName + "_duration\">00:00</span>";
				mEditTag += "</div>";
			}
			/* 最初に見つかったaudioタグのみを編集後のタグに置き換える */
			Pattern pattern = Pattern.compile("<audio(.+?)</audio>", Pattern.DOTALL);
			Matcher matcher = pattern.matcher(mEditXhtml);
			// The renamed hogeaudio element keeps this from matching earlier replacements. The
			// counter then advances so the next audio gets distinct ids.
			mEditXhtml = matcher.replaceFirst(mEditTag);
			mAudioCnt++;
		}
		/* aタグの判定 */
		if (tag.equals("a")) {
			mATag = false;
		}
		// When SVG rendering is off, the first svg element is replaced by the stored image tag, or
		// removed if it held no image.
		if (tag.equals("svg")) {
			if(mGL.getFuncRendSVG() == false){
				/* 最初に見つかったsvgタグのみを編集後のタグに置き換える*/
				Pattern pattern = Pattern.compile("<svg(.+?)</svg>", Pattern.DOTALL);
				Matcher matcher = pattern.matcher(mEditXhtml);
				mEditXhtml = matcher.replaceFirst(Matcher.quoteReplacement(mEditSvgTag));
			}
			mSvgTag = false;
		}
	}
	
	/**
	 *  画像の横幅を取得
	 * @param[in]   imgFile
	 * @return   width
	 */
	int getImageSizeW(String imgFile){
		// Looks up the image table by the last path segment, for example `/book/OEBPS/img/a.png`
		// gives `a.png`. Returns 0 when there is no row.
		String[] tempEle = imgFile.split("/");
		String tempUri;
		if(tempEle.length != 0){
			tempUri = tempEle[tempEle.length-1];
		}
		else{
			tempUri = imgFile;
		}
		DB_ImgInfo db = mGL.mDbUtil.sel_ImgInfo01(mGL.mSqlDb, tempUri);
		if(db == null){
			return 0;
		}
		else{
			return db.getWidth();
		}
	}
	
	/**
	 *  画像の縦幅を取得
	 * @param[in]   imgFile
	 * @return   height
	 */
	int getImageSizeH(String imgFile){
		// The lazy pattern removes every prefix up to a slash, leaving the same file name as the
		// width lookup, for example `img/a.png` gives `a.png`. Returns 0 when there is no row.
		Pattern pattern = Pattern.compile("(.+?)/");
		Matcher matcher = pattern.matcher(imgFile);
		String img_name = matcher.replaceAll("");
		
		DB_ImgInfo db = mGL.mDbUtil.sel_ImgInfo01(mGL.mSqlDb, img_name);
		if(db == null){
			return 0;
		}
		else{
			return db.getHeight();
		}
	}
	
	/**
	 *  URIの変換処理
	 * @param[in]   fileDir
	 * @param[in]   linkStr
	 * @return   newUri
	 */
	private String editUriResolve(String fileDir, String linkStr) {
		// Counts every `..` segment, drops that many trailing segments of fileDir, and then
		// appends the link's segments from position moveCnt onward. Example: `/book/OEBPS/Text`
		// with `../Images/a b.png` gives `/book/OEBPS/Images/a b.png`.
		int moveCnt = 0;
		String newUri = "";
		String[] linkElement = linkStr.split("/");
		String[] fileDirElement;

		/* 無ければそのまま */
		if(linkElement == null){
			return fileDir;
		}
		
		for(int i=0; i<linkElement.length; i++){
			if(linkElement[i].equals("..") == true){
				moveCnt++;
			}
		}
		/* ".."が無い場合はfileDirをそのまま基点にする */
		if(moveCnt == 0){
			newUri = fileDir;
		}
		else{
			fileDirElement = fileDir.split("/");
			if(fileDirElement != null){
				for(int i=0; i<(fileDirElement.length - moveCnt) ; i++){
					if(fileDirElement[i].equals("") == false){
						newUri += "/" + fileDirElement[i];
					}
				}
			}
			else{
				newUri = fileDir;
			}
		}
		
		for(int i=moveCnt ; i<linkElement.length ; i++){
			newUri += "/" + linkElement[i];
		}
		
		return newUri;		
	}
}
