package com.braledex.crossroads.phoenix.common;

public class StringTools {

	/**
	 * Returns the characters of the string as bytes, one byte each.
	 */
	public static byte[] toByteArray(String str){
		byte[] bytes = new byte[str.length()];
		for(int i = 0; i < bytes.length; i++){
			// Keeps only each char's low 8 bits, so chars above U+00FF are altered.
			bytes[i] = (byte) str.charAt(i);
		}
		return bytes;
	}

	/**
	 * Packs a string of hex digits two digits to a byte.
	 */
	public static byte[] packHex(String hex){
		// A trailing odd digit is ignored.
		byte[] bytes = new byte[hex.length() / 2];
		for(int i = 0; i < bytes.length; i++){
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
