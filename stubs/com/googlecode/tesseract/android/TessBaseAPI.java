package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

/**
 * Stand-in for the tess-two TessBaseAPI class, handing the work to Debian's Tesseract through
 * stubs/jni (library "tess"). The native engine is held as a long handle from init to end.
 */
public class TessBaseAPI
{
	static
	{
		System.loadLibrary("tess");
	}

	private long m_hNative = 0;

	private static native long nativeCreate();
	private static native boolean nativeInit(long handle, String dataPath, String language);
	private static native void nativeSetImage(long handle, int[] pixels, int width, int height);
	private static native void nativeSetPageSegMode(long handle, int mode);
	private static native String nativeGetUTF8Text(long handle);
	private static native void nativeEnd(long handle);

	/**
	 * dataPath is the folder holding "tessdata/", so the language file read is
	 * dataPath + "tessdata/" + language + ".traineddata".
	 */
	public boolean init(String dataPath, String language)
	{
		m_hNative = nativeCreate();
		return nativeInit(m_hNative, dataPath + "tessdata/", language);
	}

	/**
	 * Tesseract copies the pixels, so the bitmap may be recycled afterwards.
	 */
	public void setImage(Bitmap bmp)
	{
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		nativeSetImage(m_hNative, pixels, w, h);
	}

	public void setPageSegMode(int mode)
	{
		nativeSetPageSegMode(m_hNative, mode);
	}

	/**
	 * Recognizes the image; null when Tesseract gives no result (e.g. init failed).
	 */
	public String getUTF8Text()
	{
		return nativeGetUTF8Text(m_hNative);
	}

	/**
	 * Frees the native engine; the object can't be used afterwards.
	 */
	public void end()
	{
		nativeEnd(m_hNative);
		m_hNative = 0;
	}
}
