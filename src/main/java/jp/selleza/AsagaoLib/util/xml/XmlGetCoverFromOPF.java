/*
 * Finds the cover image href in an OPF package document. A meta whose name is "cover" supplies an
 * id, and the first later item with that id supplies the href, as long as no href has been found
 * yet. In a package whose major version parses as 3, an item whose properties are exactly
 * "cover-image" sets the href, overriding any earlier value. Callers read the result with
 * getCoverFName, which is null if nothing matched.
 */
package jp.selleza.AsagaoLib.util.xml;

import org.xmlpull.v1.XmlPullParser;

public class XmlGetCoverFromOPF
    extends XmlParserUtil {

    private String                  mCover      = null;
    /**
     * Id named by the cover meta; an item is only compared to it after the meta has been seen, so
     * the meta must come first.
     */
    private String                  mCoverId    = null;
    private boolean                 mCoverFlg   = false;
    /**
     * Only 1 or 3 are stored: "3.0" gives 3, while "2.0" or non-numeric text gives 1, so the
     * version check below passes only for version 3.
     */
    private int                     mEpubVer    = 1;

    public XmlGetCoverFromOPF() {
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
            if (tagName.equals("meta")) {
                String coverVal = parser.getAttributeValue(null, "name");

                if (coverVal != null) {
                    if (coverVal.equals("cover")) {
                        mCoverId = parser.getAttributeValue(null, "content");
                        mCoverFlg = true;
                    }
                }
            }
            if (mCoverFlg && mCover == null) {
                if (tagName.equals("item")) {
                    String itemId = parser.getAttributeValue(null, "id");
                    if (itemId != null) {
                        if (itemId.equals(mCoverId)) {
                            mCover = parser.getAttributeValue(null, "href");
                        }
                    }
                }
            }
            if (mEpubVer >= 2) {
                if (tagName.equals("item")) {
                    String properties = parser.getAttributeValue(null, "properties");
                    if (properties != null) {
                        if (properties.equals("cover-image")) {
                            mCover = parser.getAttributeValue(null, "href");
                            // Clearing the flag stops the id route from running again once a
                            // cover-image item has set the href.
                            mCoverFlg = false;
                        }
                    }
                }
            }
        }

        return;
    }

    void parseEndTag(XmlPullParser parser) {
        return;
    }
}
