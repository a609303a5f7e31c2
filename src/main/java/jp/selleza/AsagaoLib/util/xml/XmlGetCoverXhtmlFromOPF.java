/*
 * Finds the href of a cover XHTML page in an OPF package document. The first guide reference of
 * type "cover" sets it when nothing has been found yet. In a package whose major version parses as
 * 3, an item whose properties are exactly "cover" sets it unconditionally, so a later such item
 * replaces the earlier value. The constructor is package-private.
 */
package jp.selleza.AsagaoLib.util.xml;

import org.xmlpull.v1.XmlPullParser;

public class XmlGetCoverXhtmlFromOPF
    extends XmlParserUtil {

    private String                  mCover    = null;
    private int                     mEpubVer  = 1;

    XmlGetCoverXhtmlFromOPF() {
        super();
    }

    public String getCoverFName() {
        return mCover;
    }

    void parseStartTag(XmlPullParser parser) {

        String tagName = parser.getName();

        if (tagName.equals("package")) {
            String epubVersion = parser.getAttributeValue(null, "version");
            if (epubVersion != null) {
                String [] epubVer = epubVersion.split("[.]");
                int evVer = 1;
                try {
                    evVer = Integer.valueOf(epubVer[0]);
                } catch(Exception e) {}
                // Major version 3 stores 3 and anything else stores 1, including "2.0", so only
                // version-3 packages reach the item check.
                switch(evVer) {
                case 3:
                    mEpubVer = 3;
                    break;
                case 1:
                default:
                    mEpubVer = 1;
                    break;
                }
            }
        } else {
            // Guarding on null keeps the first matching reference and ignores any later ones.
            if (mCover == null) {
                if (tagName.equals("reference")) {
                    String coverVal = parser.getAttributeValue(null, "type");
                    if (coverVal != null && coverVal.equals("cover")) {
                        mCover = parser.getAttributeValue(null, "href");
                    }
                }
            }
            if (mEpubVer >= 2) {
                if (tagName.equals("item")) {
                    String coverVal = parser.getAttributeValue(null, "properties");
                    if (coverVal != null && coverVal.equals("cover")) {
                        mCover = parser.getAttributeValue(null, "href");
                    }
                }
            }
        }
        return;
    }
    void parseEndTag(XmlPullParser parser) { return; }
}
