/*
 * Rewrites an EPUB CSS file in place so it renders under the text-engine settings held by the
 * shared ComGlobal. analyzeCSS reads the whole file, passes the text to EditCss and writes the
 * result back over the same file. EditCss cuts the text at every '}' into rule chunks and sends
 * each chunk through EditFontFace. In reflow mode it also calls EditWidth and EditWritingMode and
 * appends declarations chosen by the ComGlobal flags. mVerticalFontSet records whether a himawari
 * vertical or horizontal font was inserted, and it stays true across later chunks and calls.
 */
package jp.selleza.AsagaoLib.util.sub;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selleza.AsagaoLib.ComGlobal;

public class SubEpubUtil_AnalyzeCSS {
	/**
	 * Static, so every instance shares it; each constructor call reassigns it from
	 * ComGlobal.getInstance() before any edit method reads it.
	 */
	private static ComGlobal mGL;
	@SuppressWarnings("unused")
	private String mEditXhtml;
	/**
	 * Starts at the constructor argument and EditCss only ever sets it to true, so once set it
	 * stays set; it also decides whether text-combine rules get the horizontal font.
	 */
	private boolean mVerticalFontSet = false;
	
	public SubEpubUtil_AnalyzeCSS(boolean VF) {
		super();
		mGL = ComGlobal.getInstance();
		mVerticalFontSet = VF;
		
	}
	
	/* CSSファイル解析＆編集　*/
	public boolean getVerticalFontSet() {
		return mVerticalFontSet;
	}
	public void analyzeCSS(String filename, Context cont) {

		mEditXhtml = new String();
		File fl = new File(filename);

		//-- CSSファイル編集
		try {
			FileInputStream is = new FileInputStream(fl);
			byte[] readBytes = new byte[is.available()];
			is.read(readBytes);
			// Decoded with the platform default charset; the write below encodes with the same
			// default.
			mEditXhtml = new String(readBytes);
			is.close();
		} catch (FileNotFoundException e) {
			// On any read failure the method returns and the file is left as it was.
			return;
		} catch(IOException e){
			return;
		}

		mEditXhtml = EditCss(mEditXhtml);
		try {
			// FileOutputStream truncates the file, so the edited CSS replaces it entirely; write
			// errors are ignored.
			FileOutputStream os = new FileOutputStream(fl);
			os.write(mEditXhtml.getBytes());
			os.flush();
			os.close();
		} catch (FileNotFoundException e) {
		} catch(IOException e){				
		}
	}	
	
