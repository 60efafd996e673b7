package com.googlecode.leptonica.android;

import android.graphics.Point;

/**
 * A native Leptonica point set, held by its int handle in the "lept" library.
 */
public class Pta {
	static {
		System.loadLibrary("lept");
	}

	private static native int nativeCreate(int n);
	private static native void nativeAddPt(int nativePta, int x, int y);
	private static native void nativeGetIPt(int nativePta, int index, int[] xy);
	private static native void nativeDestroy(int nativePta);

	/** Handle of the native point set; 0 once recycled. */
	public int mNativePta;

	public Pta(int nativePta) {
		mNativePta = nativePta;
	}

	/**
	 * Creates an empty set with room for n points. The second argument is not used; callers pass
	 * 0.
	 */
	public Pta(int n, int unused) {
		mNativePta = nativeCreate(n);
	}

	public void addPt(int x, int y) {
		nativeAddPt(mNativePta, x, y);
	}

	/** Returns point i rounded to whole pixels. */
	public Point getIPt(int index) {
		int[] xy = new int[2];
		nativeGetIPt(mNativePta, index, xy);
		return new Point(xy[0], xy[1]);
	}

	/** Frees the native point set. */
	public void recycle() {
		nativeDestroy(mNativePta);
		mNativePta = 0;
	}
}
