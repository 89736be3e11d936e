/*
 * A java.text.Format that right-aligns strings by padding them on the left with spaces to the
 * width held in the float field, and parses by dropping leading whitespace.
 */
package com.hs.frmwk.util;

import java.text.AttributedCharacterIterator;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class PrintfFormat extends Format {
	private Class type = null;
	private float format = 0.0f;

	public PrintfFormat() {
		super();
	}

	public PrintfFormat(Class type, float format) {
		super();
		this.type = type;
		this.format = format;
	}

	/**
	 * @param obj
	 * @param toAppendTo
	 * @param pos
	 * @return StringBuffer
	 */
	public StringBuffer format(
		Object obj,
		StringBuffer toAppendTo,
		FieldPosition pos) {
		if (String.class == type) {
			String s = (String) obj;
			// The width is truncated to int: with format 5.0f, "ab" gives diff 3 and becomes "
			// ab"; strings at least that long are appended unchanged.
			int diff = (int) format - s.length();
			int i;
			if (diff > 0) {
				for (i = 0; i != diff; ++i) {
					toAppendTo.append(' ');
				}
			}
			toAppendTo.append(s);
		}
		else {
			new RuntimeException("Not implemented for other than String!");
		}
		return toAppendTo;
	}

	public AttributedCharacterIterator formatToCharacterInterator(Object obj) {
		return null;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
	 */
	public Object parseObject(String source, ParsePosition pos) {
		Object obj = null;

		int i, len = source.length();
		for (i = 0; i != len; ++i) {
			if (!Character.isWhitespace(source.charAt(i))) {
				break;
			}
		}
		obj = source.substring(i);
		// Format.parseObject(String) treats an unchanged index as failure, so advancing it lets
		// the parse succeed; scanning always starts at character 0.
		pos.setIndex(pos.getIndex() + 1);
		return obj;
	}
}
