package com.ixdeto.tinytab.utilidades;

/**
 * Base64 encoding for the GPSies login hash.
 */
public class Base64 {

	/**
	 * Encodes the bytes as standard Base64 (with padding) on a single line, returned as ASCII
	 * bytes.
	 */
	public static byte[] encodeBytes(byte[] source) {
		return android.util.Base64.encode(source, android.util.Base64.NO_WRAP);
	}
}
