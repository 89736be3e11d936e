package com.hs.frmwk.util;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * 文字列操作ユーティリティクラス
 * <P>文字列操作のためのユーティリティクラスです。
 */
public class StringUtils {

	/**
	 * List に含まれる要素を区切り文字を挟んで連結する。
	 * @param  list 要素が含まれる List
	 * @param  delim 区切り文字
	 * @return 連結文字列
	 */
	public static String join(List list, String delim) {
		// The delimiter goes before every element but the first, so ["a","b"] with "," gives
		// "a,b"; an empty list gives "".
		StringBuffer sb = new StringBuffer();

		Iterator it = list.iterator();
		boolean isFirst = true;
		while(it.hasNext()) {
			if (false == isFirst) {
				sb.append(delim);
			} else {
				isFirst = false;
			}
			// Each element's toString() is used, so a null element throws NullPointerException.
			sb.append(it.next().toString());		
		}
		return sb.toString();
	}

	/**
	 * Array に含まれる要素を区切り文字を挟んで連結する。
	 * @param  arr 要素が含まれる Array
	 * @param  delim 区切り文字
	 * @return 連結文字列
	 */
	public static String join(String[] arr, String delim) {
		StringBuffer sb = new StringBuffer();

		int len = arr.length;
		for (int i=0; i!=len; i++) {
			if (0 != i) sb.append(delim);
			// A null entry is appended as the text "null".
			sb.append(arr[i]);
		}
		return sb.toString();
	}

	/**
	 * 文字列を区切り文字を使って分割する。
	 * @param  str 入力文字列
	 * @param  delim 区切り文字
	 * @return 分割した文字列の Array
	 */
	public static String[] split(String str, String delim) {
		String[] tokens = null;
		ArrayList list = new ArrayList();
		
		// The result always has at least one element: "a,,b" gives ["a","","b"], "a," gives
		// ["a",""], and "" gives [""].
		split(str, delim, list);
		
		int count = list.size();
		tokens = new String[count];
		for (int i=0; i!=count; i++) tokens[i] = (String)list.get(i);
		
		return tokens;
	}
	public static int[] splitAsInteger(String str, String delim) {
		String[] sa = split(str, delim);
		int len = (null == sa) ? 0 : sa.length;
		int[] na = new int[len];
		for (int i=0; i<len; i++) {
			try {
				// A token that does not parse becomes 0 instead of failing, so "1,x,3" gives
				// [1,0,3]. Tokens are not trimmed, so " 2" also gives 0.
				na[i] = Integer.parseInt(sa[i]);
			} catch(java.lang.NumberFormatException nfe) {
				na[i] = 0;
			}
		}
		return na;
	}
	public static long[] splitAsLong(String str, String delim) {
		String[] sa = split(str, delim);
		int len = (null == sa) ? 0 : sa.length;
		long[] na = new long[len];
		for (int i=0; i<len; i++) {
			try {
				na[i] = Long.parseLong(sa[i]);
			} catch(java.lang.NumberFormatException nfe) {
				na[i] = 0;
			}
		}
		return na;
	}
	public static double[] splitAsDouble(String str, String delim) {
		String[] sa = split(str, delim);	
		int len = (null == sa) ? 0 : sa.length;
		double[] na = new double[len];
		for (int i=0; i<len; i++) {
			try {
				na[i] = Double.parseDouble(sa[i]);
			} catch(java.lang.NumberFormatException nfe) {
				na[i] = 0;
			}
		}
		return na;
	}
	public static boolean[] splitAsBoolean(String str, String delim) {
		String[] sa = split(str, delim);
		int len = (null == sa) ? 0 : sa.length;
		boolean[] ba = new boolean[len];
		for (int i=0; i<len; i++) {
			// Any token starting with "T" or "t" is true, so "true" and "Tx" are true and "yes" is
			// false.
			ba[i] = sa[i].toUpperCase().startsWith("T");
		}
		return ba;
	}
	public static void split(String str, String delim, List list) {
		// A null or empty delimiter leaves the string unsplit, giving one element.
		int delimLen = (null == delim) ? 0 : delim.length();
		if (delimLen > 0) {
			// str is cut down to the text after each delimiter, so every search starts from its
			// beginning.
			for (int offset=str.indexOf(delim); -1 != offset; offset=str.indexOf(delim)) {
				list.add(str.substring(0, offset));
				str = str.substring(offset + delimLen);
			}
		}
		
		// The text after the last delimiter is always added, even when it is empty.
		list.add(str);
	}

