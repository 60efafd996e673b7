/*
 * A Drawable that keeps one rectangle cut from a bitmap and stretches it to its bounds when drawn.
 * Either constructor crops straight away, from a given bitmap or from a decoded resource. The
 * intrinsic size reported is the size of the cut rectangle.
 */
package com.quavibex.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CroppedDrawable extends Drawable {
	private Bitmap mBmp;
	private Rect mRect;

	CroppedDrawable(Bitmap bmp, Rect rt) {
		mRect = rt;
		// The rectangle must lie inside bmp, or createBitmap throws IllegalArgumentException.
		mBmp = Bitmap.createBitmap(bmp, rt.left, rt.top, rt.width(), rt.height());
	}
	
	public CroppedDrawable(Resources res, int resId, Rect rt) {
		mRect = rt;
		Bitmap bmp = BitmapFactory.decodeResource(res, resId);
		mBmp = Bitmap.createBitmap(bmp, rt.left, rt.top, rt.width(), rt.height());
		bmp.recycle();
	}

	@Override
	public void draw(Canvas canvas) {
		// A null source rect draws the whole cropped bitmap scaled to fill the bounds, so a 40x20
		// crop in 80x40 bounds is drawn at double size.
		canvas.drawBitmap(mBmp, null, getBounds(), null);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}
	
	@Override
	public int getIntrinsicHeight() {
		return mBmp.getHeight();
	}
	
	final public Bitmap getBitmap() {
		return mBmp;
	}

	@Override
	public int getIntrinsicWidth() {
		return mBmp.getWidth();
	}

}
