/*
 * Builds a progress bar from three image layers centred on each other: a back image, a generated
 * fill, and a front image on top. setFill redraws only the middle layer, as a bitmap whose filled
 * width tracks the percentage. setFill needs the layers that only the three-argument constructor
 * creates.
 */
package com.quavibex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CustProgressBar extends RelativeLayout {

    private Context mContext;
    private ImageView m_filling;

	public CustProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
	}

	public CustProgressBar(Context context, Drawable progressbarimg1, Drawable progressbarimg2) {
        super(context);
        mContext = context;

        setLayoutParams(new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        ImageView iv1 = new ImageView(context);
        iv1.setImageDrawable(progressbarimg1);


		RelativeLayout.LayoutParams lpm_ivPic = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpm_ivPic.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(iv1, lpm_ivPic);
		
		m_filling = new ImageView(context);
		// Child order sets the z-order, so adding the fill here puts it above progressbarimg1 and
		// below progressbarimg2.
		// Each child gets its own params: RelativeLayout keeps a child's computed place in them.
		RelativeLayout.LayoutParams lpm_filling = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpm_filling.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(m_filling, lpm_filling);
		
		ImageView iv2 = new ImageView(context);
		iv2.setImageDrawable(progressbarimg2);
		RelativeLayout.LayoutParams lpm_iv2 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpm_iv2.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(iv2, lpm_iv2);
	}
	
	public void setFill(int percentage) {
		// Values outside 0..100 are ignored and leave the current fill as it was.
		if (percentage < 0 || percentage > 100)
			return;
		
		// Zero specs mean UNSPECIFIED, so the measured size is the children's natural size, known
		// even before any layout pass.
		measure(0, 0);
		int w = getMeasuredWidth(); 
		int h = getMeasuredHeight();
		// The bar is inset by 35% of the height on every side; w=200, h=40 gives padding 14 and a
		// 172x12 bar.
		int padding = h * 35 / 100;
		int barw = w - 2 * padding;
		int barh = h - 2 * padding;
		
		try {
			final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();
			paint.setColor(Color.rgb(80, 5, 50));
			paint.setStyle(Paint.Style.FILL);
			// Filled width scales with the percentage: at 50% with barw 172 it spans 86 px, and at
			// 0% the rectangle is empty.
			Rect rect = new Rect(padding, padding, padding + (barw * percentage / 100), padding + barh);
			canvas.drawRect(rect, paint);
			
			// post queues the swap on the view's UI thread, so the new fill shows on a later loop
			// pass, not within this call.
			m_filling.post(new Runnable() {
				
				@Override
				public void run() {
					m_filling.setImageBitmap(bmp);
				}
			});
		} 
		catch (OutOfMemoryError e) {
			// If the bitmap cannot be allocated, the old fill stays on screen.
			return;
		}
	}
	
}
