package com.googlecode.leptonica.android;

/**
 * Contrast and sharpness filters. Each returns a new Pix.
 */
public class Enhance {
	static {
		System.loadLibrary("lept");
	}

	private static native int nativeContrastTRC(int nativePix, float factor);
	private static native int nativeUnsharpMasking(int nativePix, int halfwidth, float fraction);

	/** Stretches contrast around the middle gray; factor 0 leaves the image unchanged. */
	public static Pix contrastTRC(Pix pixs, float factor) {
		return new Pix(nativeContrastTRC(pixs.mNativePix, factor));
	}

	/** Sharpens with an unsharp mask of the given half width and strength. */
	public static Pix unsharpMasking(Pix pixs, int halfwidth, float fraction) {
		return new Pix(nativeUnsharpMasking(pixs.mNativePix, halfwidth, fraction));
	}
}
