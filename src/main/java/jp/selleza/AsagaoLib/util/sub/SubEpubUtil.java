/*
 * Reads EPUB archive metadata and contents lists on behalf of an EpubUtil, pulling container.xml,
 * the OPF package file and the nav or NCX file out of the archive into memory and parsing them.
 * Every read follows the same order: set the archive name and entry name on the EpubUtil, then
 * call unzipOnMemory, so each read replaces the entry chosen by the previous one. Results go to
 * the shared ComGlobal and EpubGlobal singletons (creator, date, layout flags, metadata, item list
 * and TOC), or, for bibliographic data, into a database table that is cleared and refilled.
 * makeTocList builds the TOC that getTocListItem later searches.
 */
package jp.selleza.AsagaoLib.util.sub;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import jp.selleza.AsagaoLib.ComGlobal;
import jp.selleza.AsagaoLib.EpubGlobal;
import jp.selleza.AsagaoLib.TableIO.DB_BiblioInfo;
import jp.selleza.AsagaoLib.TableIO.WorkDbUtil;
import jp.selleza.AsagaoLib.util.EpubUtil;
import jp.selleza.AsagaoLib.util.Item_Contents;
import jp.selleza.AsagaoLib.util.Item_EpubMetaData;
import jp.selleza.AsagaoLib.util.xml.XmlAnalyzeOpfManifest;
import jp.selleza.AsagaoLib.util.xml.XmlAnalyzeOpfMetaData;
import jp.selleza.AsagaoLib.util.xml.XmlAnalyzeOpfSpine;
import jp.selleza.AsagaoLib.util.xml.XmlAnalyzeTocEpub2;
import jp.selleza.AsagaoLib.util.xml.XmlAnalyzeTocEpub3;
import jp.selleza.AsagaoLib.util.xml.XmlGetBiblioInfo;
import jp.selleza.AsagaoLib.util.xml.XmlGetContainerInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/* EpubUtilのサブ */

@TargetApi(Build.VERSION_CODES.DONUT)
public class SubEpubUtil {
	/**
	 * Carries the archive and entry selection used by every unzipOnMemory call here; each method
	 * sets the entry before extracting, and later extractions reuse whichever zip name was set
	 * last.
	 */
	private EpubUtil mSuper;
	/**
	 * Static, yet reassigned from getInstance by every constructor, so all instances share the
	 * same global objects.
	 */
	private static ComGlobal mGL;
	private static EpubGlobal mEGL;

	// コンストラクタ
	public SubEpubUtil(EpubUtil setSuper) {
		mGL = ComGlobal.getInstance();
		mEGL = EpubGlobal.getInstance();
		mSuper = setSuper;
	}

	// DBからのデータ取得
	public ArrayList<DB_BiblioInfo> makeBiblioList(String epubFile, Context cont) {
		return makeBiblioList(epubFile, cont, false);
	}

