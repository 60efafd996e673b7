package com.googlecode.leptonica.android;

/**
 * Depth conversion of native images.
 */
public class Convert {
	static {
		System.loadLibrary("lept");
	}

	private static native int nativeConvertTo8(int nativePix);

	/** Returns a new 8 bpp gray Pix. */
	public static Pix convertTo8(Pix pixs) {
		return new Pix(nativeConvertTo8(pixs.mNativePix));
	}
}