	/**
	 * 指定文字列内の文字を置換する (1バイト文字＞1バイト文字)
	 * @param  source 入力文字列
	 * @param  find 置換対象文字
	 * @param  replace 置換後文字
	 * @return 置換後文字列
	 */
	public static String replace(String source, char find, char replace) {
		// When find does not occur, the same source instance is returned.
		int offset = source.indexOf(find);
		if (-1 != offset) {
			int start = 0;
			StringBuffer sb = new StringBuffer(source);
			for (; -1 != offset; offset=source.indexOf(find, start)) {
				sb.setCharAt(offset, replace);
				start = offset + 1;
			}
			return sb.toString();
		} else return source;
	}

	/**
	 * 指定文字列内の文字を置換する (1バイト文字＞複数バイト文字)
	 * @param  source 入力文字列
	 * @param  find 置換対象文字
	 * @param  replace 置換後文字列
	 * @return 置換後文字列
	 */
	public static String replace(String source, char find, String replace) {
		int offset = source.indexOf(find);
		if (-1 != offset) {
			int start = 0;
			StringBuffer sb = new StringBuffer();
			for (; offset!=-1; offset=source.indexOf(find, start)) {
				// Matches are searched in source, not in the output, so inserted text is never
				// rescanned: "a-b" with '-' to "--" gives "a--b".
				sb.append(source.substring(start, offset));
				sb.append(replace);
				start = offset + 1;
			}
			sb.append(source.substring(start));
			return sb.toString();
		} else return source;
	}

	/**
	 * 指定文字列内の文字列を置換する
	 * @param  source 入力文字列
	 * @param  find 置換対象文字列
	 * @param  replace 置換後文字列
	 * @return 置換後文字列
	 */
	public static String replace(String source, String find, String replace) {
		int offset = source.indexOf(find);
		if (-1 != offset) {
			int findLen = find.length();
			int start = 0;
			StringBuffer sb = new StringBuffer();
			for (; offset!=-1; offset=source.indexOf(find, start)) {
				sb.append(source.substring(start, offset));
				sb.append(replace);
				// Scanning resumes after the whole match, so overlapping matches are not replaced:
				// "aaa" with "aa" to "b" gives "ba".
				start = offset + findLen;
			}
			sb.append(source.substring(start));
			return sb.toString();
		} else return source;
	}

	/**
	 * 指定文字列内の文字を置換する (1バイト文字＞1バイト文字) 複数
	 * @param  source 入力文字列
	 * @param  finds 置換対象文字の配列
	 * @param  replaces 置換後文字の配列
	 * @return 置換後文字列
	 */
	public static String replace(String source, char[] finds, char[] replaces) {
		// Pairs apply in array order, each to the previous result, so finds {'a','b'} with
		// replaces {'b','c'} turn "a" into "c". replaces must be at least as long as finds.
		int findLen = finds.length;
		for (int i=0; i!=findLen; i++)
			source = replace(source, finds[i], replaces[i]);
		return source;
	}

	/**
	 * 指定文字列内の文字を置換する (1バイト文字＞複数バイト文字) 複数
	 * @param  source 入力文字列
	 * @param  finds 置換対象文字の配列
	 * @param  replaces 置換後文字列の配列
	 * @return 置換後文字列
	 */
	public static String replace(String source, char[] finds, String[] replaces) {
		int findLen = finds.length;
		for (int i=0; i!=findLen; i++)
			source = replace(source, finds[i], replaces[i]);
		return source;
	}

	/**
	 * 指定文字列内の文字列を置換する 複数
	 * @param  source 入力文字列
	 * @param  finds 置換対象文字列の配列
	 * @param  replaces 置換後文字列の配列
	 * @return 置換後文字列
	 */
	public static String replace(String source, String[] finds, String[] replaces) {
		// Applied in array order, so a later find can match text inserted by an earlier
		// replacement.
		int findLen = finds.length;
		for (int i=0; i!=findLen; i++)
			source = replace(source, finds[i], replaces[i]);
		return source;
	}

