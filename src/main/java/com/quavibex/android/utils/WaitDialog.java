/*
 * Shows a busy overlay: a framed image that spins without stopping, with a caption under it, laid
 * over its parent. The caption can be changed later through setText. The XML constructor makes
 * only a bare caption view, so setText works after either constructor.
 */
package com.quavibex.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavibex.android.scanner.R;

public class WaitDialog extends RelativeLayout {
    Context mContext;

    /**
     * The caption; both constructors create it, so setText can rely on it.
     */
    TextView m_tv;

    /**
     * Used for layout inflation; it adds only an empty caption, with no frame, image or animation.
     */
    public WaitDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        // The caption that setText fills.
        m_tv = new TextView(context);
        addView(m_tv);
    }

    /**
     * Builds a full-size overlay with a framed spinning image and a caption centred under it.
     */
    public WaitDialog(Context context, Drawable img, String text, int size) {
        super(context);

        mContext = context;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        setLayoutParams(params);

        // An alpha of 10 out of 255 gives an almost transparent black tint over whatever is
        // beneath.
        setBackgroundColor(Color.argb(10, 0, 0, 0));

        // Show Frame
        RelativeLayout rl = new RelativeLayout(context);
        rl.setPadding(20, 20, 20, 20);
        rl.setBackgroundResource(R.drawable.frame);

        // The frame sizes to its content and sits in the centre of the overlay.
        AppUtils.AddView(this, rl, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[][]{{RelativeLayout.CENTER_IN_PARENT}}, -1, -1);

        // Show Wheel
        ImageView iv = new ImageView(mContext);
        iv.setImageDrawable(img);
        // The image needs an id so the caption's BELOW rule can refer to it.
        iv.setId(2334);
        AppUtils.AddView(rl, iv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[][]{{RelativeLayout.CENTER_HORIZONTAL}}, -1, -1);

        // The pivot is in absolute pixels at the drawable's intrinsic centre. One turn takes 4 s,
        // repeated forever.
        RotateAnimation an = new RotateAnimation(0.0f, 360.0f, img.getIntrinsicWidth()/2, img.getIntrinsicHeight()/2);
        an.setDuration(4000);
        an.setRepeatCount(Animation.INFINITE);

        iv.setAnimation(an);

        // a TextView
        m_tv = new TextView(mContext);
        // Concatenating with "" turns a null text into the word "null" instead of passing null.
        m_tv.setText(""+text);
        m_tv.setTextSize(size);
        m_tv.setTextColor(Color.BLACK);
        // The white shadow's radius is half the text size; for size 20 that is a radius of 10.
        m_tv.setShadowLayer(size /2, 0,0,Color.WHITE);
        AppUtils.AddView(rl, m_tv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[][]{{RelativeLayout.CENTER_HORIZONTAL}, {RelativeLayout.BELOW, iv.getId()}}, -1, -1);
    }

    public void setText(String text)
    {
        // Null is shown as "null" here too, matching the constructor.
        m_tv.setText(""+text);
    }

}
