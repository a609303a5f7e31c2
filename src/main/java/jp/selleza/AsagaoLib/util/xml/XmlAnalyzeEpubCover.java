/*
 * Rewrites an EPUB XHTML string while a pull parser walks it: the start-tag and end-tag callbacks
 * replace the first remaining raw img, video and audio markup in mEditXhtml with generated markup,
 * and collect the resolved path of each image in img_list. Generated elements use the placeholder
 * names hogeimg, hogeaudio and hogevideo so that the later patterns "<img(.+?)>" and
 * "<audio(.+?)</audio>" cannot match them again; getEditXhtml restores the real names, so call it
 * only after parsing ends. mEditTag carries the media path built at a video, audio or source start
 * tag to the matching end tag. mVideoTag and mAudioTag tell a source tag which element it belongs
 * to.
 */
package jp.selleza.AsagaoLib.util.xml;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selleza.AsagaoLib.ComGlobal;
import jp.selleza.AsagaoLib.TableIO.DB_ImgInfo;

import org.xmlpull.v1.XmlPullParser;

public class XmlAnalyzeEpubCover extends XmlParserUtil {
	public static final int IMG_ALT      = 16;
	public static final int IMG_HEIGHT   = 4096;
	public static final int IMG_ISMAP    = 1048576;
	public static final int IMG_SRC      = 1;
	public static final int IMG_USEMAP   = 65536;
	public static final int IMG_WIDTH    = 256;
	public static final int VIDEO_HEIGHT = 16;
	public static final int VIDEO_POSTER = 256;
	public static final int VIDEO_WIDTH  = 1;

	/**
	 * Shared singleton; only getImageSizeW uses it, for its database handle.
	 */
	private ComGlobal	mGL;

	/**
	 * Working copy of the XHTML; every rewrite replaces the first match, so document order must
	 * match parse order.
	 */
	private String 		mEditXhtml;

	/**
	 * Holds either a media path or a partial anchor between a start tag and its end tag, and the
	 * finished replacement markup after that.
	 */
	private String 		mEditTag;					// タグ
	private String		mEditImgTag;				// 画像タグ

	private String		img_src;
	private String		img_usemap;
	private String		img_ismap;

	private String		video_width;
	private String		video_poster;

	/**
	 * True from a video or audio start tag until the next start tag other than video, audio or a.
	 */
	private boolean		mVideoTag;
	private boolean		mAudioTag;
	/**
	 * True inside an a element, so images there are not wrapped in a second anchor.
	 */
	private boolean		mATag;
	private	boolean		mRubyTag;

	private ArrayList<String> img_list;

	/**
	 * Base directory against which relative links are resolved in makeInternalUri.
	 */
	private String 		mFileDir;					// ファイルパス
	private int 		mAudioCnt;
	private int 		mVideoCnt;

	public XmlAnalyzeEpubCover(String xhtml, Context context, String fileDir) {
		mGL = ComGlobal.getInstance();

		mEditXhtml = xhtml;

		mVideoTag = false;
		mAudioTag = false;
		mATag 	  = false;
		mRubyTag  = false;

		img_list  = new ArrayList<String>();

		mFileDir  = fileDir;

		// Audio ids start at 1 and grow at each audio end tag.
		mAudioCnt = 1;
		mVideoCnt = 1;
	}

	public boolean getRubyFlg() {
		return mRubyTag;
	}

	public ArrayList<String> getImageList() {
		return img_list;
	}

	/**
	 * Each call runs three literal replacements. For example, "<hogeimg src=\"x\" />" becomes
	 * "<img src=\"x\" />". A second call finds nothing left to replace.
	 */
	public String getEditXhtml() {
		Pattern  pattern;
		Matcher matcher;

		pattern  = Pattern.compile("<hogeimg");
		matcher = pattern.matcher(mEditXhtml);
		mEditXhtml = matcher.replaceAll("<img");

		pattern  = Pattern.compile("hogeaudio");
		matcher = pattern.matcher(mEditXhtml);
		mEditXhtml = matcher.replaceAll("audio");

		pattern  = Pattern.compile("hogevideo");
		matcher = pattern.matcher(mEditXhtml);
		mEditXhtml = matcher.replaceAll("video");

		return mEditXhtml;
	}