	/**
	 * Clears the bibliographic table, then parses the OPF through XmlGetBiblioInfo, which writes
	 * rows into that table, and reads them back; bSort picks sel_BiblioInfo04 instead of
	 * sel_BiblioInfo01. A null file, unreadable container, failed extraction or parse error
	 * returns an empty list with the table left cleared. The database helper is closed on every
	 * return path.
	 */
	public ArrayList<DB_BiblioInfo> makeBiblioList(String epubFile, Context cont, boolean bSort) {
		WorkDbUtil dbUtil = new WorkDbUtil(cont);								// データベースのインスタンスを生成
		SQLiteDatabase sqldb = dbUtil.getWritableDatabase();					// データベースを操作可能に
		byte[] fileData;
		ArrayList<DB_BiblioInfo> InfoList = new ArrayList<DB_BiblioInfo>();

		dbUtil.del_BiblioInfo01(sqldb);											// テーブルをクリア

		if (epubFile == null) {
			// 何もしない
		} else {
			if (!mSuper.getContainerInfo(epubFile)) {							// container.xmlの取得
				Log.d("himawari", "HimawariDebug: notopf");
			} else {
				// Without a configured EPUB directory the name is used as given; otherwise it
				// becomes dir + "/" + name, e.g. "books" and "a.epub" give "books/a.epub".
				if ( mGL.getEPubDir() == null) {
					mSuper.setZipName( epubFile );
				} else {
					mSuper.setZipName( mGL.getEPubDir() + "/" + epubFile );// アーカイブ名をセット
				}
				mSuper.setEntryName( mGL.getContentOPF() );					// 取り出すファイル名をセット
				try {
					fileData = mSuper.unzipOnMemory(3);	// 書籍情報ファイルを抜き出す
					if (fileData == null) {
						dbUtil.close();
						return InfoList;
					}
				} catch (Exception e) {
					Log.d("himawari", "HimawariDebug: unziperr");
					e.printStackTrace();
					dbUtil.close();
					return InfoList;
				}
				XmlGetBiblioInfo xmlParser = new XmlGetBiblioInfo(dbUtil, sqldb);// DBへ書き込みを行うので、インスタンスは1つで済む
				try {
					InputStream is = new ByteArrayInputStream(fileData);			// 抜き出したファイルをストリームに
					xmlParser.parse(is);											// 取得→パース
					// Rows are read back only after a successful parse; a parse exception leaves
					// InfoList empty even if some rows were already written.
					if (bSort) {
						InfoList = dbUtil.sel_BiblioInfo04(sqldb);					// データベースの内容を取り出し
					} else {
						InfoList = dbUtil.sel_BiblioInfo01(sqldb);					// データベースの内容を取り出し
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		dbUtil.close();
		return InfoList;
	}

	/**
	 * Returns the OPF title and stores creator, publication date and rendition flags in ComGlobal
	 * as side effects. Those three globals are reset first, so a null or unreadable file leaves
	 * them empty or zero while returning null. The archive name is left as set by
	 * EpubUtil.getContainerInfo, which must succeed before the OPF entry is extracted.
	 */
	public String getEpubMetadata(String ePubFile) {
		String title = null;
		String temp;
		XmlPullParser pase = Xml.newPullParser();	// perserインスタンス
		boolean endflg = false;

		mGL.setFixedFlg(0);
		mGL.setCreator("");
		mGL.setPubDate("");
		if (ePubFile == null) {
			return null;
		}
		if (!mSuper.getContainerInfo(ePubFile)) {									// container.xmlの取得
			return null;
		}
		// アーカイブ名はgetContainerInfoでセット済み
		mSuper.setEntryName( mGL.getContentOPF() );									// 取り出すファイル名をセット
		try {
			byte[] fileData = mSuper.unzipOnMemory(3);			// 書籍情報ファイルを抜き出す
			if (fileData == null) {
				return null;
			}
			InputStream is = new ByteArrayInputStream(fileData);					// 抜き出したファイルをストリームに
			pase.setInput( is, null );												// インプットにぶち込み

			int eventType = pase.getEventType();									// 現在のイベントを取得
			// Scanning stops at the end tag of metadata, so later sections such as manifest and
			// spine are never visited; if title repeats inside metadata, the last one wins.
			while (eventType != XmlPullParser.END_DOCUMENT  && endflg!= true) {		// イベントがドキュメントの終了でない間
				switch (eventType) {												// イベントのタイプごとに動作を決定
				case XmlPullParser.START_TAG:
					String tagName = pase.getName();								// 今のタグの名前を取得
					if (tagName != null) {
						if (tagName.equals("title")) {								// titleを取得
							title = pase.nextText();
						}
						if (tagName.equals("creator")){
							mGL.setCreator( pase.nextText() );
						}
						// A date whose text can't be read becomes an empty string, whereas a
						// failure reading title or creator reaches the outer catch and makes the
						// whole method return null.
						if (tagName.equals("date")) {
							try {
								temp = pase.nextText();
							} catch (XmlPullParserException e) {
								temp = "";
							} catch (IOException e) {
								temp = "";
							}
							mGL.setPubDate( temp );
						}

						if (tagName.equals("meta")) {
							String property = pase.getAttributeValue(null, "property");
							if (property == null) {
								// 何もしない
							} else {
								// The values added across layout, orientation and spread are 1,
								// 16, 256, 4096, 69632 (4096 plus 65536), 1048576 and 16777216, so
								// the three properties use separate bits.
								if (property.equals("rendition:layout")) {
									try {
										temp = pase.nextText();
									} catch (XmlPullParserException e) {
										e.printStackTrace();
										// break here leaves the switch, not the loop, so parsing
										// goes on with the next event and no flag is added for
										// this property.
										break;
									} catch (IOException e) {
										e.printStackTrace();
										break;
									}
									if (temp == null) {
										// 何もしない
									} else if (temp.equals("pre-paginated")) {
										mGL.addFixedFlg( 1 );// 固定レイアウト
									}
								} else if (property.equals("rendition:orientation")) {
									try {
										temp = pase.nextText();
									} catch (XmlPullParserException e) {
										break;
									} catch (IOException e) {
										break;
									}
									if (temp == null) {
										// 何もしない
									} else if (temp.equals("landscape")) {			// 横向き優先
										mGL.addFixedFlg( 16 );
									} else if (temp.equals("portrait")) {			// 縦向き優先
										mGL.addFixedFlg( 256 );
									} else {
										mGL.addFixedFlg(0);
									}
								} else if (property.equals("rendition:spread")) {
									try {
										temp = pase.nextText();
									} catch (XmlPullParserException e) {
										break;
									} catch (IOException e) {
										break;
									}
									if (temp == null) {
										// 何もしない
									} else if (temp.equals("none")) {				// 1画面に1ページ
										mGL.addFixedFlg( 16777216 );
									} else if (temp.equals("landscape")) {			// 横向きは見開きで固定レイアウト
										mGL.addFixedFlg( 4096 );
									} else if (temp.equals("portrait")) {			// 縦向きは見開きで固定レイアウト
										mGL.addFixedFlg( 4096 );
									} else if (temp.equals("both")) {				// 縦向き横向きも見開きで固定レイアウト
										mGL.addFixedFlg( 69632 );
									} else {
										mGL.addFixedFlg( 1048576 );
									}
								}
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String tagName2 = pase.getName();								// 今のタグの名前を取得
					if (tagName2 != null) {
						if (tagName2.equals("metadata")) {
							endflg = true;
						}
					}
					break;
				}
				eventType = pase.next();											// 次の要素へ
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return title;
	}

	// ***** ePubのタイトルを取得（他のメタデータも）
	private Item_EpubMetaData getEpubMetadata(String ePubFile, Item_EpubMetaData metaData) {
		byte[] fileData;

		// Fills metaData in place, or a new object when null is passed, with fixedFlg and creator
		// reset before parsing. Returns null when the file name is null, container.xml or the OPF
		// can't be read, or parsing fails; makeTocList then returns an empty list.
		if (metaData == null) {
			metaData = new Item_EpubMetaData();
		}
		metaData.setFixedFlg( 0 );					// 値をセット
		metaData.setCreator( "" );					// 作者名を初期化

		if (ePubFile == null) {
			metaData = null;
		} else {
			// container.xml/ epub.opfの取得
			metaData = getContainerInfo(ePubFile, metaData);
			if (metaData == null) {
				// 何もしない
			} else {
				// getContainerInfo has already selected this archive, but its entry name still
				// points at container.xml, so the OPF path must be set before extracting.
				mSuper.setZipName( ePubFile );						// アーカイブ名をセット
				mSuper.setEntryName( metaData.getContentOPF() );	// 取り出すファイル名をセット

				try {
					fileData = mSuper.unzipOnMemory(3);// 書籍情報ファイルを抜き出す
					if (fileData == null) {
						metaData = null;
					} else {
						InputStream is = new ByteArrayInputStream(fileData);	// 抜き出したファイルをストリームに
						XmlAnalyzeOpfMetaData pase = new XmlAnalyzeOpfMetaData(metaData);
						pase.parse(is);										// 作成したパーサーで解析
						metaData = pase.getEpubMetaData();					// epubメタデータを取得
					}
				} catch (Exception e) {
					e.printStackTrace();
					metaData = null;
				}
			}
		}
		return metaData;
	}

	// ***** container.xml/ epub.opfの取得
	private Item_EpubMetaData getContainerInfo(String ePubFile, Item_EpubMetaData metaData) {
		// Reads META-INF/container.xml to find the OPF path and stores both the path and its
		// directory prefix in metaData. A missing entry, an extraction failure or an XML or I/O
		// error returns null.
		String contentfile;
		String contentDir;
		String OpfFile;
		byte[]  fileData;
		XmlGetContainerInfo xmlContainer = new XmlGetContainerInfo();
		contentDir = new String();
		OpfFile = new String();

		if (metaData == null) {
			metaData = new Item_EpubMetaData();
		}
		mSuper.setZipName( ePubFile );						// アーカイブ名をセット
		mSuper.setEntryName( "META-INF/container.xml" );				// 取り出すファイル名をセット
		try {
			fileData = mSuper.unzipOnMemory( 3 );						// 抜き出す
		} catch (ZipException e1) {
			return null;
		} catch (IOException e1) {
			return null;
		} catch (Exception e1) {
			return null;
		}

		if (fileData == null) {
			metaData = null;
		} else {
			try {
				ByteArrayInputStream is = new ByteArrayInputStream(fileData);				// メモリ上のバイト列をストリームとする
				xmlContainer.parse(is);

				contentfile = xmlContainer.getContentFile();								// opfファイルのパスを取得
				is.close();
			} catch (XmlPullParserException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
			String[] lastFile = contentfile.split("/");										// / で分割
			// Every literal match of the file name is removed. For
			// "OEBPS/content.opf" this leaves "OEBPS/". A path with no slash gives "".
			Pattern p1 = Pattern.compile(Pattern.quote(lastFile[lastFile.length - 1]));			// epub.opf 名前を取り出し
			contentDir = p1.matcher( contentfile ).replaceAll("");							// それを全文字列の中から空文字に置換してしまい、ディレクトリだけ取り出し

			// The root is later put in front of the nav or NCX href taken from the OPF, e.g.
			// "OEBPS/" + "toc.ncx".
			metaData.setContentRoot( contentDir );
			metaData.setContentOPF( contentfile );
		}
		return metaData;
	}


	// ***** TOCリストの作成
	public ArrayList<Item_Contents> makeTocList(String ePubFile) {
		// Builds the item list from the OPF spine and manifest, then the TOC from the EPUB3 nav or
		// EPUB2 NCX document, and stores metadata, items and TOC in EpubGlobal. Returns an empty
		// list when metadata or the OPF can't be read. Once the NCX name is known, the item list
		// is stored as the TOC before that file is opened, so every later failure returns the item
		// list as the TOC.
		Item_EpubMetaData metaData = new Item_EpubMetaData();
		ArrayList<Item_Contents> itemContents = new ArrayList<Item_Contents>();
		 String ncxF = null;

		// ***** Step：EPUBのメタデータ取得（container >ブックのルートディレクトリオブジェクトを取得 >メタデータ　opfファイル）
		metaData = getEpubMetadata(ePubFile, metaData);
		if (metaData == null) {
			return itemContents;
		}
		mEGL.setEpubMetaData( metaData );

		// ***** Step：OPFファイルの１）spineタグとtocタグ取得
		mSuper.setZipName( ePubFile );						// アーカイブ名をセット
		mSuper.setEntryName( metaData.getContentOPF() );	// 取り出すファイル名をセット

		byte[] fileData;
		try {
			fileData = mSuper.unzipOnMemory(3);// 書籍情報ファイルを抜き出す
			if (fileData == null) {
				return itemContents;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return itemContents;
		}
		// The same extracted OPF bytes are parsed twice, each time through a fresh stream: first
		// for spine order and the NCX file name, then by the manifest parser, which receives the
		// spine list.
		try {
			InputStream is = new ByteArrayInputStream(fileData);	// 抜き出したファイルをストリームに
			XmlAnalyzeOpfSpine pase = new XmlAnalyzeOpfSpine(itemContents);	// spineを取り出しに行く
			pase.parse(is);										// 作成したパーサーで解析
			itemContents = pase.getItemContents();				// リストを取得
			ncxF = pase.getNcxFile();							// NCXファイル名を取得
		} catch (IOException e) {									// 見つからない時は
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}            // 例外があっても処理を続ける


		// A parse exception above keeps the list created at the start, so null here can only come
		// from the spine parser's result.
		if (itemContents == null) {
			return null;
		}

		// ***** Step：　２）<manifest>にあるhref、idを取り出す（opfファイル）
		try {
			InputStream is = new ByteArrayInputStream(fileData);	// 抜き出したファイルをストリームに
			XmlAnalyzeOpfManifest pase = new XmlAnalyzeOpfManifest(itemContents);	// manifestを取り出しに行く
			pase.parse(is);										// 作成したパーサーで解析
			itemContents = pase.getItemContents();					// リストを取得
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		// ***** Step　全てのデータが揃った（itemとhrefで１対１）。以下はtoc(idref）のリストを作る（NCXを開く）
		if ( ncxF == null) {
			mEGL.setItemContents( itemContents );
			return itemContents;
		}
		mEGL.setItemContents( itemContents );
		mEGL.setTOC(itemContents);			// とりあえずマージ

		// Any version value other than 3 takes the EPUB2 NCX path below.
		if (mGL.getEpubVer() == 3) {// epub3の場合
			// Only the entry changes; the archive is still the one selected before the OPF
			// extraction.
			mSuper.setEntryName( metaData.getContentRoot() + ncxF );		// 取り出すファイル名をセット
			try {
				fileData = mSuper.unzipOnMemory(3);		// 書籍情報ファイルを抜き出す
				if (fileData == null) {
					mEGL.setItemContents( itemContents );
					return mEGL.getTOC();
				}
			} catch (Exception e) {
				e.printStackTrace();
				mEGL.setItemContents( itemContents );
				return mEGL.getTOC();
			}
			try {
				ArrayList<Item_Contents> tItem = new ArrayList<Item_Contents>();// 空
				InputStream is = new ByteArrayInputStream(fileData);	// 抜き出したファイルをストリームに
				// The nav parser also gets the document's path under EpubGlobal's current
				// directory, joined with "/".
				XmlAnalyzeTocEpub3 pase = new XmlAnalyzeTocEpub3(itemContents, mEGL.getCurrentDir() + "/" + ncxF);	// TOCを取り出しに行く
				pase.parse(is);										// 作成したパーサーで解析
				tItem = pase.getItemContents();
				// If the nav gives no entries, the item list itself is used as the TOC and is
				// numbered in place. listNo goes up whenever an item's file before '#' differs from
				// the previous item's. For a.xhtml, a.xhtml, b.xhtml, items 1 and 2 get 0 and 1.
				// Item 0 keeps its own listNo. An empty item list stays the empty TOC.
				if (tItem.size() <= 0 && itemContents.size() > 0) {	// 1個もなければ
					tItem = itemContents;
					String text = tItem.get(0).getFile();
					String uri[]  = text.split("[#]");
					int listNo = 0;
					for (int j=1; j < tItem.size(); j++) {
						if (tItem.get(j).getFile().split("[#]")[0].equals(uri[0])) {
							tItem.get(j).setListNo( listNo );
						} else {
							listNo ++;
							tItem.get(j).setListNo( listNo );
						}
						text = tItem.get(j).getFile();
						uri  = text.split("[#]");
					}
					mEGL.setTOC(tItem);
				} else {
					mEGL.setTOC(tItem);				// TOCにセット
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			// After a nav read or parse exception, the TOC keeps the item list stored before the
			// nav was opened.
			mEGL.setItemContents( itemContents );
			return mEGL.getTOC();
		} else { // epub2以前の場合
			try {										// TOCを取り出しに行く
				mSuper.setEntryName( metaData.getContentRoot() + ncxF );		// 取り出すファイル名をセット
				try {
					fileData = mSuper.unzipOnMemory(3);		// 書籍情報ファイルを抜き出す
					if (fileData == null) {
						mEGL.setItemContents( itemContents );
						return mEGL.getTOC();
					}
				} catch (Exception e) {
					e.printStackTrace();
					mEGL.setItemContents( itemContents );
					return mEGL.getTOC();
				}
				InputStream is = new ByteArrayInputStream(fileData);	// 抜き出したファイルをストリームに
				ArrayList<Item_Contents> tItem = new ArrayList<Item_Contents>();// 空
				XmlAnalyzeTocEpub2 pase = new XmlAnalyzeTocEpub2(itemContents);	// TOCを取り出しに行く
				pase.parse(is);										// 作成したパーサーで解析
				tItem = pase.getItemContents();						// TOCリストを取得
				// An empty NCX result, like any NCX read or parse failure below, falls back to the
				// full item list as the TOC.
				if (tItem.size() > 0 ) {
					mEGL.setTOC(tItem);				// TOCにセット
				} else {
					mEGL.setTOC(itemContents);						// エラーの場合、全体リストをセット
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				mEGL.setTOC(itemContents);						// エラーの場合、全体リストをセット
			} catch (IOException e) {
				e.printStackTrace();
				mEGL.setTOC(itemContents);						// エラーの場合、全体リストをセット
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mEGL.setTOC(itemContents);						// エラーの場合、全体リストをセット
			}
			mEGL.setItemContents( itemContents );
			return mEGL.getTOC();
		}
	}

	/**
	 * Returns the 1-based position of the first TOC entry whose file part before '#' equals that
	 * of ItemSrc. With TOC a.xhtml#p1, b.xhtml and ItemSrc "b.xhtml#x", the match is at j = 1 and
	 * 2 is returned. A null TOC or a null or empty ItemSrc gives -1; no match, or an exception
	 * while comparing, gives 1, the same value as a match on the first entry.
	 */
	public int getTocListItem(String ItemSrc)
	{
		ArrayList<Item_Contents> aList = mEGL.getTOC();

		if (aList == null || ItemSrc == null || ItemSrc.equals("")) {
			return -1;
		} else {
			try {
				String[] uri  = ItemSrc.split("#");
				// ***** Step １）TOCのリストからファイル名が一致する項目を探す
				for (int j = 0; j < aList.size(); j++) {
					Item_Contents dat = aList.get(j);
					String[] uri2 = dat.getFile().split("#");
					if (uri[0].equals(uri2[0].toString())) {
						return j+1;		// 見つかったら番号を返す
					}
				}
			} catch ( Exception e ) {
				return 1;
			}
		}
		return 1;
	}

}
