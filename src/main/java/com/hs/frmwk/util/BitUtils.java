package com.hs.frmwk.util;

public class BitUtils {

	public BitUtils() {
		super();
	}

	/**
	 * Returns the mask in integer type.
	 *
	 * @param index the bit at the index to put 1.
	 * @return the mask.
	 */
	public static int getMaskAsInteger(int index) {
		// Index 1 is the most significant bit and 32 the least: index 1 gives 0x80000000
		// (negative) and index 32 gives 1. Java masks int shift counts to five bits, so index 0
		// also gives 1.
		return 1 << (32 - index);
	}

	/**
	 * Returns the mask in integer type.
	 *
	 * @param index the bit at the index to put 1.
	 * @return the mask.
	 */
	public static int getMaskAsInteger(short index) {
		return 1 << (32 - index);
	}

	/**
	 * Returns the mask in long type.
	 *
	 * @param index the bit at the index to put 1.
	 * @return the mask.
	 */
	public static long getMaskAsLong(int index) {
		// Same numbering over 64 bits: index 1 gives Long.MIN_VALUE and index 64 gives 1.
		return 1L << (64 - index);
	}

	/**
	 * Returns the mask in long type.
	 *
	 * @param index the bit at the index to put 1.
	 * @return the mask.
	 */
	public static long getMaskAsLong(short index) {
		return 1L << (64 - index);
	}

	/**
	 * Returns the mask in short type.
	 *
	 * @param index the bit at the index to put 1.
	 * @return the mask.
	 */
	public static short getMaskAsShort(int index) {
		// Index 1 gives 0x8000, which the cast turns into -32768. Index 16 gives 1.
		int m = 1 << (16 - index);
		return (short) m;
	}

	/**
	 * Returns the mask in short type.
	 *
	 * @param index the bit at the index to put 1.
	 * @return the mask.
	 */
	public static short getMaskAsShort(short index) {
		int m = 1 << (16 - index);
		return (short) m;
	}

	/**
	 * Returns the mask in byte type.
	 *
	 * @param index the bit at the index to put 1.
	 * @return the mask.
	 */
	public static byte getMaskAsByte(int index) {
		// Index 1 gives 128, which the cast turns into -128. Index 8 gives 1.
		int m = 1 << (8 - index);
		return (byte) m;
	}

	/**
	 * Returns the mask in byte type.
	 *
	 * @param index the bit at the index to put 1.
	 * @return the mask.
	 */
	public static byte getMaskAsByte(short index) {
		int m = 1 << (8 - index);
		return (byte) m;
	}
}
