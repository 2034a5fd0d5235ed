/*
 * Converts between byte arrays and lowercase two-digit-per-byte hex strings.
 */
package app.util;

import util.Preconditions;

public class HexUtils {

	public static String bytesToHex(byte[] bytes) {
		if(bytes == null || bytes.length == 0) return "";
		StringBuilder sb = new StringBuilder(bytes.length);
		for(byte b : bytes) {
			// The %x conversion treats a negative byte as unsigned, so -1 prints as "ff".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
	
	public static byte[] hexToBytes(String hex) {
		if(hex == null || hex.length() == 0) return null;
		// Odd-length input fails this check, because each byte needs exactly two digits.
		Preconditions.checkEqual(0, hex.length() % 2);
		int length = hex.length() / 2;
		byte[] bytes = new byte[length];
		for(int i=0; i<length; ++i) {
			int index = i * 2;
			// "ff" parses to 255 and narrows to -1.
			bytes[i] = (byte)Short.parseShort(hex.substring(index, index + 2), 16);
		}
		return bytes;
	}
}
