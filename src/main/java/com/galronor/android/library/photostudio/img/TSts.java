/*
 * Status codes fail when their low 16 bits, read as a signed short, are negative, for example
 * 0x0001FFFF.
 */
package com.galronor.android.library.photostudio.img;

public class TSts {
	

	static int low(int a) {
		return (short) (a & 0xffff);
	}

	static boolean failed(int a) {
		return low(a) < 0;
	}

	static int ok() {
		 return 0;
	}
}
