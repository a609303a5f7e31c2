/*
 * Keeps a work database with two tables: pictures by path with their size, and bibliographic rows.
 * It maps them to DB_ImgInfo and DB_BiblioInfo. Each method takes its SQLiteDatabase from the
 * caller, who opens it through this helper, so transactions and closing stay with the caller.
 * Bibliographic rows are added one at a time, read back in element or category order, found by
 * meta id, reordered, or all cleared.
 */
package jp.selleza.AsagaoLib.TableIO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * ライブラリの作業用データベース(挿絵の画像情報と書誌情報)
 */
public class WorkDbUtil extends SQLiteOpenHelper {
	private static final String DB_NAME = "asagaolib_work.db";
	private static final int DB_VERSION = 1;

	private static final String TBL_IMG = "img_info";
	private static final String TBL_BIBLIO = "biblio_info";

	/**
	 * The order of these columns fixes the cursor indexes selectBiblio reads, 0 for element_id
	 * through 7 for data, so the two must change together.
	 */
	private static final String BIBLIO_COLUMNS = "element_id, element_name, element_sub_name,"
			+ " element_order, meta_id, meta_flg, category, data";

	public WorkDbUtil(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With file_name as the primary key, ins_ShelfList01 replaces a picture's row instead of
		// adding a second one.
		db.execSQL("CREATE TABLE " + TBL_IMG + " (file_name TEXT PRIMARY KEY,"
				+ " width INTEGER, height INTEGER)");
		db.execSQL("CREATE TABLE " + TBL_BIBLIO + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " element_id INTEGER, element_name TEXT, element_sub_name TEXT,"
				+ " element_order INTEGER, meta_id TEXT, meta_flg INTEGER, category INTEGER, data TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 画像情報を登録する(同じパスは置き換える) */
	public void ins_ShelfList01(SQLiteDatabase db, DB_ImgInfo item) {
		ContentValues values = new ContentValues();
		values.put("file_name", item.getFileName());
		values.put("width", item.getWidth());
		values.put("height", item.getHeight());
		db.insertWithOnConflict(TBL_IMG, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** ファイル名(パスの最後の部分)で画像情報を取得する、無い場合はnull */
	public DB_ImgInfo sel_ImgInfo01(SQLiteDatabase db, String fileName) {
		DB_ImgInfo item = null;
		// The leading slash makes the suffix match whole path parts. For a.png the suffix is
		// /a.png, so OEBPS/images/a.png matches through its last six characters, while
		// OEBPS/art/ba.png, which ends in ba.png, does not.
		String suffix = "/" + fileName;
		Cursor c = db.rawQuery("SELECT file_name, width, height FROM " + TBL_IMG
				+ " WHERE file_name = ? OR substr(file_name, -length(?)) = ?",
				new String[] { fileName, suffix, suffix });
		// Only the first row the cursor gives is used; null comes back when nothing matches.
		if (c.moveToFirst()) {
			item = new DB_ImgInfo();
			item.setFileName(c.getString(0));
			item.setWidth(c.getInt(1));
			item.setHeight(c.getInt(2));
		}
		c.close();
		return item;
	}

	/**
	 * 書誌情報を登録する
	 * 順序の無い行には、同じ要素の行の中での登場順を付ける
	 */
	public void ins_BiblioInfo01(SQLiteDatabase db, DB_BiblioInfo item) {
		int order = item.getElementOrder();
		// For a row with meta flag 0, the given order is replaced by one more than the number of
		// flag-0 rows already stored for the same element. The first such row gets 1 and the next
		// gets 2. Rows with any other flag keep the caller's order.
		if (item.getMetaFlg() == 0) {
			Cursor c = db.rawQuery("SELECT count(*) FROM " + TBL_BIBLIO
					+ " WHERE element_id = ? AND meta_flg = 0",
					new String[] { String.valueOf(item.getElementId()) });
			c.moveToFirst();
			order = c.getInt(0) + 1;
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("element_id", item.getElementId());
		values.put("element_name", item.getElementName());
		values.put("element_sub_name", item.getElementSubName());
		values.put("element_order", order);
		values.put("meta_id", item.getMetaId());
		values.put("meta_flg", item.getMetaFlg());
		values.put("category", item.getCategory());
		values.put("data", item.getData());
		db.insert(TBL_BIBLIO, null, values);
	}

	/** 書誌情報を要素、順序の順に取得する */
	public ArrayList<DB_BiblioInfo> sel_BiblioInfo01(SQLiteDatabase db) {
		// Within one element and order, flag-0 rows come first, and ties fall back to insertion
		// order through _id.
		return selectBiblio(db, "SELECT " + BIBLIO_COLUMNS + " FROM " + TBL_BIBLIO
				+ " ORDER BY element_id, element_order, meta_flg, _id", null);
	}

	/** meta idで書誌情報を取得する、無い場合はnull */
	public DB_BiblioInfo sel_BiblioInfo03(SQLiteDatabase db, String metaId) {
		ArrayList<DB_BiblioInfo> list = selectBiblio(db, "SELECT " + BIBLIO_COLUMNS + " FROM "
				+ TBL_BIBLIO + " WHERE meta_id = ? ORDER BY _id", new String[] { metaId });
		// When several rows share the meta id, the lowest _id, the earliest inserted, is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	/** 書誌情報をカテゴリ、要素、順序の順に取得する */
	public ArrayList<DB_BiblioInfo> sel_BiblioInfo04(SQLiteDatabase db) {
		return selectBiblio(db, "SELECT " + BIBLIO_COLUMNS + " FROM " + TBL_BIBLIO
				+ " ORDER BY category, element_id, element_order, meta_flg, _id", null);
	}

	/** meta idの行の表示順を更新する */
	public void upd_BiblioInfo02(SQLiteDatabase db, String metaId, int order) {
		ContentValues values = new ContentValues();
		values.put("element_order", order);
		db.update(TBL_BIBLIO, values, "meta_id = ?", new String[] { metaId });
	}

	/** 書誌情報を全て削除する */
	public void del_BiblioInfo01(SQLiteDatabase db) {
		db.delete(TBL_BIBLIO, null, null);
	}

	/**
	 * Builds one DB_BiblioInfo per result row by the column positions of BIBLIO_COLUMNS, closes
	 * the cursor itself, and gives an empty list when nothing matches.
	 */
	private ArrayList<DB_BiblioInfo> selectBiblio(SQLiteDatabase db, String sql, String[] args) {
		ArrayList<DB_BiblioInfo> list = new ArrayList<DB_BiblioInfo>();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			DB_BiblioInfo item = new DB_BiblioInfo();
			item.setElementId(c.getInt(0));
			item.setElementName(c.getString(1));
			item.setElementSubName(c.getString(2));
			item.setElementOrder(c.getInt(3));
			item.setMetaId(c.getString(4));
			item.setMetaFlg(c.getInt(5));
			item.setCategory(c.getInt(6));
			item.setData(c.getString(7));
			list.add(item);
		}
		c.close();
		return list;
	}
}
