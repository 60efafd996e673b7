package com.googlecode.leptonica.android;

/**
 * A native Leptonica image, held by its int handle in the "lept" library.
 */
public class Pix {
	static {
		System.loadLibrary("lept");
	}

	private static native void nativeDestroy(int nativePix);

	/** Handle of the native image; 0 once recycled. */
	public int mNativePix;

	public Pix(int nativePix) {
		mNativePix = nativePix;
	}

	/** Frees the native image. */
	public void recycle() {
		nativeDestroy(mNativePix);
		mNativePix = 0;
	}
}