	// CSSチェック＆編集
	// 実行パス分岐：横書き/縦書き or 固定/リフロー
	public String EditCss(String xhtml){
		// コメント終端(*/)を置換
		Pattern p = Pattern.compile("[*]/");
		Matcher m = p.matcher(xhtml);
		xhtml = m.replaceAll("\\*\\/");
		int i;
		// The -1 limit keeps trailing empty chunks, so there is one more chunk than there are '}'
		// and the final rejoin restores every brace. A chunk runs from after one '}' up to the
		// next, so text appended to it lands inside that rule just before its closing brace.
		String[] CSSStrings = xhtml.split("[}]", -1);
		for(i=0; i<CSSStrings.length; i++){
			p = Pattern.compile("@font-face");
			m = p.matcher(CSSStrings[i]);
			// @font-face rules keep their own font-family untouched.
			if(m.find()) //フォント指定部はそのまま
				continue;  

			CSSStrings[i] = EditFontFace(CSSStrings[i], false); //フォント指定の編集

			p = Pattern.compile("body"); //body属性はフォント調整を無効化
			m = p.matcher(CSSStrings[i]);
			// 'body' is matched anywhere in the chunk; every font-size declaration there that ends
			// in ';' is removed.
			if(m.find()){
				p = Pattern.compile("font-size(.+?);");
				m = p.matcher(CSSStrings[i]);
				CSSStrings[i] = m.replaceAll("");
			}

			// epub表記(-epub-writing-mode)を-webkit-writing-modeに書き換える
			p = Pattern.compile("-epub-writing-mode");
			m = p.matcher(CSSStrings[i]);
			if(m.find())
				CSSStrings[i] = m.replaceAll("-webkit-writing-mode");

			// 縦書き/横書きの設定
			if((mGL.getFixedFlg() & 1) <= 0){	// CSSの編集はリフロー対応端末の場合のみ
				// 仮想hiDPI対応：widthの修正
				if(mGL.getScaledDensity() > 1.0f){
					// Splitting at '{' lets the selector part and any nested rule body be checked
					// one by one; a chunk containing @media keeps all its widths, though it is
					// still split and rejoined.
					String[] CSSStringsSub = CSSStrings[i].split("\\{");
					int j;
					for(j=0; j<CSSStringsSub.length; j++){
						p = Pattern.compile("@media"); //media属性はwidth調整を無効化
						m = p.matcher(CSSStrings[i]);
						if(m.find()){
						}else{
							p = Pattern.compile("width:");
							m = p.matcher(CSSStringsSub[j]);
							if(m.find()){
								CSSStringsSub[j] = EditWidth(CSSStringsSub[j]);	// widthの変更
							}
						}
					}
					CSSStrings[i] = CSSStringsSub[0];
					for(j=1; j<CSSStringsSub.length;j++){
						CSSStrings[i] += "{" + CSSStringsSub[j];
					}
				}
				// OSレベル縦書き非対応端末
				if(checkVerticalMode() == false){ //OSレベルで縦書き機能がない端末の場合
					// Reached only when the device has neither OS vertical text nor
					// font-substitution vertical mode; vertical-rl and vertical-lr in the chunk
					// become horizontal-tb.
					p = Pattern.compile("vertical");
					m = p.matcher(CSSStrings[i]);
					if(m.find()) //縦書き系の指定を横書きに書き換え
						CSSStrings[i] = EditWritingMode(CSSStrings[i]);
				}
				else{
					// OSでの縦書き対応あり or HimawariライブラリによるOSエミュレーション実行の場合
					// 縦書き時にフォント差し替えを行うかのチェック
					if(mGL.getFuncRendVerticalF() && mGL.getFuncRendInsVFont()){	// OSでの縦書き未対応（そのうえでフォント差し替えモード）の場合
						// 縦横組/横縦組　両方対応
						p = Pattern.compile("vertical.rl|vertical.lr", Pattern.DOTALL);
						// With DOTALL the '.' also matches a newline, so any single character may
						// sit between 'vertical' and 'rl' or 'lr'.
						m = p.matcher(CSSStrings[i]);
						if(m.find()){
							CSSStrings[i] += " font-family: 'himawari-vertical'; vertical-align:text-bottom;";
							mVerticalFontSet = true;

						}
						// 横書き要素
						p = Pattern.compile("horizontal.tb", Pattern.DOTALL);
						m = p.matcher(CSSStrings[i]);
						if(m.find()){
							CSSStrings[i] += " font-family: 'himawari-horizontal'; ";
							mVerticalFontSet = true;
						}										
					}

					// 縦中横
					if(mGL.getFuncRendEditTCY() != 0){
						p = Pattern.compile("-epub-text-combine");
						m = p.matcher(CSSStrings[i]);
						if(m.find()){
							p = Pattern.compile("horizontal");
							m = p.matcher(CSSStrings[i]);
							if(m.find()){
								// Mode 1 uses a 1.25em line with a 0.25em indent and 1.1em height,
								// mode 2 a 1em line with 1.1em height, and any other nonzero value
								// 1em for both.
								if(mGL.getFuncRendEditTCY() == 1)
									CSSStrings[i] += "\nline-height:1.25em;\n-webkit-writing-mode:horizontal-tb;\ntext-indent:0.25em;height:1.1em;\nmargin-left:auto;margin-right:auto;";
								else if(mGL.getFuncRendEditTCY() == 2)
									CSSStrings[i] += "\nline-height:1em;\n-webkit-writing-mode:horizontal-tb;\ntext-indent:0;height:1.1em;\nmargin-left:auto;margin-right:auto;";
								else
									CSSStrings[i] += "\nline-height:1em;\n-webkit-writing-mode:horizontal-tb;\ntext-indent:0;height:1em;\nmargin-left:auto;margin-right:auto;";
								// The flag may have been set by an earlier chunk or by the
								// constructor, not only by this chunk.
								if(mVerticalFontSet){
									CSSStrings[i] += " font-family: 'himawari-horizontal';";
								}
							}									
						}
					}						


					// 行末揃え
					p = Pattern.compile("vertical.rl|vertical.lr", Pattern.DOTALL);
					m = p.matcher(CSSStrings[i]);
					if(m.find()){
						CSSStrings[i] += "\n text-align: justify; \n text-justify: inter-ideograph;";
					}
				}
			}	// 固定レイアウトでない（リフロー）のときのみ
		}

		StringBuilder res = new StringBuilder();
		// Puts back the '}' removed by the split between each pair of chunks; the last chunk gets
		// none.
		for(i=0; i<CSSStrings.length - 1; i++){
			res.append(CSSStrings[i]);
			res.append("}");
		}
		res.append(CSSStrings[CSSStrings.length - 1]);
		return res.toString();
	}	
	
	
	// CSS ---@font-faceサブルーチン（サブ表示）
	private String EditFontFace(String CSSElem, boolean HFMode){
		if(mGL.getFuncRendExtFont()){
			String VFontTag = "";
			if(HFMode){
				VFontTag = "'himawari-vertical', "; //縦書き表示スクリプトを使う場合は追加
			}

			// font-family: で始まる文を';'でsplit
			CSSElem = CSSElem + " ";	// 末尾の';'がsplitで失われないようにスペースを付加
			// For 'p { font-family:serif;' the added space yields ['p { font-family:serif', ' '],
			// so the rejoin restores the ';'.
			String AttrParams[] = CSSElem.split(";");
			int i;
			for(i=0; i<AttrParams.length; i++){
				Pattern p = Pattern.compile("font-family");
				Matcher m = p.matcher(AttrParams[i]);
				// Only the first font-family declaration in the chunk is rewritten, because of the
				// break below.
				if(m.find()){
					String FFStrings[] = AttrParams[i].split(",");
					if(FFStrings.length >=1){
						//　sans-serif, serif へのhimawari 指定追加
						int j;
						for(j=0; j<FFStrings.length; j++){
							// Sans-serif is tested first, since the serif pattern would also match
							// inside 'sans-serif'.
							p = Pattern.compile("sans-serif|\"sans-serif\"|'sans-serif'");
							m = p.matcher(FFStrings[j]);
							if(m.find())
								FFStrings[j] = m.replaceAll(VFontTag+"'himawari-sans-serif', sans-serif");
							else{
								p = Pattern.compile("serif|\"serif\"|'serif'");
								m = p.matcher(FFStrings[j]);
								if(m.find())
									FFStrings[j] = m.replaceAll(VFontTag+"'himawari-serif', serif");
							}
						}

						// 最後に'himawari-font'を入れて完了
						AttrParams[i] = FFStrings[0];
						for(j=1; j<FFStrings.length; j++)
							AttrParams[i] += ", " + FFStrings[j];
						
						AttrParams[i] += ", " + "'" + "himawari-font" + "'";
						
						// font-family: の直後に強制フォントを挿入
						p = Pattern.compile("font-family(.*?):");
						m = p.matcher(AttrParams[i]);
						// Example with an empty VFontTag: 'p { font-family: serif' becomes 'p {
						// font-family: 'himawari-serif', serif, 'himawari-font'' and then 'p {
						// font-family:'himawari-force-font', 'himawari-serif', serif,
						// 'himawari-font''.
						AttrParams[i] = m.replaceAll("font-family:"+VFontTag+"'" + "himawari-force-font" + "',");
					}
					break;
				}
			}
			// 最後に後始末：再結合
			StringBuilder res = new StringBuilder();
			for(i=0; i<AttrParams.length-1; i++){
				res.append(AttrParams[i]);
				res.append(";");
			}
			res.append(AttrParams[AttrParams.length-1]);
			return res.toString();
		}	// getFuncRendExtFont() ここまで
		else{
			// These tests look at the whole chunk, so a 'sans-serif' outside font-family also
			// picks the sans-serif replacement; font-family(.+?); needs a closing ';', so a last
			// declaration without one is not replaced.
			if(mGL.getFuncRendChangeFont()){
				Pattern p = Pattern.compile("sans-serif");
				Matcher m = p.matcher(CSSElem);
				if(m.find())
					return (Pattern.compile("font-family(.+?);").matcher(CSSElem).replaceAll("font-family: 'himawari-sans-serif';"));
				else{
					p = Pattern.compile("serif");
					m = p.matcher(CSSElem);
					if(m.find())
						return (Pattern.compile("font-family(.+?);").matcher(CSSElem).replaceAll("font-family: 'himawari-serif';"));
					else
						return (Pattern.compile("font-family[ *]*:").matcher(CSSElem).replaceAll("font-family:'himawari-font',"));
				}
					
			}
			else
				return (Pattern.compile("font-family[ *]*:").matcher(CSSElem).replaceAll("font-family:'himawari-font',"));
		}
	}
	
