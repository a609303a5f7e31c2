/*
 * Turns the navMap of an EPUB 2 NCX document into a flat list of Item_Contents, in document order,
 * built from navPoints that carry a content source. An entry's level is its navPoint depth counted
 * from the first navPoint. Its title is the label text, indented with full-width spaces when
 * nested. Its list number is the index of the spine entry whose file matches the source. An entry
 * is appended when its navPoint closes, or earlier when a nested navPoint opens under it;
 * mNavPointClose keeps it from being appended twice.
 */
package jp.selleza.AsagaoLib.util.xml;

import java.io.IOException;
import java.util.ArrayList;

import jp.selleza.AsagaoLib.util.Item_Contents;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlAnalyzeTocEpub2 extends XmlParserUtil {
	
	private	ArrayList<Item_Contents> mItemContents;
	private Item_Contents mCurrentItem;
	private ArrayList<Item_Contents> mSpineItems;
	private int mOrgLevel;
	private	boolean mNavPointClose;
	private int mActListNo;
	
	public ArrayList<Item_Contents> getItemContents() {
		return mItemContents;
	}
		
	public XmlAnalyzeTocEpub2(ArrayList<Item_Contents> spineItems) {
		mSpineItems = spineItems;
		mItemContents = new ArrayList<Item_Contents>();
		mOrgLevel = -1;
		mNavPointClose = false;
		mActListNo = 0;
	}
	
	@Override
	void parseStartTag(XmlPullParser parser) {

		String tag = parser.getName();


		if (tag.equals("docTitle")) {
		} else if(tag.equals("navPoint")) { 
			
			// The first navPoint's depth becomes the base, so top-level points get level 0 and
			// each nesting adds 1.
			if(mOrgLevel == -1) 
				mOrgLevel = parser.getDepth();
			
			// A deeper navPoint while an entry is open: a parent with no content is reused for the
			// child at the new level; otherwise the parent is appended now, before its own end
			// tag, and a fresh entry starts.
			if(mOrgLevel != parser.getDepth() && mCurrentItem != null) { //下位階層
				//上位で<content src="">が指定されていない
				if (mCurrentItem.getFile() == null) {
					mCurrentItem.setLevel(parser.getDepth() - mOrgLevel);
				} else {
					//content id があるが直前に閉じていない場合は閉じる
					if (mNavPointClose == false) {
						mActListNo = getListNo(mCurrentItem.getFile());
						mCurrentItem.setListNo(mActListNo);
						mItemContents.add(mCurrentItem);
						
						mCurrentItem = new Item_Contents();
						
						//下位へ
						mCurrentItem.setLevel(parser.getDepth() - mOrgLevel);
					}
				}
				mNavPointClose = false;
			} else { //同一 or 上位階層
				//事前にcloseしているので再度保存しない
				mCurrentItem = new Item_Contents();
				mCurrentItem.setLevel(parser.getDepth() - mOrgLevel);
				
				mNavPointClose = false;
			}
			
		} else if(tag.equals("text") && mCurrentItem != null) {
			// Text outside a navPoint (docTitle, docAuthor) names no entry.
			String tab = "";
			// Text sits two levels below its navPoint (navLabel, then text), so top-level titles
			// get no indent and each nesting level adds one full-width space.
			int actLevel = parser.getDepth() - mOrgLevel;
			for(int i = 2; i < actLevel; i++) {
				tab = "　" + tab;
			}
			try {
				mCurrentItem.setTitle(tab + parser.nextText());
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if(tag.equals("content") && mCurrentItem != null) {
			// Takes the first attribute of content, whatever its name. A content outside a
			// navPoint (pageTarget, navTarget) names no entry.
			mCurrentItem.setFile(parser.getAttributeValue(0));
		}
		
	}

	
	@Override
	void parseEndTag(XmlPullParser parser) {
		
		String tag = parser.getName();
		//Content idが存在する場合でCloseしていない場合
		if(tag.equals("navPoint")){
			if(mCurrentItem != null) {
				// An entry that has no file is not appended and stays current, so a nested
				// navPoint that opens next can take it over.
				if (mNavPointClose == false) {
					mNavPointClose = true;
					//idがある場合のみ
					if(mCurrentItem.getFile() != null) {
						mActListNo = getListNo(mCurrentItem.getFile());
						mCurrentItem.setListNo(mActListNo);
						mItemContents.add(mCurrentItem);
					
						mCurrentItem = null;							
					}
				}
			}
		}

	}
	
	/**
	 * Drops the fragment, so "ch1.xhtml#s2" is matched as "ch1.xhtml" against the spine files;
	 * with no match, the previous entry's number is reused (0 at the start).
	 */
	private int getListNo(String uriText) {
		
		String uri[] = uriText.split("[#]");
		
		for (int i = 0; i < mSpineItems.size(); i++) {
			if (mSpineItems.get(i).getFile().equals(uri[0]))
				return i;
		}

		return mActListNo;
		
	}
}
