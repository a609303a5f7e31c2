/*
 * Reads an OPF package document and writes one DB_BiblioInfo row per recognized metadata element
 * through WorkDbUtil on the supplied database. Each known element name maps to a fixed element id
 * and name, and its text is read with nextText; a failed read stores the literal string "null".
 * Meta elements take a separate path. A dcterms:modified meta becomes its own row. A meta with a
 * refines attribute looks up a row by meta id via sel_BiblioInfo03 and either updates its display
 * order or inserts a sub-row marked with meta flag 1. A refining meta whose lookup returns null is
 * dropped.
 */
package jp.selleza.AsagaoLib.util.xml;

import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.regex.Pattern;

import jp.selleza.AsagaoLib.TableIO.DB_BiblioInfo;
import jp.selleza.AsagaoLib.TableIO.WorkDbUtil;
import jp.selleza.AsagaoLib.util.code.CodeUtil_OnixCodeList5;
import jp.selleza.AsagaoLib.util.code.CodeUtil_Relators;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlGetBiblioInfo
    extends XmlParserUtilWt {
    
    /**
     * Row being built; a fresh instance is created for each element, so no state carries over
     * between rows.
     */
    private DB_BiblioInfo       mItem;
    /**
     * Database helper and handle come from the caller; this class only inserts, selects and
     * updates through them.
     */
    private WorkDbUtil          mDbUtil;
    private SQLiteDatabase      mSqldb;
    
    public XmlGetBiblioInfo(WorkDbUtil dbUtil, SQLiteDatabase sqldb) {
        mDbUtil = dbUtil;
        mSqldb = sqldb;
    }

    /**
     * Each branch builds one row, inserts it and returns, so a tag produces at most one insert.
     * Meta is tested first so that it never falls into the element branches.
     */
    @Override
    void parseStartTag(XmlPullParser parser) {
        String tagName = parser.getName();

        if (tagName == null) {
            return;
        }

        if (tagName.equals("meta")) {
            parserMetaData(parser);
            return;
        }

        if (tagName.equals("package")) {
            // EPUBフォーマットバージョン
            mItem = new DB_BiblioInfo();
            mItem.setElementId(5);
            mItem.setElementName("EPUB");
            // The version attribute may be absent, in which case null is stored as the data.
            mItem.setData(parser.getAttributeValue(null, "version"));
            mItem.setCategory(1);
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        // Identifier, title, creator, contributor and publisher store their id attribute as meta
        // id, which is what refining metas look up later.
        if (tagName.equals("identifier")) {
            // EPUB書籍識別子
            mItem = new DB_BiblioInfo();
            mItem.setElementId(10);
            mItem.setElementName("identifier");
            String refVal = parser.getAttributeValue(null, "id");
            if (refVal != null) {
                mItem.setMetaId(refVal);
            }
            try {
                // nextText moves the parser to the element's end tag, so no separate text or
                // end-tag handling is needed for these elements.
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                // The string "null" is stored rather than a Java null when the text cannot be
                // read.
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        // Title has category 0, while package, creator and publisher have category 1 and
        // description has category 2; the remaining elements leave category at the DB_BiblioInfo
        // default.
        if (tagName.equals("title")) {
            // EPUB書籍タイトル
            mItem = new DB_BiblioInfo();
            mItem.setElementId(1);
            mItem.setElementName("title");
            mItem.setCategory(0);
            String refVal = parser.getAttributeValue(null, "id");
            if (refVal != null) {
                mItem.setMetaId(refVal);
            }
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        if (tagName.equals("language")) {
            // EPUB言語
            mItem = new DB_BiblioInfo();
            mItem.setElementId(60);
            mItem.setElementName("language");
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        if (tagName.equals("creator")) {
            // EPUB原作者情報
            mItem = new DB_BiblioInfo();
            mItem.setElementId(110);
            mItem.setElementName("creator");
            mItem.setCategory(1);
            String refVal = parser.getAttributeValue(null, "id");
            if (refVal != null) {
                mItem.setMetaId(refVal);
            }
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        // Unlike creator, contributor sets no category, though it keeps its id for refinements.
        if (tagName.equals("contributor")) {
            // EPUB寄与者情報
            mItem = new DB_BiblioInfo();
            mItem.setElementId(100);
            mItem.setElementName("contributor");
            String refVal = parser.getAttributeValue(null, "id");
            if (refVal != null) {
                mItem.setMetaId(refVal);
            }
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        if (tagName.equals("publisher")) {
            // EPUB出版社情報
            mItem = new DB_BiblioInfo();
            mItem.setElementId(120);
            mItem.setElementName("publisher");
            mItem.setCategory(1);
            String refVal = parser.getAttributeValue(null, "id");
            if (refVal != null) {
                mItem.setMetaId(refVal);
            }
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        if (tagName.equals("rights")) {
            // EPUB権利情報
            mItem = new DB_BiblioInfo();
            mItem.setElementId(130);
            mItem.setElementName("rights");
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        if (tagName.equals("date")) {
            // EPUB出版日
            mItem = new DB_BiblioInfo();
            mItem.setElementId(50);
            mItem.setElementName("date");
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        if (tagName.equals("subject")) {
            // EPUB内容
            mItem = new DB_BiblioInfo();
            mItem.setElementId(200);
            mItem.setElementName("subject");
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        if (tagName.equals("coverage")) {
            // EPUB範囲
            mItem = new DB_BiblioInfo();
            mItem.setElementId(210);
            mItem.setElementName("coverage");
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        if (tagName.equals("description")) {
            // EPUB概要
            mItem = new DB_BiblioInfo();
            mItem.setElementId(400);
            mItem.setElementName("description");
            mItem.setCategory(2);
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        if (tagName.equals("format")) {
            // EPUBformat
            mItem = new DB_BiblioInfo();
            mItem.setElementId(320);
            mItem.setElementName("format");
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        if (tagName.equals("relation")) {
            // EPUB参照情報
            mItem = new DB_BiblioInfo();
            mItem.setElementId(330);
            mItem.setElementName("relation");
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        if (tagName.equals("source")) {
            // EPUB原作の書籍情報
            mItem = new DB_BiblioInfo();
            mItem.setElementId(300);
            mItem.setElementName("source");
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        if (tagName.equals("type")) {
            // EPUB内容物の種別
            mItem = new DB_BiblioInfo();
            mItem.setElementId(310);
            mItem.setElementName("type");
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
    }

    /**
     * Text events are ignored because every handled element consumes its own text through
     * nextText.
     */
    @Override
    void parseText(XmlPullParser parser) {
        return;
    }

    /**
     * Nothing is tracked across end tags, so closing elements need no handling.
     */
    @Override
    void parseEndTag(XmlPullParser parser) {
        return;
    }

    /**
     * The checks run in order: a property attribute is required, dcterms:modified is handled
     * without needing refines, and any other property needs a refines target.
     */
    private void parserMetaData(XmlPullParser parser) {
        String metaProperty = parser.getAttributeValue(null, "property");
        if (metaProperty == null) {
            return;
        }
        
        if (metaProperty.equals("dcterms:modified")) {
            // EPUB更新日時
            mItem = new DB_BiblioInfo();
            mItem.setElementId(55);
            mItem.setElementName("modified");
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            return;
        }
        
        String refVal = parser.getAttributeValue(null, "refines");
        if (refVal == null) {
            return;
        }

        Pattern pattern = Pattern.compile("#");
        // Only the first '#' is removed, so "#creator01" becomes the meta id "creator01".
        refVal =  pattern.matcher(refVal).replaceFirst("");
        DB_BiblioInfo orgItem = mDbUtil.sel_BiblioInfo03(mSqldb, refVal);
        if (orgItem == null) {
            return;
        }

        if (checkProperty(parser, orgItem, metaProperty)) {
            return;
        }
    }
    
    /**
     * Returns true when the property was recognized and written, and false for unknown properties,
     * non-numeric display-seq text or a null text, in which case nothing is stored.
     */
    private boolean checkProperty(
        XmlPullParser         parser,
        DB_BiblioInfo         orgBiblioInfo,
        String                metaProperty) {
        boolean retValue = false;
        if (metaProperty == null) {
            return retValue;
        }
        
        // The scheme attribute is read before nextText because attributes are only available while
        // the parser is on the start tag.
        String schemeVal = parser.getAttributeValue(null, "scheme");
        
        if (metaProperty.equals("dcterms:modified")) {
            // EPUB更新日時
            mItem = new DB_BiblioInfo();
            mItem.setElementId(55);
            mItem.setElementName("modified");
            try {
                mItem.setData(parser.nextText());
            }catch(XmlPullParserException e){
                mItem.setData("null");
            }catch(IOException e){
                mItem.setData("null");
            }
            mDbUtil.ins_BiblioInfo01(mSqldb, mItem);
            retValue = true;
        } else if (metaProperty.equals("display-seq")) {
            // 表示順序
            int dispOrder;
            // For text "2" the target row's display order is updated to 2 through its meta id;
            // text that is not a number returns false with no write.
            try {
                String eText = parser.nextText();
                if (eText == null) {
                    return false;
                } else {
                    dispOrder = Integer.valueOf(eText);
                }
            } catch(Exception e) {
                return retValue;
            }
            mDbUtil.upd_BiblioInfo02(
                mSqldb,
                orgBiblioInfo.getMetaId(),dispOrder);
            retValue = true;
        } else if (metaProperty.equals("identifier-type")) {
            // The sub-row copies the target's element id and order so it sorts with the element it
            // refines.
            DB_BiblioInfo subItem = new DB_BiblioInfo();
            subItem.setElementId(orgBiblioInfo.getElementId());
            subItem.setElementOrder(orgBiblioInfo.getElementOrder());
            subItem.setElementName("identifier-type");
            subItem.setMetaFlg(1);
            
            // EPUB識別子タイプ
            String textValue = "";
            // With no scheme or the codelist5 scheme, the text is parsed as an integer and
            // converted through CodeUtil_OnixCodeList5, so "15" is passed as 15; unparsable text
            // passes -1.
            if (schemeVal == null) {
                CodeUtil_OnixCodeList5 oscl5 = new CodeUtil_OnixCodeList5();
                int eText = -1;
                try {
                    eText = Integer.valueOf(parser.nextText());
                }catch (Exception e) {}
                textValue = oscl5.changeCodeToString(eText);
            } else if (schemeVal.equals("onix:codelist5")) {
                CodeUtil_OnixCodeList5 oscl5 = new CodeUtil_OnixCodeList5();
                int eText = -1;
                try {
                    eText = Integer.valueOf(parser.nextText());
                }catch (Exception e) {}
                textValue = oscl5.changeCodeToString(eText);
            } else {
                // For any other scheme the raw text is stored, and a failed read leaves the value
                // empty.
                try {
                    textValue = parser.nextText();
                    if (textValue == null) {
                        textValue = "";
                    }
                }catch (Exception e) {
                }
            }
            subItem.setData(textValue);
            mDbUtil.ins_BiblioInfo01(mSqldb, subItem);
            retValue = true;
        } else if (metaProperty.equals("title-type")) {
            // EPUBタイトルタイプ
            DB_BiblioInfo subItem = new DB_BiblioInfo();
            subItem.setElementId(orgBiblioInfo.getElementId());
            subItem.setElementOrder(orgBiblioInfo.getElementOrder());
            subItem.setMetaFlg(1);
            // The data is "title-type:" plus the text, e.g. "title-type:main"; if the read throws,
            // only the prefix is stored. No element name is set on this sub-row.
            String textValue = "title-type:";
            try {
                textValue += parser.nextText();
            }catch (Exception e) {
            }
            subItem.setData(textValue);
            mDbUtil.ins_BiblioInfo01(mSqldb, subItem);
            retValue = true;
        } else if (metaProperty.equals("role")) {
            // EPUBrole
            DB_BiblioInfo subItem = new DB_BiblioInfo();
            subItem.setElementId(orgBiblioInfo.getElementId());
            subItem.setElementOrder(orgBiblioInfo.getElementOrder());
            subItem.setMetaFlg(1);
            String textValue = "";
            String rolePrefix = "role:";
            
            // With no scheme or the marc:relators scheme, the prefix becomes "marc:relators:" and
            // the code text goes through CodeUtil_Relators. Any other scheme keeps the prefix
            // "role:", stores the scheme as sub name and stores the raw text, e.g. "role:editor".
            if (schemeVal == null) {
                rolePrefix = "marc:relators:";
                CodeUtil_Relators relators = new CodeUtil_Relators();
                String eText = "";
                try {
                    eText = parser.nextText();
                }catch (Exception e) {}
                textValue = relators.changeCodeToString(eText);
            } else if (schemeVal.equals("marc:relators")) {
                rolePrefix = "marc:relators:";
                CodeUtil_Relators relators = new CodeUtil_Relators();
                String eText = "";
                try {
                    eText = parser.nextText();
                }catch (Exception e) {}
                textValue = relators.changeCodeToString(eText);
            } else {
                subItem.setElementSubName(schemeVal);
                try {
                    textValue = parser.nextText();
                    if (textValue == null) {
                        textValue = "";
                    }
                }catch (Exception e) {
                }
            }
            subItem.setData(rolePrefix+textValue);
            mDbUtil.ins_BiblioInfo01(mSqldb, subItem);
            retValue = true;
        }
        
        return retValue;
    }
}
