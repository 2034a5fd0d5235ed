/*
 * Parses integer literals with C-style prefixes. "0x" means hex, a leading "0" means octal, and
 * anything else is decimal. Each method parses into a wider type and then narrows, so out-of-range
 * values wrap instead of failing. For example, "0xff" as a byte becomes -1.
 */
package app.util;

import java.math.BigInteger;

public class NumberParser {

	public static byte parseByte(String str) {
		int radix = 10;
		String value = str;
		if(str.startsWith("0x")) {
			radix = 16;
			value = str.substring(2);
		}else if(str.startsWith("0")) {
			// A lone "0" is returned directly, because stripping it would leave an empty octal
			// string. The "0x" test comes first, so "0x10" is not read as octal.
			if(str.length() <= 1) return 0;
			radix = 8;
			value = str.substring(1);
		}else radix = 10;
		return (byte)Short.parseShort(value, radix);
	}
	
	public static int parseInt(String str) {
		int radix = 10;
		String value = str;
		if(str.startsWith("0x")) {
			radix = 16;
			value = str.substring(2);
		}else if(str.startsWith("0")) {
			if(str.length() <= 1) return 0;
			radix = 8;
			value = str.substring(1);
		}else radix = 10;
		// The cast keeps the low 32 bits, so "0xffffffff" yields -1.
		return (int)Long.parseLong(value, radix);
	}
	
	public static short parseShort(String str) {
		int radix = 10;
		String value = str;
		if(str.startsWith("0x")) {
			radix = 16;
			value = str.substring(2);
		}else if(str.startsWith("0")) {
			if(str.length() <= 1) return 0;
			radix = 8;
			value = str.substring(1);
		}else radix = 10;
		return (short)Integer.parseInt(value, radix);
	}
	
	public static long parseLong(String str) {
		int radix = 10;
		String value = str;
		if(str.startsWith("0x")) {
			radix = 16;
			value = str.substring(2);
		}else if(str.startsWith("0")) {
			if(str.length() <= 1) return 0;
			radix = 8;
			value = str.substring(1);
		}else radix = 10;
		// BigInteger's longValue keeps the low 64 bits, so "0xffffffffffffffff" yields -1.
		return new BigInteger(value, radix).longValue();
	}
}
