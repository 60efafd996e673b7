package com.googlecode.leptonica.android;

/**
 * Background normalization: evens out uneven lighting.
 */
public class AdaptiveMap {
	static {
		System.loadLibrary("lept");
	}

	private static native int nativeBackgroundNormMorph(int nativePix, int reduction, int size, int bgval);

	/**
	 * Returns a new Pix whose background is brought to bgval. The background map is taken by a
	 * closing of the given size at the given reduction (2 to 16).
	 */
	public static Pix backgroundNormMorph(Pix pixs, int reduction, int size, int bgval) {
		return new Pix(nativeBackgroundNormMorph(pixs.mNativePix, reduction, size, bgval));
	}
}
