package com.googlecode.leptonica.android;

/**
 * Writes native images and page files to PDF.
 */
public class WriteFile {
	static {
		System.loadLibrary("lept");
	}

	private static native boolean nativeConvertToPdf(int nativePix, int type, int quality, String path, int dpi, String title);
	private static native boolean nativeConcatenatePdf(String[] pagePdfs, String outPath);

	/**
	 * Writes a one-page PDF of pixs at dpi dots per inch. Type 1 stores the image as JPEG of the
	 * given quality. Returns false on failure.
	 */
	public static boolean convertToPdf(Pix pixs, int type, int quality, String path, int dpi, String title) {
		return nativeConvertToPdf(pixs.mNativePix, type, quality, path, dpi, title);
	}

	/**
	 * Joins PDFs written by convertToPdf into one file, pages in array order. Returns false on
	 * failure.
	 */
	public static boolean saConcatenatePdf(String[] pagePdfs, String outPath) {
		return nativeConcatenatePdf(pagePdfs, outPath);
	}
}
