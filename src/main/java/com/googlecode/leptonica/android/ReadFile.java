package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

/**
 * Makes native images from Android bitmaps.
 */
public class ReadFile {
	static {
		System.loadLibrary("lept");
	}

	private static native int nativeReadBitmap32(int[] argb, int w, int h);

	/** Returns a 32 bpp Pix with the bitmap's pixels. */
	public static Pix readBitmap32(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] argb = new int[w * h];
		bmp.getPixels(argb, 0, w, 0, 0, w, h);
		return new Pix(nativeReadBitmap32(argb, w, h));
	}
}
