/*
 * Fixed-point arithmetic in 16.16 format, where 65536 stands for 1.0, plus table lookups read from
 * the /math.bin resource. loadTables must run after Application.instance is set and before sin or
 * lookupSecondary, since both index arrays that start as null. Both lookups interpolate linearly
 * between two neighbouring entries, weighting them by the low 16 bits. parseFixed turns decimal
 * text into the same format and also builds the scale constant.
 */
package com.dorbeno.j2me.lib.sys;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FixedMath {
	private static int[] sineTable = null;
	private static int[] secondaryTable = null;
	/**
	 * Parses to 5592405, about 85.333 in 16.16; it maps inputs 0 to 0.75 onto table positions 0 to
	 * 64 in lookupSecondary.
	 */
	private static final int scaleFactor = parseFixed("85.33333");

	/**
	 * Bits 16 to 23 of angle pick an entry and bits 0 to 15 weight it against the next one, so the
	 * table needs at least 257 entries and the index wraps every 256 << 16 units. For example,
	 * angle 0x00028000 returns the midpoint of entries 2 and 3.
	 */
	public static final int sin(int angle) {
		int index = angle >> 16 & 0xFF;
		int fraction = angle & 0xFFFF;
		int lowerPart;
		if (((sineTable[index] ^ 65536 - fraction) & 0x8000000) != 0) {
			lowerPart = -(int)((long)(-sineTable[index]) * (65536 - fraction) >> 16);
		} else {
			lowerPart = (int)((long)sineTable[index] * (65536 - fraction) >> 16);
		}
		int upperPart;
		if (((sineTable[index + 1] ^ fraction) & 0x8000000) != 0) {
			upperPart = -(int)((long)fraction * (-sineTable[index + 1]) >> 16);
		} else {
			upperPart = (int)((long)fraction * sineTable[index + 1] >> 16);
		}
		return lowerPart + upperPart;
	}

	/**
	 * fraction is clamped to 0..65536 first, so the result stays between from and to; fraction
	 * 32768 with from 0 and to 100 gives 50.
	 */
	public static final int lerp(int fraction, int from, int to) {
		if (fraction < 0) fraction = 0; else
		if (fraction > 65536) fraction = 65536;

		int range = to - from;
		int offset;
		if (((range ^ fraction) & 0x8000000) != 0) {
			offset = -(int)((long)(-range) * fraction >> 16);
		} else {
			offset = (int)((long)range * fraction >> 16);
		}

		return from + offset;
	}

	/**
	 * Digits after a '.' grow i as a power of ten, so "85.33333" gives l 8533333 and i 100000, and
	 * (8533333 << 16) / 100000 is 5592405. With no digits after a point, i stays 0 or 1 and the
	 * integer is simply shifted, so "3" gives 196608. A '-' anywhere in the string negates the
	 * result.
	 */
	public static final int parseFixed(String s) {
		int i = 0;
		long l = 0L;
		boolean flag = false;
		for (int j = 0; j < s.length(); ++j) {
			char c = s.charAt(j);
			if (c == '.') i = 1; else
			if (c == '-') flag = true; else
			if (c >= '0' && c <= '9') {
				i *= 10;
				l = l * 10 + (c - '0');
			}
		}

		if (flag) l = -l;
		if (i > 1) return (int)(((long)(int)l << 16) / i);
		return ((int)l >= 0) ? (int)l << 16 : (int)(-(-((int)l) << 16));
	}

	// math.bin: table lengths as shorts, followed by the entries as ints
	public static final void loadTables() {
		InputStream is = Application.instance.getClass().getResourceAsStream("/math.bin");
		DataInputStream dis = new DataInputStream(is);
		try {
			short s1 = dis.readShort();
			sineTable = new int[s1];
			for (int i = 0; i < s1; ++i) sineTable[i] = dis.readInt();

			short s2 = dis.readShort();
			short s3 = dis.readShort();
			// The second table's length is the sum of the two counts read.
			secondaryTable = new int[s2 + s3];
			for (int i = 0; i < s2 + s3; ++i) secondaryTable[i] = dis.readInt();
		} catch (IOException ioe) {

		} finally {
			try { dis.close(); } catch (IOException ioe) {}
		}
	}

	/**
	 * Works on the magnitude and restores the sign at the end. Below 0.75, the input is scaled
	 * into positions 0 to 64; from 0.75 to 1.0, the 16384 remaining units are stretched by 768
	 * into positions 65 to 257. Input of 1.0 or more returns 64 << 16. For example, 32768 (0.5)
	 * gives j 2796202, which is entry 42 with weight 43690.
	 */
	public static final int lookupSecondary(int i) {
		boolean flag = false;
		if (i < 0) {
			flag = true;
			i = -i;
		}
		int j = 0;
		// inputs from 0.75 upwards use the table part starting at index 65
		int base = 0;
		if (i < 49152) {
			j = (int)((long)i * scaleFactor >> 16);
		} else {
			j = (Math.min(i, 65536) - 49152) * 768;
			base = 65;
		}
		int k = 0;
		if (j >= 192 * 65536) {
			k = 64 * 65536;
		} else {
			int l = base + (j < 0 ? -(-j >> 16) : j >> 16);
			int i1 = j & 0xFFFF;
			int j1;
			if (((secondaryTable[l] ^ 65536 - i1) & 0x8000000) != 0) {
				j1 = -(int)((long)(-secondaryTable[l]) * (65536 - i1) >> 16);
			} else {
				j1 = (int)((long)secondaryTable[l] * (65536 - i1) >> 16);
			}
			int k1;
			if (((secondaryTable[l + 1] ^ i1) & 0x8000000) != 0) {
				k1 = -(int)((long)i1 * (-secondaryTable[l + 1]) >> 16);
			} else {
				k1 = (int)((long)i1 * secondaryTable[l + 1] >> 16);
			}
			k = j1 + k1;
		}

		if (flag) k = -k;
		return k;
	}

	/**
	 * Builds the root one bit at a time from k downward, adding k whenever k * (2j + k), the
	 * growth of j squared, still fits in the remainder. For 4.0 (262144), the step k = 131072
	 * costs exactly 262144 and the result is 131072, that is 2.0.
	 */
	public static final int sqrt(int i) {
		int j = 0;
		int k = 65536;
		if (i > k) k = i;
		do {
			long l = (long)k * ((j << 1) + k) >> 16;
			if (l <= i) {
				i = (int)(i - l);
				j += k;
			}
		} while ((k >>= 1) != 0);
		return j;
	}

	/**
	 * Writes all 32 bits from the highest down, with a space after every eighth bit, so 5 gives
	 * three "00000000 " groups followed by "00000101 ".
	 */
	public static String toBinaryString(int i) {
		String s = "";
		for (int j = 31; j >= 0; j--) {
			if ((1 << j & i) != 0) s = s.concat("1"); else
				s = s.concat("0");
			if ((j & 7) == 0) s = s.concat(" ");
		}

		return s;
	}
}
