/*
 * Builds a table-of-contents list from an EPUB 3 navigation document. A nav element whose type
 * attribute is "toc" or "landmarks" switches on one of two section flags, and any closing nav
 * clears both. Anchors inside the toc section become Item_Contents entries in document order. Each
 * anchor's href is resolved against the nav document's directory, URL-decoded, stripped of the
 * current book directory and matched to a spine position. Anchors inside landmarks add a cover
 * entry at the front or a backmatter entry at the end. Callers read the result through
 * getItemContents and getSetCoverFlg once parsing is done.
 */
package jp.selleza.AsagaoLib.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selleza.AsagaoLib.EpubGlobal;
import jp.selleza.AsagaoLib.util.Item_Contents;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlAnalyzeTocEpub3
    extends XmlParserUtil {
    /**
     * Entries in the order they are added, except that a cover landmark is inserted at index 0.
     */
    private ArrayList<Item_Contents>      mItemContents;
    /**
     * Spine list supplied by the caller; a toc anchor's file part is looked up here by exact
     * getFile equality to find its list number.
     */
    private ArrayList<Item_Contents>      mSpineItems;
    private Item_Contents                 mCurrentItem;
    /**
     * Directory of the nav document, used as the base URI for resolving hrefs; for
     * "OEBPS/nav.xhtml" it holds "OEBPS/".
     */
    private String                        mNcxPath;
    private boolean                       mNavSection;
    private boolean                       mLandmarksSection;
    /**
     * 1 for a cover landmark, 3 for backmatter, 0 otherwise; reset for each landmark anchor.
     */
    private int                           mLandmarkVal;
    private boolean                       mSetCover;
    /**
     * Spine index of the most recent toc anchor that matched, reused by later anchors whose file
     * is not in the spine; starts at 0.
     */
    private int                           mActListNo;
    private EpubGlobal                    mEGL;

    
    public boolean getSetCoverFlg() {
        return mSetCover;
    }
    
    public ArrayList<Item_Contents> getItemContents() {
        return mItemContents;
    }

    public XmlAnalyzeTocEpub3(
        ArrayList<Item_Contents>      spineItems,
        String                        ncxPath) {
        super();
        
        
        File fl = new File(ncxPath);
        mEGL = EpubGlobal.getInstance();
        
        mSpineItems = spineItems;
        mItemContents = new ArrayList<Item_Contents>();

        // The file name is compiled as a regular expression and every match is removed from the
        // full path, leaving the directory part.
        Pattern pattern = Pattern.compile(fl.getName());
        mNcxPath =  pattern.matcher(ncxPath).replaceAll("");
        
        mNavSection = false;
        mLandmarksSection = false;
        mSetCover = false;
        mLandmarkVal = 0;
        mActListNo = 0;
    }

    void parseStartTag(XmlPullParser parser) {
        String tagName = parser.getName();
        
        if (tagName.equals("nav")) {
            
            // The first type attribute equal to "toc" or "landmarks" sets its flag and ends the
            // call; a nav of any other type leaves both flags unchanged.
            int attrCnt = parser.getAttributeCount();
            for (int ij = 0; ij < attrCnt; ij++) {
                String attrName = parser.getAttributeName(ij);
                String attrVal = parser.getAttributeValue(ij);
                if (attrName != null) {
                    if (attrName.equals("type")) {
                        if (attrVal.equals("toc")){
                            mNavSection = true;
                            return;
                        } else if (attrVal.equals("landmarks")){
                            mLandmarksSection = true;
                            return;
                        }
                    }
                }
            }
        }
        
        // The new item replaces mCurrentItem before the href check, so an anchor without href is
        // dropped and never added.
        if (tagName.equals("a") && mNavSection) {
            mCurrentItem = new Item_Contents();
            String fName = parser.getAttributeValue(null, "href");
            if (fName == null) {
                return;
            }
            
            // Resolves the href relative to the nav directory, e.g. base "OEBPS/" and
            // "text/ch1.xhtml#p3" give "OEBPS/text/ch1.xhtml#p3"; if the base is not a valid URI
            // it retries with a slash-rooted form, and if that also fails fName keeps the raw
            // href.
            try {
                URI tmpfURI = new URI(mNcxPath);
                fName = tmpfURI.resolve(fName).toASCIIString();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                try {
                    URI tmpfURI = new URI(mNcxPath+"/");
                    fName = tmpfURI.resolve("/"+fName).toASCIIString();
                } catch (URISyntaxException ee) {
                    ee.printStackTrace();
                }
            }
            
            String basePath;
            try {
                basePath = URLDecoder.decode(mEGL.getCurrentDir(), "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                basePath = mEGL.getCurrentDir();
            }
            // Decodes percent escapes so the name can be compared with the decoded base path and
            // the spine entries; URLDecoder also turns "+" into a space.
            try {
                fName = URLDecoder.decode(fName, "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // With base path "books/b1", "books/b1/OEBPS/ch1.xhtml" becomes "OEBPS/ch1.xhtml";
            // with no base path only one leading slash, such as one left by the fallback resolve,
            // is dropped.
            if (basePath != null) {
                if (!basePath.equals("")) {
                    Pattern pattern = Pattern.compile(Pattern.quote(basePath+"/"));
                    fName =  pattern.matcher(fName).replaceAll("");
                } else {
                    if (fName.length() > 0) {
                        if (fName.substring(0, 1).equals("/")) {
                            fName = fName.substring(1);
                        }
                    }
                }
            } else {
                if (fName.length() > 0) {
                    if (fName.substring(0, 1).equals("/")) {
                        fName = fName.substring(1);
                    }
                }
            }
            mCurrentItem.setFile(fName);
            // Splitting on '#' drops the fragment so that the file part alone is matched against
            // the spine; the full name with fragment is still stored as the item's file.
            String fileList[] = fName.split("[#]");
            
            boolean roopFlg = true;
            for (int ij = 0; ij < mSpineItems.size(); ij++) {
                Item_Contents c_item = mSpineItems.get(ij);
                if (c_item.getFile().equals(fileList[0])){
                    mCurrentItem.setListNo(ij);
                    mActListNo = ij;
                    roopFlg = false;
                    break;
                }
            }
            // Not in the spine: keep the last matched position
            if (roopFlg) {
                mCurrentItem.setListNo(mActListNo);
            }

            // getTitle reads events up to the closing </a>, so the parser is left on the anchor's
            // end tag.
            String itemTitle = getTitle(parser);
            if (itemTitle != null) {
                mCurrentItem.setTitle(itemTitle);
            }
            // Every entry this class adds gets level -2.
            mCurrentItem.setLevel(-2);
            mItemContents.add(mCurrentItem);
            return;
        }
        // Landmark type is matched as a substring, with "cover" tested before "backmatter"; any
        // other type, or a missing type, adds nothing.
        if (tagName.equals("a") && mLandmarksSection) {
            mCurrentItem = new Item_Contents();
            mLandmarkVal = 0;
            String refType = parser.getAttributeValue(null, "type");
            if (refType != null) {
                Pattern pattern = Pattern.compile("cover");
                Matcher matcher = pattern.matcher(refType);
                if (matcher.find()) {
                    mLandmarkVal = 1;
                } else {
                    pattern = Pattern.compile("backmatter");
                    matcher = pattern.matcher(refType);
                    if (matcher.find()) {
                        mLandmarkVal = 3;
                    } else {
                        return;
                    }
                }

                refType = parser.getAttributeValue(null, "href");
                if (refType == null) {
                    return;
                }    
                
                try {
                    URI tmpfURI = new URI(mNcxPath);
                    refType = tmpfURI.resolve(refType).toASCIIString();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    try {
                        URI tmpfURI = new URI(mNcxPath+"/");
                        refType = tmpfURI.resolve("/"+refType).toASCIIString();
                    } catch (URISyntaxException ee) {
                        ee.printStackTrace();
                    }
                }
                
                String basePath;
                try {
                    basePath = URLDecoder.decode(mEGL.getCurrentDir(), "utf-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                    basePath = mEGL.getCurrentDir();
                }
                try {
                    refType = URLDecoder.decode(refType, "utf-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                // Only the base path itself is removed here, without a trailing slash, so
                // "books/b1/OEBPS/cover.xhtml" becomes "/OEBPS/cover.xhtml".
                Pattern pattern2 = Pattern.compile(Pattern.quote(basePath));
                refType =  pattern2.matcher(refType).replaceAll("");

                mCurrentItem.setFile(refType);
                
                String itemTitle;
                try {
                    // nextText requires text-only content; if it fails the title stays unset but
                    // the item is still added.
                    itemTitle = parser.nextText();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    itemTitle = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    itemTitle = null;
                }
                if (itemTitle != null) {
                    mCurrentItem.setTitle(itemTitle);
                }
                mCurrentItem.setLevel(-2);
                // A cover goes to the front and sets the cover flag. A backmatter entry takes the
                // index of the current last entry as its list number, computed before the add, so
                // with 5 entries it gets 4. Neither kind is looked up in the spine.
                switch (mLandmarkVal) {
                case 1:     // cover
                    mItemContents.add(0, mCurrentItem);
                    mSetCover = true;
                    break;
                case 3:     // backmatter
                    mCurrentItem.setListNo(mItemContents.size()-1);
                    mItemContents.add(mCurrentItem);
                    break;
                default:
                    break;
                }
            }
        }
        return;
    }
    
    /**
     * Any closing nav ends both sections, so anchors after the nav block are ignored.
     */
    void parseEndTag(XmlPullParser parser) {
        String tagname = parser.getName();
        
        if (tagname.equals("nav")) {
            mNavSection = false;
            mLandmarksSection = false;
            return;
        }
        return;
    }
    
    /**
     * Concatenates every text event, including text inside nested elements, until the first </a>,
     * the end of the document or a read error. Returns "" when the anchor has no text.
     */
    String getTitle(XmlPullParser parser) {
        boolean roopFlg = true;
        String itemTitle = "";
        int eventType = XmlPullParser.END_DOCUMENT;

        try {
            eventType = parser.getEventType();
        } catch (XmlPullParserException e) {
            roopFlg = false;
        }
        
        // Collect the text up to the closing </a>
        while (roopFlg) {
            try {
                if (eventType == XmlPullParser.TEXT) {
                    itemTitle += parser.getText();
                }
                // The loop starts on the <a> start tag, so its first pass only advances; text is
                // appended before the end check, so text directly before </a> is kept.
                if (((eventType == XmlPullParser.END_TAG)
                    && (parser.getName().equals("a")))
                    || (eventType == XmlPullParser.END_DOCUMENT)) {
                    break;
                }
                eventType = parser.next();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return itemTitle;
    }
}
