/*
 * Thin Java wrapper over native routines loaded from the "lept" library. PolyDetect finds a corner
 * point array in an image, and CardTransform maps the image through those corners onto a
 * rectangle. Native objects travel as int handles, and a zero handle from native code is turned
 * into a RuntimeException.
 */
package com.googlecode.leptonica.android;

public class CardShape {
	 static {
     	System.loadLibrary("lept");
     }
	 
	private static native int nativeptaPolyDetect(int pixs);
	private static native int nativesetSensitivity(int param);
	private static native int nativepixCardTransform(int pixs, int corners,float aspectRatio, int border,int gamma);
	public static void SetSensitivity(int param)
	{
		nativesetSensitivity(param);
	}
	public static Pta PolyDetect(Pix pixs) {
		
		if (pixs == null) 
		{
            throw new IllegalArgumentException("Source pix must be non-null");
        }

		// A zero handle means native detection found no polygon; any other value is wrapped so the
		// caller can read the corner points.
		int nativePta = nativeptaPolyDetect(pixs.mNativePix);
        if (nativePta == 0) 
        {
            throw new RuntimeException("Failed to detect card shape poly");
        }
        
        return new Pta(nativePta);
	}
	public static Pix CardTransform(Pix pixs,Pta pt, float aspectRatio, int border, int gamma) {
		
		 if (pixs == null) 
		 {
	            throw new IllegalArgumentException("Source pix must be non-null");
	     }

		 // The returned handle is a new native image built from the source and the corner points,
		 // with the given aspect ratio, border and gamma.
		 int nativePix = nativepixCardTransform(pixs.mNativePix,pt.mNativePta, aspectRatio, border,gamma);
	        if (nativePix == 0) 
	        {
	            throw new RuntimeException("Failed to tranform card to rect shape");
	        }
	        
	        return new Pix(nativePix);
	}
}
