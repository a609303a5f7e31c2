/*
 * Collects the XHTML entries of an OPF manifest into a shared list: an item start tag builds an
 * Item_Contents from id and href when its media-type, lower-cased, is application/xhtml+xml. The
 * matching end tag swaps that item in for the list entry with the same title. mCurrentItem carries
 * the item between the two callbacks, and null means skip.
 */
package jp.selleza.AsagaoLib.util.xml;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selleza.AsagaoLib.util.Item_Contents;

import org.xmlpull.v1.XmlPullParser;

public class XmlAnalyzeOpfManifest extends XmlParserUtil {

	private	ArrayList<Item_Contents>	mItemContents;
	private Item_Contents    mCurrentItem;

	public ArrayList<Item_Contents> getItemContents() {
		return mItemContents;
	}

	public XmlAnalyzeOpfManifest(ArrayList<Item_Contents> itemContents) {
		mItemContents = itemContents;
	}

	@Override
	void parseStartTag(XmlPullParser parser) {
		String tag = parser.getName();	// タグ名

		if (tag.equals("item")) {
			String type = null;	// ファイルタイプ

			try {
				// A missing media-type makes toLowerCase throw, so the item is skipped.
				type = parser.getAttributeValue(null, "media-type").toLowerCase();
			}
			catch (Exception e) {
				mCurrentItem = null;
				return;
			}

			// ファイルタイプがxhtmlでなければ抜ける
			if (!type.equals("application/xhtml+xml")) {
				mCurrentItem = null;
				return;
			}

			mCurrentItem = new Item_Contents();
			mCurrentItem.setTitle(parser.getAttributeValue(null, "id"));
			mCurrentItem.setFile(parser.getAttributeValue(null, "href"));

		}
	}

	@Override
	void parseEndTag(XmlPullParser parser) {
		String tag = parser.getName();

		if ((mItemContents==null) || (!tag.equals("item")) || (mCurrentItem==null))
			return;

		// 同じタイトルの項目を探して置き換える
		for (int i=0; i<mItemContents.size(); i++) {
			Item_Contents item = mItemContents.get(i);

			if (mCurrentItem.getTitle().equals(item.getTitle())) {
				// The match is made before ".html" or ".xhtml" is stripped, so "ch1.xhtml" is
				// stored as "ch1". The spread data is kept from the old entry, and level is set to
				// -1.
				Pattern pattern = Pattern.compile("[.]x?html");
				Matcher matcher = pattern.matcher(mCurrentItem.getTitle());

				// itemから発見した場合は、拡張子を削除
				mCurrentItem.setTitle(matcher.replaceAll(""));
				mCurrentItem.setLevel(-1);
				mCurrentItem.setSpreadFlg(item.getSpreadFlg());
				mCurrentItem.setSpreadNo(item.getSpreadNo());

				mItemContents.set(i, mCurrentItem);
		        return;
			}
		}
	}
}
