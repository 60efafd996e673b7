package com.googlecode.leptonica.android;

/**
 * Black and white conversion.
 */
public class Binarize {
	static {
		System.loadLibrary("lept");
	}

	private static native int nativeOtsuAdaptiveThreshold(int nativePix);

	/** Returns a new 1 bpp Pix of an 8 bpp gray page, thresholded by Otsu's method. */
	public static Pix otsuAdaptiveThreshold(Pix pixs) {
		return new Pix(nativeOtsuAdaptiveThreshold(pixs.mNativePix));
	}
}