	/**
	 * 指定文字列内の文字＄{prop}を実行時プロパティ値に置換する。
	 * @param  source 入力文字列
	 * @return 置換後文字列
	 */ 
	public static String replaceByProperties(String source) {
		int start = source.indexOf("${");
		while (-1 != start) {
			// An unclosed "${" stops the scan; it and the rest of the text are left unchanged.
			int end = source.indexOf("}", start + 2);
			// When found, end is at least start + 2, so this only tests that a closing "}" exists.
			if (end > 0) {
				String propName = source.substring(start + 2, end);
				String propValue = System.getProperty(propName);
				if (null != propValue) {
					// The search resumes after the inserted value, so a value that itself contains
					// "${x}" is not expanded again.
					int propValueLen = propValue.length();
					source = new StringBuffer(source.length())
						.append(source.substring(0, start))
						.append(propValue)
						.append(source.substring(end + 1)).toString();
					// Check next start char position for wrapper properties.
					start = source.indexOf("${", start + propValueLen); // Set following char position of the property.
					continue;
				}

				start = source.indexOf("${", end + 1); // Value not found. --> Go next substitution.
			} else break; // Can't found wrapper close char ( '${' available at last position of byte array)
		}
		return source;
	} 

	/**
	 * 指定文字列内の文字＄{prop}をプロパティ値に置換する。
	 * @param  source 入力文字列
	 * @param  props プロパティ
	 * @return 置換後文字列
	 */ 
	public static String replaceByProperties(String source, Properties props) {
		int start = source.indexOf("${");
		while (-1 != start) {
			int end = source.indexOf("}", start + 2);
			if (end > 0) {
				String propName = source.substring(start + 2, end);
				// Properties.getProperty also consults the defaults of props; otherwise this
				// follows the system-property variant.
				String propValue = props.getProperty(propName);
				if (null != propValue) {
					int propValueLen = propValue.length();
					source = new StringBuffer(source.length())
						.append(source.substring(0, start))
						.append(propValue)
						.append(source.substring(end + 1)).toString();
					// Check next start char position for wrapper properties.
					start = source.indexOf("${", start + propValueLen); // Set following char position of the property.
					continue;
				}
				
				start = source.indexOf("${", end + 1); // Value not found. --> Go next substitution.
			} else break; // Can't found wrapper close char ( '${' available at last position of byte array)
		}
		return source;
	} 

	/**
	 * 数値範囲表現 "3" "2-10" などを int 配列に変換する
	 * @param  numberRange int 数値範囲表現 ("3" "2-10")
	 * @return int 配列
	 */ 
	public static int[] parseNumberRange(String numberRange) {
		int[] numArr = null;
		ArrayList numList = new ArrayList();

		// Items are comma separated and trimmed: "1, 3-5" gives [1,3,4,5]. Duplicates are kept.
		String[] tempArr = StringUtils.split(numberRange, ",");
		int tempArrLen = (null == tempArr) ? 0 : tempArr.length;
		int i;
		for (i=0; i<tempArrLen; i++) {
			String tempItem = tempArr[i];
			int offset = tempItem.indexOf('-');
			// offset > 0 keeps a leading minus with the number, so "-3" is the single value -3. A
			// range like "-5-3" fails to parse and is dropped.
			if (offset > 0) {
				String tempStartNum = tempItem.substring(0, offset);
				String tempThroughNum = tempItem.substring(offset + 1);
				// Items that fail to parse are skipped silently.
				try {
					Integer startNum = new Integer(tempStartNum.trim());
					Integer throughNum = new Integer(tempThroughNum.trim());
					int j;
					int start = startNum.intValue();
					int through = throughNum.intValue();
					// A reversed range such as "10-2" still yields ascending values 2 to 10, and
					// "3-3" yields [3].
					if (start < through) { // Normal ex) 1-10
						for (j=start; j<=through; j++) numList.add(new Integer(j));
					} else { // Reverse ex) 10-2
						for (j=through; j<=start; j++) numList.add(new Integer(j));
					}
				} catch(Exception e) {
					// Invalid format.
				}
			} else { // Single value
				try {
					Integer tempNum = new Integer(tempItem.trim());
					numList.add(tempNum);
				} catch(Exception e) {
					// Invalid format.
				}
			}
		}
	
		int numListLen = numList.size();
		numArr = new int[numListLen];
		Iterator it = numList.iterator();
		for (i=0; it.hasNext(); )
			numArr[i++] = ((Integer)it.next()).intValue();
			
		return numArr;
	}
	