	@Override
	void parseStartTag(XmlPullParser parser) {
		String tag = parser.getName();

// Entering head clears the anchor flag.
if (tag.equals("head")) {
	mATag = false;
}
		if (tag.equals("video")) {
			mVideoTag = true;
			analyzeVideoTag(parser);

		} else if (tag.equals("audio")) {
			mAudioTag = true;
			analyzeAudioTag(parser);

		} else {
			if (tag.equals("source")) {
				analyzeSourceTag(parser);
			}

			// Only on API 8 to 10 is the ruby flag recorded; on other versions getRubyFlg stays
			// false.
			if (Build.VERSION_CODES.FROYO <= Build.VERSION.SDK_INT &&  Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
				if (tag.equals("ruby")) { // android2.2～2.3.3ではrubyタグの有無を記録する
					if (!mRubyTag)
						mRubyTag = true;
				}
			}

			// A local href that contains ".pdf" has its literal text in the XHTML replaced by an
			// http URL built by makeHogeHogeTag. Any other href is left as it is.
			if (tag.equals("a")) {
				mATag = true;

				Pattern  pattern;
				Matcher matcher;

				try {
					mEditTag = new String();

					// A missing href makes the matcher call throw, and the catch below ends this
					// branch.
					String ref = parser.getAttributeValue(null, "href");

					pattern  = Pattern.compile("http://|https://");
					matcher = pattern.matcher(ref);

					if (!matcher.find()) {
						// pdfをダウンロード
		                pattern  = Pattern.compile("(.+?)[.]pdf");	// 正規表現
		                matcher = pattern.matcher(ref);
		                if (matcher.find()) {
		                	mEditTag = makeHogeHogeTag("pdf", ref);

		            		pattern  = Pattern.compile("<a href=");
		            		matcher = pattern.matcher(mEditTag);
		            		mEditTag = matcher.replaceAll("");
		            		pattern  = Pattern.compile("\"");
		            		matcher = pattern.matcher(mEditTag);
		            		mEditTag = matcher.replaceAll("");

		            		// Pattern.quote makes the dots and other characters of the href
		            		// literal; quoteReplacement keeps $ and \ in the URL from being read
		            		// as group references.
		            		pattern  = Pattern.compile(Pattern.quote(ref), Pattern.DOTALL);
		            		matcher = pattern.matcher(mEditXhtml);
		        			mEditXhtml = matcher.replaceFirst(Matcher.quoteReplacement(mEditTag));
		                }
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Each img is rebuilt with border 0, an empty alt, and usemap and ismap only when
				// present, all html-encoded.
				if (tag.equals("img")) {
					img_src = parser.getAttributeValue(null, "src");
					img_usemap = parser.getAttributeValue(null, "usemap");
					img_ismap = parser.getAttributeValue(null, "ismap");

					String imgName = new String();
					imgName = makeInternalUri(img_src);
					img_list.add(imgName);

					mEditImgTag = "<hogeimg border=\"0\" ";		// getEditXhtml()で<img>に戻す
					mEditImgTag += "src=" + "\"" + TextUtils.htmlEncode(img_src) + "\" ";
					mEditImgTag += "alt=" + "\"" + "" + "\" ";

					if (img_usemap != null)
						mEditImgTag += "usemap=" + "\"" + TextUtils.htmlEncode(img_usemap) + "\" ";

					if (img_ismap != null)
						mEditImgTag += "ismap=" + "\"" + TextUtils.htmlEncode(img_ismap) + "\" ";

					mEditImgTag += "/>";

					// Outside an anchor, the image is wrapped in a link from makeHogeHogeTag,
					// whose opening tag lacks its closing '>', which is added here.
					if (!mATag) {
						String tmp_href = makeHogeHogeTag("image", img_src);
						mEditImgTag = tmp_href + ">" + mEditImgTag + "</a>";
					}

					// Earlier images are already renamed to hogeimg, so the first raw "<img" is
					// this one. Non-greedy matching stops at the first '>', and DOTALL lets the
					// attributes span several lines.
					Pattern pattern  = Pattern.compile("<img(.+?)>", Pattern.DOTALL);	// 正規表現
					Matcher matcher = pattern.matcher(mEditXhtml);
					mEditXhtml = matcher.replaceFirst(Matcher.quoteReplacement(mEditImgTag));
				}
				// This is reached for every start tag except video, audio and a, including source
				// after analyzeSourceTag. So only the first source after a media start tag sets
				// mEditTag.
				mVideoTag = false;
				mAudioTag = false;
			}
		}
	}

	private void analyzeVideoTag(XmlPullParser parser) {
		try {
			String video_src = parser.getAttributeValue(null, "src");
			if (video_src != null) {
				// The internal-URI branch needs API above 15 and mVideoCnt at or below zero;
				// otherwise the src becomes an anchor below.
				if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) &&
					mVideoCnt <= 0) {
					mEditTag = makeInternalUri(video_src);
					video_width = parser.getAttributeValue(null, "width");
					video_poster = parser.getAttributeValue(null, "poster");
					if (video_width != null) {
						int vw = Integer.getInteger(video_width, 0);
						if (vw == 0) {
							video_width = null;
						} else {
							int dw = 280;
							if (dw != -1) {
								Pattern  pttn = Pattern.compile("[%]");			// 正規表現
								Matcher	mthr = pttn.matcher(video_width);
								if (mthr.find()) {
									if (vw < 100) {
										vw /= 100;
										video_width = "" + (vw * 280);
									}
								} else {
									if (vw < dw) {
										video_width = "" + vw;
									} else {
										video_width = "" + dw;
									}
								}
							}
						}
					}
				} else {
					// The poster is read only on this path, when the video element has its own
					// src.
					mEditTag = makeHogeHogeTag("video", video_src);

					video_poster = parser.getAttributeValue(null, "poster");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void analyzeAudioTag(XmlPullParser parser) {
		try {
			String audio_src = parser.getAttributeValue(null, "src");

			// Below API 10 the audio becomes a link; from API 10 on, its resolved path is used at
			// the end tag as the audio src.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
				mEditTag = makeHogeHogeTag("audio", audio_src);
			else
				mEditTag = makeInternalUri(audio_src);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the source's src into mEditTag, following the same API rules as the enclosing video or
	 * audio.
	 */
	private void analyzeSourceTag(XmlPullParser parser) {
		try {
			String source_src = parser.getAttributeValue(null, "src");

			if (mVideoTag) {
				if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) &&
						mVideoCnt <= 0) {
					mEditTag = makeInternalUri(source_src);
				} else {
					mEditTag = makeHogeHogeTag("video", source_src);
				}

			} else if (mAudioTag) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
					mEditTag = makeHogeHogeTag("audio", source_src);
				else
					mEditTag = makeInternalUri(source_src);
			} else {
				mVideoTag = false;
				mAudioTag = false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String makeHogeHogeTag(String fmt, String media_src) {
		String createtag = new String();
		String tmp_link  = new String("hogehoge." + fmt);

		tmp_link += makeInternalUri(media_src);
		createtag = "<a href=\"http://" + TextUtils.htmlEncode(tmp_link) + "\"";

		return createtag;
	}

	/**
	 * Maps a link to the path string used in generated markup and in img_list.
	 */
	private String makeInternalUri(String link) {
        Pattern	pp;
        Matcher	mth;
		String createtag = new String();

        pp = Pattern.compile("http://");
        mth = pp.matcher(link);
        if (mth.find()) {
			pp = Pattern.compile("http://");
			mth = pp.matcher(link);
			createtag += "/" + mth.replaceAll("");
		}
		else {
			// ファイル名を基にURI情報から相対位置を求める(ディレクトリ移動に対応する)
			try {
				// Resolving against the directory with a trailing slash handles "../". With
				// mFileDir "OEBPS/text" and link "../img/a.png", the result is "OEBPS/img/a.png",
				// which the encoder turns into "OEBPS%2Fimg%2Fa.png".
				URI current_dir = new URI(mFileDir.toString() + "/");
				URI new_url = current_dir.resolve(link.toString());
	    		createtag += new_url;
	    		try {
	    			// UTF-8 is required on every Java platform, so the empty catch is not reached.
	    			createtag = URLEncoder.encode(createtag,"UTF-8");
	    		} catch (UnsupportedEncodingException e) {
	    		}
			} catch (URISyntaxException e) {
				e.printStackTrace();
				try {
					URI current_dir = new URI(mFileDir.toString() + "/");
					// First fallback: the link is treated as an absolute path and returned
					// ASCII-escaped but not URL-encoded.
					URI new_url = current_dir.resolve("/"+ link.toString());
					createtag += new_url.toASCIIString();
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
		        	// Last fallback: every "../" is stripped and the remainder is joined to
		        	// mFileDir.
		        	pp  = Pattern.compile("[.][.][/]");
		            mth  = pp.matcher(link);
		            createtag += mFileDir + "/" + mth.replaceAll("");
				}
			}
		}
		return createtag;
	}

	@Override
	void parseEndTag(XmlPullParser parser) {
		String tag = parser.getName();

		if (tag.equals("video")) {
			/* タグ例
			<video id="Himawari_Video1" controls="controls" autobuffer="autobuffer">
				<source id="Himawari_Video1_src" src="hogehoge" type="video/mp4">
		    </video><br>
			 */
			// メインコントロール作成
			if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) &&
					mVideoCnt <= 0) {
				String id_name = "Himawari_Video" + mVideoCnt;
				mEditTag = "<video id=\"" + id_name + "\" controls=\"controls\" autobuffer=\"autobuffer\"> \n"
						+ "<source id=\"" + id_name + "_src\"" + " src=\"" + TextUtils.htmlEncode(mEditTag) + "\" type=\"video/mp4\"" + " /> \n";
				mEditTag += "</video><br />\n";

				mEditTag += "<div style=\"background-image:url(file:///android_asset/a004_ctr_pannel.png); background-repeat:repeat-x; height:50px; width:250px; padding:15px 20px; vertical-align:middle; font-size:10pt; -webkit-text-size-adjust:none; \">\n";

				mEditTag += "<input type=\"image\" id=\"" + id_name + "_playpause\" onclick=\"Himawari_VPlayPause('" + id_name + "')\" src=\"file:///android_asset/a005_ctr_play.png\" hight=\"30px\" width=\"30px\" padding=\"0px 10px\" alt=\"再生\" />\n";
				mEditTag += "<input type=\"image\" id=\"" + id_name + "_stop\"      onclick=\"Himawari_MStop('" + id_name + "')\"      src=\"file:///android_asset/a007_ctr_stop.png\" hight=\"30px\" width=\"30px\" padding=\"0px 10px\" alt=\"停止\" />\n";
				mEditTag += "<input type=\"image\" id=\"" + id_name + "_rewerd\"    onclick=\"Himawari_MRwd('" + id_name + "')\"       src=\"file:///android_asset/a009_ctr_rwd.png\"  hight=\"30px\" width=\"30px\" padding=\"0px 10px\" alt=\"戻し\" />\n";
				mEditTag += "<input type=\"image\" id=\"" + id_name + "_forwerd\"   onclick=\"Himawari_MFrd('" + id_name + "')\"       src=\"file:///android_asset/a008_ctr_frd.png\"  hight=\"30px\" width=\"30px\" padding=\"0px 10px\" alt=\"送り\" />\n";

				mEditTag += "<span id=\"" + id_name + "_time\">00:00</span>/<span id=\"" + id_name + "_duration\">00:00</span>";

				mEditTag = mEditTag + "</div>";
			}
			// 動画タグ作成
			else {
				// mEditTag holds the open anchor here. The result is a 200x150 box that stacks the
				// poster, if any, under a play image linked by that anchor, over a background
				// image.
				String video_tmp_href = mEditTag;
				mEditTag = "<div style=\"margin: 0 auto; position:relative; height:150px; width:200px;\"><div> ";

				if (video_poster != null) {
					mEditTag += "<div style=\"position:absolute; z-index:1; margin: 0 auto;\">"; // ポスターのイメージ
					mEditTag += "<hogeimg src=\"" + TextUtils.htmlEncode(video_poster) + "\" width=\"200px\" height=\"auto\" />";
					mEditTag += "</div>";
				}

				mEditTag += "<div style=\"position:absolute; z-index:2; \">";
				mEditTag +=     video_tmp_href +
					"><hogeimg src=\"file:///android_asset/a011_video_play.png\" " +
					" border=\"0\" width=\"200px\" height=\"150px\" /></a>";
				mEditTag += "</div>";

				mEditTag += "<hogeimg src=\"file:///android_asset/a010_video_bg.png\" width=\"200px\" height=\"150px\"/>";
				mEditTag +="</div></div>";
			}

			Pattern  pp;
			Matcher	 mth;

	        // The non-greedy DOTALL match replaces exactly the first whole video element,
	        // including its source children.
	        pp = Pattern.compile("<video(.+?)</video>", Pattern.DOTALL);	// 正規表現
			mth = pp.matcher(mEditXhtml);
			mEditXhtml= mth.replaceFirst(Matcher.quoteReplacement(mEditTag));
		}	// End video

		if (tag.equals("audio")) {
			// Below API 10, mEditTag holds an open anchor that is closed around a play button.
			// Otherwise it holds the path used as the src of a hogeaudio element, followed by a
			// control panel whose handlers receive the element's id.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
				String audio_tmp_href = mEditTag;
				mEditTag = "<div style=\"background-image:url(file:///android_asset/a004_ctr_pannel.png); background-repeat:repeat-x; height:50px; width:250px; padding:15px 20px; vertical-align:middle; font-size:10pt; -webkit-text-size-adjust:none; \">\n";
				mEditTag += audio_tmp_href +
					"><hogeimg src=\"file:///android_asset/a005_ctr_play.png\" hight=\"30px\" width=\"30px\" " +
					" border=\"0\" /></a></div>";
			} else {
				String id_name = "Himawari_Audio" + mAudioCnt;
				mEditTag = "<hogeaudio id=\"" + id_name + "\" src=\"" + TextUtils.htmlEncode(mEditTag) + "\"></hogeaudio><br />\n";

				mEditTag += "<div style=\"background-image:url(file:///android_asset/a004_ctr_pannel.png); background-repeat:repeat-x; height:50px; width:250px; padding:15px 20px; vertical-align:middle; font-size:10pt; -webkit-text-size-adjust:none; \">\n";

				mEditTag += "<input type=\"image\" id=\"" + id_name + "_playpause\" onclick=\"Himawari_MPlayPause('" + id_name + "')\" src=\"file:///android_asset/a005_ctr_play.png\" hight=\"30px\" width=\"30px\" padding=\"0px 10px\" alt=\"再生\" />\n";
				mEditTag += "<input type=\"image\" id=\"" + id_name + "_stop\"      onclick=\"Himawari_MStop('" + id_name + "')\"      src=\"file:///android_asset/a007_ctr_stop.png\" hight=\"30px\" width=\"30px\" padding=\"0px 10px\" alt=\"停止\" />\n";
				mEditTag += "<input type=\"image\" id=\"" + id_name + "_rewerd\"    onclick=\"Himawari_MRwd('" + id_name + "')\"       src=\"file:///android_asset/a009_ctr_rwd.png\"  hight=\"30px\" width=\"30px\" padding=\"0px 10px\" alt=\"戻し\" />\n";
				mEditTag += "<input type=\"image\" id=\"" + id_name + "_forwerd\"   onclick=\"Himawari_MFrd('" + id_name + "')\"       src=\"file:///android_asset/a008_ctr_frd.png\"  hight=\"30px\" width=\"30px\" padding=\"0px 10px\" alt=\"送り\" />\n";

				mEditTag += "<span id=\"" + id_name + "_time\">00:00</span>/<span id=\"" + id_name + "_duration\">00:00</span>";

				mEditTag = mEditTag + "</div>";
			}

			Pattern  pp;
			Matcher	 mth;

	        pp = Pattern.compile("<audio(.+?)</audio>", Pattern.DOTALL);	// 正規表現
			mth = pp.matcher(mEditXhtml);
			mEditXhtml= mth.replaceFirst(mEditTag);

			// The counter advances after each audio element, so the second one gets an id ending
			// in 2.
			mAudioCnt++;
		}
		// Leaving an anchor lets later images be wrapped again.
		if (tag.equals("a")) {
			mATag = false;
		}
	}

	/**
	 * Uses only the file name as the database key. "OEBPS/img/a.png" loses each segment ending in
	 * "/" and becomes "a.png". The method returns 0 when no row is found.
	 */
	int getImageSizeW(String filename) {
		Pattern  pp;
		Matcher	mth;

		// ファイル名を抽出
        pp = Pattern.compile("(.+?)/");
		mth = pp.matcher(filename);
		filename = mth.replaceAll("");

		DB_ImgInfo item = mGL.mDbUtil.sel_ImgInfo01(mGL.mSqlDb, filename);
		if (item == null)
			return 0;

		return item.getWidth();
	}
}
