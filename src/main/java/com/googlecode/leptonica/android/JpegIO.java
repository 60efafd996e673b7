package com.googlecode.leptonica.android;

/**
 * JPEG encoding of native images.
 */
public class JpegIO {
	static {
		System.loadLibrary("lept");
	}

	private static native byte[] nativeCompressToJpeg(int nativePix, int quality, boolean progressive);

	/** Returns the JPEG file bytes of a 32, 8 or 1 bpp Pix; quality is 1 to 100. */
	public static byte[] compressToJpeg(Pix pixs, int quality, boolean progressive) {
		return nativeCompressToJpeg(pixs.mNativePix, quality, progressive);
	}
}
