package com.hs.frmwk.hnet.util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Number conversions of the HNet wire: big-endian base-256 byte arrays.
 */
public class NumberUtils
{
	private static Random random = new SecureRandom();

	private NumberUtils()
	{
		super();
	}

	/**
	 * Returns the low <i>len</i> bytes of <i>value</i>, most significant first
	 * (4 bytes give the same bytes as DataOutput.writeInt).
	 *
	 * @param value number to convert
	 * @param len byte length (2, 4, 5, 8)
	 * @return big-endian bytes
	 */
	public static byte[] toBase256Number(long value, int len)
	{
		byte[] bytes = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			bytes[i] = (byte) (value & 0xFF);
			value >>= 8;
		}
		return bytes;
	}

	/**
	 * Returns the int held in big-endian bytes. Only the low 32 bits are kept,
	 * so 4 (or 5) bytes are read as a signed int (FF FF FF FF is -1).
	 *
	 * @param bytes big-endian bytes
	 * @return the number
	 */
	public static int toDecimalNumber(byte[] bytes)
	{
		int value = 0;
		for (int i = 0; i < bytes.length; i++)
		{
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	/**
	 * Returns the long held in big-endian bytes (8 bytes: signed long).
	 *
	 * @param bytes big-endian bytes
	 * @return the number
	 */
	public static long toDecimalNumberLong(byte[] bytes)
	{
		long value = 0L;
		for (int i = 0; i < bytes.length; i++)
		{
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	/**
	 * Returns an int length read as unsigned, so a length over 2GB that was
	 * cast to int is restored.
	 *
	 * @param value int value
	 * @return value as an unsigned 32-bit number
	 */
	public static long getSafeLong(int value)
	{
		return value & 0xFFFFFFFFL;
	}

	/**
	 * Returns a random non-negative number of up to <i>bits</i> bits.
	 *
	 * @param bits bit count
	 * @return random number
	 */
	public static BigInteger getRandomAsBigInteger(int bits)
	{
		return new BigInteger(bits, random);
	}
}
