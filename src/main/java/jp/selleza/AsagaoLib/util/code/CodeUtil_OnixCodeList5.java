/*
 * Turns ONIX code list 5 numbers into names through one static table. The table is filled when the
 * class loads and only read afterwards, so every instance shares it.
 */
package jp.selleza.AsagaoLib.util.code;

import java.util.HashMap;

/**
 * ONIX code list 5 (Product identifier type) のコードを名称に変換する
 */
public class CodeUtil_OnixCodeList5 {
	private static final HashMap<Integer, String> CODES = new HashMap<Integer, String>();
	static {
		CODES.put(1, "Proprietary");
		CODES.put(2, "ISBN-10");
		CODES.put(3, "GTIN-13");
		CODES.put(4, "UPC");
		CODES.put(5, "ISMN-10");
		CODES.put(6, "DOI");
		CODES.put(13, "LCCN");
		CODES.put(14, "GTIN-14");
		CODES.put(15, "ISBN-13");
		CODES.put(17, "Legal deposit number");
		CODES.put(22, "URN");
		CODES.put(23, "OCLC number");
		CODES.put(24, "Co-publisher's ISBN-13");
		CODES.put(25, "ISMN-13");
		CODES.put(26, "ISBN-A");
		CODES.put(27, "JP e-code");
		CODES.put(28, "OLCC number");
		CODES.put(29, "JP Magazine ID");
		CODES.put(30, "UPC12+5");
		CODES.put(31, "BNF Control number");
		CODES.put(35, "ARK");
	}

	/** 名称を返す、一覧に無いコードはそのまま文字列で返す */
	public String changeCodeToString(int code){
		String name = CODES.get(code);
		// A code outside the table comes back as its decimal text: 15 gives ISBN-13, but 99 gives
		// 99.
		return (name != null) ? name : String.valueOf(code);
	}
}
