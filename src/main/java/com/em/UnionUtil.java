/*
 * Helpers for zero-padded length fields and hex text.
 */
package com.em;

public class UnionUtil {

	// pads str on the left with '0' to len characters
	public static String LeftAddZero(String str, int len) {
		StringBuilder sb = new StringBuilder();
		// A str already len characters or longer comes back unchanged.
		for (int i = str.length(); i < len; i++)
			sb.append('0');
		return sb.append(str).toString();
	}

	public static String Bytes2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++)
			sb.append(String.format("%02X", b[i] & 0xff));
		return sb.toString();
	}

	public static byte[] HexString2Bytes(String hex) {
		// Reads upper- or lowercase digits; an odd trailing character is ignored and a non-hex
		// pair throws NumberFormatException.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
