/*
 * Walks an OPF package document and builds the reading order. It stores the EPUB version from the
 * package tag in ComGlobal, and the language, title and page direction in EpubGlobal. From the
 * manifest it keeps the href of the nav or NCX document, and from the spine it appends one
 * Item_Contents per kept itemref to the caller's list. The itemref start tag builds the entry and
 * gathers its property bits in mSpreadFlg; the end tag numbers the entry and appends it. Spread
 * numbers come from running state (mPageNo, mBreakFlg), so itemrefs must arrive in document order,
 * after the manifest items whose version changes the spine checks read.
 */
package jp.selleza.AsagaoLib.util.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selleza.AsagaoLib.ComGlobal;
import jp.selleza.AsagaoLib.EpubGlobal;
import jp.selleza.AsagaoLib.util.Item_Contents;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlAnalyzeOpfSpine extends XmlParserUtil {

	/**
	 * Stays null when no manifest item matches.
	 */
	private String ncxFile;
	/**
	 * Counts the entries appended so far and becomes each entry's list number.
	 */
	private	int mListNo;
	/**
	 * True between the metadata start and end tags; language is read only in that range.
	 */
	private boolean mMetadataFlg;
	private	ArrayList<Item_Contents> mItemContents;
	private Item_Contents mCurrentItem;
	private ComGlobal mGL;
	private EpubGlobal mEGL;
	//見開き判定用変数
	private int mPageNo;
	/**
	 * With mPageNo, the spread number being filled, this is true while that spread already holds
	 * one page, so the next page either completes it or skips to a fresh number; it starts true.
	 */
	private boolean mBreakFlg;
	/**
	 * Property bits of the current itemref: 1 for left, 8 for right, 273 for center, ORed with
	 * 0x10000 for reflowable or 0x100000 for pre-paginated.
	 */
	private int mSpreadFlg;
	/**
	 * Once a nav item has been seen, NCX items no longer replace ncxFile.
	 */
	private boolean mNavFlg;
	
	public ArrayList<Item_Contents> getItemContents() {
		return mItemContents;
	}
		
	/**
	 * Entries are appended to this same list, which getItemContents returns; the two global
	 * singletons are both written and read during the parse.
	 */
	public XmlAnalyzeOpfSpine(ArrayList<Item_Contents> contents) {
		mItemContents = contents;
		ncxFile = null;
		mListNo = 0;
		mMetadataFlg = false;
		mGL = ComGlobal.getInstance();
		mEGL = EpubGlobal.getInstance();
		mPageNo = 0;
		mBreakFlg = true;
		mSpreadFlg = 0;
		mNavFlg = false;
	}
	
	public String getNcxFile() {
		return ncxFile;
	}
	
	
	@Override
	void parseStartTag(XmlPullParser parser) {

		String tag = parser.getName();

		if(tag.equals("package")) {
			String versionAttr = parser.getAttributeValue(null, "version");
			if (versionAttr != null) {
				// Only the major number counts: "3.0" stores 3, while any other value, "2.0"
				// included, stores 1. An unparsable major leaves ver at 1.
				String[] version = versionAttr.split("[.]");
				int ver = 1;
				try {
					ver = Integer.valueOf(version[0]);	
				} catch (Exception e) {
					;
				}
				switch(ver) {
					case 3: //EPUB 3
						mGL.setEpubVer(3);
						break;
					default:
						mGL.setEpubVer(1);
						break;
				}
			}
		} else {
			if(tag.equals("metadata")) {
				mMetadataFlg = true;
			}
				
			if (mMetadataFlg){
				//EPUB3
				if(tag.equals("meta")) {
					// A meta element without property returns at once; one with property matches
					// no later tag name and is ignored too.
					String property = parser.getAttributeValue(null, "property");
					if (property == null)
						return;
				}//EPUB3 終了
				
				//言語情報
				if(tag.equals("language")) {
					// If nextText fails, the empty string is stored.
					String language = new String();
					try {
						language = parser.nextText();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mEGL.setLanguage(language);
					return;
				}
			}
			
			if (tag.equals("title")) { //dc:title
				String currentTitle = new String();
				try {
					currentTitle = parser.nextText();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mEGL.setCurrentTitle(currentTitle);
			} else if(tag.equals("item")) {
				
				// Version 1: an NCX media type sets ncxFile and stops; otherwise an id of ncx sets
				// it, so a later match overwrites an earlier one.
				switch (mGL.getEpubVer()) {
					case 1:
						//media-type or id でNCXを判別
						String media_type;
						media_type = parser.getAttributeValue(null, "media-type");
						if (media_type != null)
							if (media_type.equals("application/x-dtbncx+xml")) {
								ncxFile = parser.getAttributeValue(null, "href");
								break; //Ver1の場合はここで終了
							}
						String id = parser.getAttributeValue(null, "id");
						if (id != null)
							if (id.equals("ncx")) {
								ncxFile = parser.getAttributeValue(null, "href");
							}
						break;
						
					case 2:
					case 3:
						//properties or media-type or id でNavファイルを判別
						String nav = parser.getAttributeValue(null, "properties"); //EPUB3の場合、Nav判別
						// The order is properties equal to nav (forces version 3 and blocks NCX),
						// then NCX media type (forces version 2), then id ncx only while ncxFile
						// is still null.
						if(nav != null)
							if (nav.equals("nav") ) {
								ncxFile = parser.getAttributeValue(null, "href");
								mGL.setEpubVer(3);	//EPUB3で頁送り処理するようにEpubVerを変更
								mNavFlg = true;
								break; //navが見つかったので終了
							}
						
						String media_type2;
						media_type2 = parser.getAttributeValue(null, "media-type");
						if (media_type2 != null)
							if (!mNavFlg && media_type2.equals("application/x-dtbncx+xml")) { //すでにNAVが存在した場合は無視
								ncxFile = parser.getAttributeValue(null, "href");
								mGL.setEpubVer(2);
								break; //Ver.2 でncx判別の場合はここで終了
							}
							
						String id2 = parser.getAttributeValue(null, "id");
						if (id2 != null)
							if (!mNavFlg && id2.equals("ncx")) {
								//すでに指定があれば上書きしない(拡張目次が上部に登録されるのを避ける措置)
								if (ncxFile == null) {
									ncxFile = parser.getAttributeValue(null, "href");
									mGL.setEpubVer(2);
								}
							}
				}
			} else if (tag.equals("spine")) {
				// Nothing is set below version 2; rtl is honoured only when bit 1 of the global
				// fixed flag is set or vertical mode is on.
				if (mGL.getEpubVer() >= 2) {
					String direction = parser.getAttributeValue(null, "page-progression-direction");
					//固定レイアウトまたは縦書きモードである場合のみRTLを設定
					if ( direction != null && (  (mGL.getFixedFlg() & 1) != 0 || checkVerticalMode()) ) {
						if (direction.equals("rtl"))
							mEGL.setPageDirection(1);
						else
							mEGL.setPageDirection(0);
					} else {
						//RTL 以外はすべてLTRで処理する(未指定含む)
						mEGL.setPageDirection(0);
					}
				}
			} else if(tag.equals("itemref")) {
				// A linear value other than yes drops the itemref: mCurrentItem becomes null, so
				// its end tag appends nothing.
				if (mGL.getEpubVer() >= 2) {
					//NonLinearの場合は目次には登録しない
					String linear = parser.getAttributeValue(null, "linear");
					if (linear != null) {
						if (!linear.equals("yes")) {
							mCurrentItem = null;
							return;
						}
					}
				}
				String idRef = parser.getAttributeValue(null, "idref");
				if(idRef == null) {
					mCurrentItem = null;
				} else if (idRef.length() == 0) {
					mCurrentItem = null;
				} else {
					// "/p1" becomes "p1"; a null or empty idref leaves no entry.
					if (idRef.substring(0,1).equals("/"))
						idRef = idRef.substring(1);
					
					mCurrentItem = new Item_Contents();
					mCurrentItem.setTitle(idRef);
					mCurrentItem.setFile(idRef);
					mCurrentItem.setLevel(-1);
					
					String properties = parser.getAttributeValue(null, "properties");
					if (properties != null) {
						//左ページ、右ページ、センターページ
						{
						// The three checks run in order and each overwrites mSpreadFlg, so when
						// several match, center beats right and right beats left; center also
						// marks the spread as half-filled.
						Pattern pattern = Pattern.compile("page-spread-left");
						Matcher matcher = pattern.matcher(properties);
						if (matcher.find())
							mSpreadFlg = 1;
						}{
						Pattern pattern = Pattern.compile("page-spread-right");
						Matcher matcher = pattern.matcher(properties);
						if (matcher.find())
							mSpreadFlg = 8;
						}{
						Pattern pattern = Pattern.compile("page-spread-center");
						Matcher matcher = pattern.matcher(properties);
						if (matcher.find()) {
							mSpreadFlg = 273;
							mBreakFlg = true;
						}}

						//リフロー型・固定レイアウト型
						{
						// Layout bits are ORed on top, so right plus pre-paginated gives 8 |
						// 0x100000.
						Pattern pattern = Pattern.compile("rendition:layout-reflowable");
						Matcher matcher = pattern.matcher(properties);
						if (matcher.find()) {
							mSpreadFlg = mSpreadFlg | 0x10000;
						}}
						{
						Pattern pattern = Pattern.compile("rendition:layout-pre-paginated");
						Matcher matcher = pattern.matcher(properties);
						if (matcher.find()) {
							mSpreadFlg = mSpreadFlg | 0x100000;
						}}
					}
					
				}
			}
		}
		
		
	}

	@Override
	void parseEndTag(XmlPullParser parser) {
		
		String tag = parser.getName();
		if(tag.equals("metadata")) {
			mMetadataFlg = false;
		}
		
		if(tag.equals("itemref")) {
			if(mCurrentItem != null) {
				// mListNo counts only appended items, so it equals the list index only when the
				// list given to the constructor starts empty.
				mCurrentItem.setListNo(mListNo);
				
				// Reflowable path: the global flag is 0 and the item is not pre-paginated, or the
				// global flag is nonzero and the item is reflowable. Each such entry gets spread
				// flag 0 and a number of its own, skipping past a half-filled spread. Example:
				// mPageNo 0 with mBreakFlg true gives spread number 1 and leaves mPageNo at 2.
				if ((mGL.getFixedFlg() == 0 && (mSpreadFlg & 0x100000) == 0)
						|| (mGL.getFixedFlg() != 0 && (mSpreadFlg & 0x10000) > 0) )
				{
					//見開き表示にするため右ページにブレークする状態
					if (mBreakFlg) {
						mPageNo++;
						mBreakFlg = false;
					}
					// 処理ここまで
					mSpreadFlg = 0;
					mCurrentItem.setSpreadFlg(mSpreadFlg);
					mCurrentItem.setSpreadNo(mPageNo);
					mPageNo++;
				} else {
					setPageNatedParam();
				}
				
				//mSpreadFlgをリセット
				mSpreadFlg = 0;
				mItemContents.add(mCurrentItem);
			
				mListNo++;
			}
		}

	}
	
	/**
	 * Fills in the spread flag and number for entries outside the reflowable path, in priority
	 * order. First come pre-paginated items under a zero global flag, then global bits 0x10 or
	 * 0x1000000, each placed as a center page with a number of its own. Then come the entry's own
	 * center, left or right bits, and otherwise pages alternate.
	 */
	private void setPageNatedParam() {
		//固定レイアウト型、見開きリフロー型の場合のみ有効な処理が入っている(OR条件による分岐)
		if (mGL.getFixedFlg() == 0 && (mSpreadFlg & 0x100000) > 0) {
			//指定なしの場合は常に中央ページ扱い
			mCurrentItem.setSpreadFlg(273);
			mCurrentItem.setSpreadNo(mPageNo);
			mPageNo++;
		} else {
			//リフロー型で配置可能なので横方向に見開きする場合
			if ((mGL.getFixedFlg() & 0x10) > 0) {
				//Padding設定は常にセンター扱いとする
				mCurrentItem.setSpreadFlg(273);
				mCurrentItem.setSpreadNo(mPageNo);
				mPageNo++;
			} else if ((mGL.getFixedFlg() & 0x1000000) > 0) { 
			//リフロー型で配置可能なので縦方向に見開きする場合
				//Padding設定は常にセンター扱いとする
				mCurrentItem.setSpreadFlg(273);
				mCurrentItem.setSpreadNo(mPageNo);
				mPageNo++;
				
			
			} else if ((mSpreadFlg & 0x111) == 273) {
					//見開き表示にするため右ページにブレークする状態
					if (mBreakFlg) {
						mPageNo++;
						mBreakFlg = false;
					}
					// 処理ここまで
					mCurrentItem.setSpreadFlg(273);
					mCurrentItem.setSpreadNo(mPageNo);
					mPageNo++;
			} else if ((mSpreadFlg & 1) > 0) {
				//満了済みに登録
				mCurrentItem.setSpreadFlg(1);
				
				//LTRの場合の処理
				if (mEGL.getPageDirection() == 0 ) {
					//ブレークを挟んで全く別ページに設定
					if (mBreakFlg) {
						mPageNo++;
					}
					mCurrentItem.setSpreadNo(mPageNo);
					mBreakFlg = true;
				} else {
				//RTLの場合の処理
					//すぐ次に表示
					mCurrentItem.setSpreadNo(mPageNo);
					mBreakFlg = false;
					mPageNo++;
				}
			} else if ((mSpreadFlg & 8) > 0) {
				//満了済みに登録
				mCurrentItem.setSpreadFlg(8);
				
				//RTLの場合の処理
				if (mEGL.getPageDirection() == 1 ) {
					//ブレークを挟んで全く別ページに設定
					if (mBreakFlg) {
						mPageNo++;
					}
					mCurrentItem.setSpreadNo(mPageNo);
					mBreakFlg = true;
				} else {
				//LTRの場合の処理
					//すぐ次に表示
					mCurrentItem.setSpreadNo(mPageNo);
					mBreakFlg = false;
					mPageNo++;
				}
			} else { //0の場合の処理
				// Pages with no spread bits alternate. In LTR, a fresh spread gets a left page (1)
				// and a half-filled spread gets a right page (8), then the number advances; RTL
				// swaps the two. From the start (0, true), the first page sits alone on spread 0,
				// and the next two share spread 1.
				if (mEGL.getPageDirection() == 0) {
					//LTRの場合の処理
					if (mBreakFlg == false) {
						mCurrentItem.setSpreadFlg(1);
						mCurrentItem.setSpreadNo(mPageNo);
						mBreakFlg = true;
					} else {
						mCurrentItem.setSpreadFlg(8);
						mCurrentItem.setSpreadNo(mPageNo);
						mBreakFlg = false;
						mPageNo++;
					}
				} else {
					//RTLの場合の処理
					if (mBreakFlg == false) {
						mCurrentItem.setSpreadFlg(8);
						mCurrentItem.setSpreadNo(mPageNo);
						mBreakFlg = true;
					} else {
						mCurrentItem.setSpreadFlg(1);
						mCurrentItem.setSpreadNo(mPageNo);
						mBreakFlg = false;
						mPageNo++;
					}					
				}
			}
		}
	}
	
	/**
	 * It is static and reads ComGlobal directly, so spine code can call it without an instance. It
	 * is true when getFuncRendVertical is true, or when getFuncRendVerticalF and
	 * getFuncRendInsVFont are both true.
	 */
	public static boolean checkVerticalMode() {
		ComGlobal gl = ComGlobal.getInstance();
		//縦書きモードの判定
		if ((gl.getFuncRendVertical() ||  (gl.getFuncRendVerticalF() && gl.getFuncRendInsVFont())))
			return true; //縦書き
		else 
			return false; //縦書きではない

	}

	
}