	// CSS ---@csss編集サブルーチン（サブ表示）
	// width
	private String EditWidth(String CSSElem){
		int dpc, calc;
		String num = new String();
		String[] AttrParams = CSSElem.split(";");
		int i;
		for(i=0; i < AttrParams.length; i++){
			Pattern p = Pattern.compile("width:");
			Matcher m = p.matcher(AttrParams[i]);
			if(m.find()){
				// A declaration with any of these unit letters, such as 2em, is left as it is, and
				// so is a % value.
				p = Pattern.compile("em|mm|cm|in|pt|pc"); // 大文字が紛れ込むことは無いはず
				m = p.matcher(AttrParams[i]);
				if(m.find()) 				// 一般単位が指定されている場合
					continue;
				else if(Pattern.compile("[%]").matcher(AttrParams[i]).find()) // %指定も処理しない
					continue;
				else{
					try {
						// All but digits and the decimal point are dropped, so "12.5px" reads as 12,
						// and a value with no digits, such as auto, falls back to getDpiW().
						num = AttrParams[i].replaceAll("[^0-9.]","");
						try {
							dpc = (int)Float.parseFloat(num);
						} catch (NumberFormatException e) {
							dpc = mGL.getDpiW();	// 数値が取れない場合は既定値
						}
						// Example: width:300px with a scaled density of 1.5 gives 300, then 450.
						calc = (int)(dpc * mGL.getScaledDensity());
					} catch (Exception e) {
						// 処理失敗時はこの要素を飛ばす
						continue;
					}
					String[] AttrParamsSub = AttrParams[i].split(":");
					// Only the text before the first ':' is kept, and the number is written
					// without a unit, so 'width:300px' becomes 'width:450'; 'max-width:' also
					// matches and keeps its own name.
					AttrParams[i] = AttrParamsSub[0] + ":" + calc;
					// Only the first width declaration that qualifies in this part is rescaled.
					break;
				}
			}
		}
		StringBuilder res = new StringBuilder();
		for(i=0; i<AttrParams.length - 1; i++){
			res.append(AttrParams[i]);
			res.append(";");
		}
		res.append(AttrParams[AttrParams.length-1]);
		return res.toString();
	}	
	