	/**
	 * 指定位置、バイト数の byte 配列を作成する。
	 * @param src 変換文字列
	 * @param start 開始位置
	 * @param len　取得文字バイト数
	 * @param asCString C言語形式 ( ヌル文字終端 ) byte 配列で出力
	 * @return 生成バイト配列
	 */
	public static byte[] subbytes(String src, int start, int len, boolean asCString) {
		// len is also the initial capacity, so a negative len throws.
		StringBuffer sbTemp = new StringBuffer(len);

		int tlen = 0; // Character length (1Byte char=1, 2byte char=2)
		char c;
		CharacterIterator it = new StringCharacterIterator(src);
		// The skip stops at the first character whose running width exceeds start, and that
		// character is picked first: "ab" with start 1 begins at 'b'. A width-2 character
		// straddling start is kept.
		if (start>0) { // Pre-skip (count first, and start pick-up char over from specified pos)
			int ts = 0;
			for (c=it.first(); c!=CharacterIterator.DONE; c=it.next()) {
				ts += ((c>0xff) ? 2 : 1); // Count up count observe FF-double byte char.
				if (ts > start) break;
			}
		} else {
			c = it.first();
		}
		
		// Pick-up characters
		for (; c!=CharacterIterator.DONE; c=it.next()) {
			tlen += ((c>0xff) ? 2 : 1); // Count up count observe FF-double byte char.
			// A character that would pass len is dropped whole, so the picked width never exceeds
			// len: "a" plus a width-2 character with len 2 gives "a".
			if (tlen > len) { // if( tlen==len ) => boundary char
				break;
			}
			sbTemp.append(c);
		}

		if (true == asCString) {
			// getBytes uses the platform default charset, so the byte count can differ from the
			// width counted above.
			byte[] tempBytes = sbTemp.toString().getBytes();
			// The extra last byte stays 0 from array initialization and acts as the NUL
			// terminator.
			byte[] bytes = new byte[tempBytes.length+1];
			System.arraycopy(tempBytes, 0, bytes, 0, tempBytes.length);
			return bytes;
		} else {
			return sbTemp.toString().getBytes();
		}
	}
	
	/**
	 * HTML エンコーディング処理を行う
	 * @param  nonHtmlSrc HTML直書きを許可しない文字列
	 * @return HTML用文字列
	 */ 
	public static String escapeHTML(String nonHtmlSrc)  {
		StringBuffer sb = new StringBuffer();
		int n = nonHtmlSrc.length();
		for(int i=0; i<n; i++) {
			char c = nonHtmlSrc.charAt(i);
			// Only these four characters are encoded. A null source throws NullPointerException.
			if ('<' == c) sb.append("&lt;");
			else if ('>' == c) sb.append("&gt;");
			else if ('&' == c) sb.append("&amp;");
			else if ('"' == c) sb.append("&quot;");
			else sb.append(c);
		}
		return sb.toString();
	} 

	/**
	 * HTML から文字列に戻す
	 * @param  htmlSrc HTML用文字列
	 * @return 変換文字列
	 */ 
	public static String unescapeHTML(String htmlSrc) {
		if (null == htmlSrc) return null;
	
		String[][] escape = { {"lt",   "<" }
		                    , {"gt",   ">" }
		                    , {"amp",  "&" } 
		                    , {"quot", "\""} };

		StringBuffer sb = new StringBuffer();

		int i, j, k, f=0;
		int n = escape.length; // ESCAPE-ARRAY LENGTH.
		// f marks where the not-yet-copied text starts.
		for (i=htmlSrc.indexOf("&",f); i>-1; i=htmlSrc.indexOf("&",f)) {
			j = htmlSrc.indexOf(";", i);
			// An '&' with no later ';' ends decoding; the rest is copied verbatim after the loop.
			if (j > i)	{
				String entity = htmlSrc.substring(i+1, j);
				for (k=0; k<n; k++)	{
					// Only the four named entities decode. Others, such as numeric ones, are
					// copied unchanged with their ';'.
					if (escape[k][0].equals(entity)) {
						break;
					}
				}
				if(k < n) {
					sb.append(htmlSrc.substring(f, i)).append(escape[k][1]);
				} else {
					sb.append(htmlSrc.substring(f, j+1));
				}
				// Decoding is a single pass, so "&amp;lt;" becomes "&lt;", not "<".
				f = j + 1;
			} else {
				break;
			}
		}
		sb.append(htmlSrc.substring(f)); // Append rest string.
		return sb.toString(); 
	} 
}
