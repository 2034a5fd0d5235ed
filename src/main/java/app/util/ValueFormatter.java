/*
 * Renders an int or a long as colon-separated uppercase hex octets, most significant first. For
 * example, 0xC0A80001 gives "C0:A8:00:01".
 */
package app.util;

public class ValueFormatter {
	public static String formatIntAsHex(int address, String suffix) {
		StringBuilder sb = new StringBuilder();
		int shift = 24;
		int mask = 0xff000000;
		for(int i=0; i<4; ++i) {
			if(i > 0) sb.append(':'); 
			// mask >>= 8 is an arithmetic shift, so the mask gains sign bits (0xffff0000 on the
			// second pass). The byte cast is what isolates the octet.
			byte b = (byte)((address & mask) >> shift);
			sb.append(String.format("%02X", b&0xff));
			shift -= 8;
			mask >>= 8;
		}
		if(suffix != null) sb.append(suffix);
		return sb.toString();
	}
	
	public static String formatLongAsHex(long address, String suffix) {
		StringBuilder sb = new StringBuilder();
		int shift = 56;
		long mask = 0xff00000000000000L;
		for(int i=0; i<8; ++i) {
			if(i > 0) sb.append(':'); 
			// Same sign-extending mask as the int version; the byte cast keeps only the octet at
			// this shift.
			byte b = (byte)((address & mask) >> shift);
			sb.append(String.format("%02X", b&0xff));
			shift -= 8;
			mask >>= 8;
		}
		if(suffix != null) sb.append(suffix);
		return sb.toString();
	}
}