	private boolean checkVerticalMode(){
		// True for OS vertical support or for font-substitution vertical mode; EditCss uses false
		// to force horizontal text.
		if(mGL.getFuncRendVertical() || (mGL.getFuncRendVerticalF() && mGL.getFuncRendInsVFont()))	// OSの縦書き対応あり or フォント差し替えによる縦書き
			return true;
		else
			return false;
	}
	

	
	// CSS ---@csss編集サブルーチン（詳細：writing-mode:vertical-rl)
	private String EditWritingMode(String CSSElem){
		// EditCss calls this only when the chunk contains 'vertical'; values such as
		// vertical-align match neither pattern and pass through.
		String[] AttrParams = CSSElem.split(";");
		
		int i;
		for(i=0; i < AttrParams.length; i++){
			Pattern p = Pattern.compile("vertical-rl");
			Matcher m = p.matcher(AttrParams[i]);
			if(m.find()){				// vertical-rl 指定を horizontal-tbにする
				AttrParams[i] = m.replaceAll("horizontal-tb");
			}
			else{			//	vertical-lr指定であれば同じ処理
				p = Pattern.compile("vertical-lr");
				m = p.matcher(AttrParams[i]);
				if(m.find()){				// vertical-lr 指定を horizontal-tbにする
					AttrParams[i] = m.replaceAll("horizontal-tb");
				}
			}
		}
		StringBuilder res = new StringBuilder();
		// Rejoins the declarations with the ';' removed by the split.
		for(i=0; i<AttrParams.length - 1; i++){
			res.append(AttrParams[i]);
			res.append(";");
		}
		res.append(AttrParams[AttrParams.length-1]);
		return res.toString();
	}
	
}
