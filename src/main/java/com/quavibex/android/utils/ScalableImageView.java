package com.quavibex.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView sized to its picture scaled into w by h, keeping the picture's proportions. The
 * default FIT_CENTER then draws the picture filling that size.
 */
public class ScalableImageView extends ImageView {

	private int	m_w;
	private int	m_h;

	public ScalableImageView(Context context, int w, int h) {
		super(context);
		m_w = w;
		m_h = h;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		int w = m_w;
		int h = m_h;
		// A drawable without an intrinsic size (e.g. a colour) takes the whole w by h box.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float s = Math.min((float) m_w / d.getIntrinsicWidth(), (float) m_h / d.getIntrinsicHeight());
			w = Math.round(d.getIntrinsicWidth() * s);
			h = Math.round(d.getIntrinsicHeight() * s);
		}
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}
}
