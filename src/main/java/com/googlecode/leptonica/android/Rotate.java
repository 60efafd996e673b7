package com.googlecode.leptonica.android;

/**
 * Rotation of native images.
 */
public class Rotate {
	static {
		System.loadLibrary("lept");
	}

	private static native int nativeRotate90(int nativePix, int direction);

	/** Returns a new Pix turned by 90 degrees: direction 1 is clockwise, -1 counter-clockwise. */
	public static Pix rotate90(Pix pixs, int direction) {
		return new Pix(nativeRotate90(pixs.mNativePix, direction));
	}
}
