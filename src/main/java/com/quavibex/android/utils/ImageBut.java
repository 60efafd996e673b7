/*
 * An image button built as a RelativeLayout, with a centred image and a text view below it. A
 * tinted copy of the unpressed resource is made in advance and swapped in while the button is
 * pressed. In normal mode it shows while a finger is down; in sticky mode each release toggles it.
 * setPressedState is the one place that swaps images and records the state that isPressed reports,
 * and setEnabled gates the touch handling.
 */
package com.quavibex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ImageBut extends RelativeLayout {

	private Context						mContext;
	private ScalableImageView						m_ivPic;
	private ScalableImageView						m_ivPicPressed;
	private boolean						m_bisPressed;
	private TextView					m_tv;
	private boolean						m_bEnabled			= true;
	private boolean						m_bSticky			= false;
	private int							m_nImgUnpressed;
	int									m_w;
	int									m_h;

	public ImageBut(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ImageBut(Context context, int imgUnpressed, boolean sticky, int w, int h) {
		super(context);
		mContext = context;
		m_nImgUnpressed = imgUnpressed;
		m_w=w;
		m_h=h;
		// This view is never added to the layout; it only holds the tinted drawable for later
		// swaps.
		m_ivPicPressed = createPressedImg(imgUnpressed, w, h);

		m_bEnabled = true;
		m_bisPressed = false;
		m_bSticky = sticky;

		setLayoutParams(new RelativeLayout.LayoutParams(w, h));

		m_ivPic = new ScalableImageView(context, w, h);
		 // A fixed id lets the text view's BELOW rule point at the image.
		 m_ivPic.setId(1342);
		m_ivPic.setImageResource(imgUnpressed);
		RelativeLayout.LayoutParams lpm_ivPic = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpm_ivPic.addRule(RelativeLayout.CENTER_IN_PARENT);

		addView(m_ivPic, lpm_ivPic);
		m_ivPic.setBackgroundDrawable(null);

		setClickable(true);
		setFocusable(true);

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (m_bEnabled) {
					// Normal mode: DOWN shows the pressed image and UP restores it; other actions
					// such as MOVE or CANCEL change nothing.
					if (!m_bSticky) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							setPressedState(false);
						}
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							setPressedState(true);
						}

					} else {
						// Sticky mode flips the state on each release, so two taps return to
						// unpressed.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							setPressedState(!m_bisPressed);
						}

					}
				}

				// Returning false leaves the event unconsumed, so the view's normal click handling
				// still runs after the image swap.
				return false;
			}

		});

		m_tv = new TextView(context);

		RelativeLayout.LayoutParams lptv = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lptv.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lptv.addRule(RelativeLayout.BELOW, m_ivPic.getId());

		addView(m_tv, lptv);
	}

	private ScalableImageView createPressedImg(int imgresid, int w, int h) {
		Bitmap originalImage = BitmapFactory.decodeResource(mContext.getResources(), imgresid);
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();

		// The original is drawn onto a mutable ARGB copy so that an overlay can be painted on it.
		Bitmap bitmapResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapResult);
		canvas.drawBitmap(originalImage, 0f, 0f, null);

		Paint paint = new Paint();
		// A diagonal gradient across the whole image; SRC_ATOP paints it only where the original
		// has pixels, so opaque areas are tinted and transparent ones stay clear.
		LinearGradient shader = new LinearGradient(0, 0, width, height, 0x9A9A9AAA, 0x0078FFAA, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		canvas.drawRect(0, 0, width, height, paint);
		ScalableImageView imageView = new ScalableImageView(mContext, w, h);
		imageView.setImageBitmap(bitmapResult);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		return imageView;

	}

	public TextView getTextView() {
		return m_tv;
	}

	public ImageView getImageView() {
		return m_ivPic;
	}

	/**
	 * Rebuilds the pressed image from the new resource and resets the button to enabled and
	 * unpressed; the shown image is reset directly rather than through setPressedState.
	 */
	public void Update(boolean sticky, int imgUnpressed, int imgPressed) {
		m_nImgUnpressed = imgUnpressed;
		m_ivPicPressed = createPressedImg(imgUnpressed, m_w, m_h);

		setEnabled(true);
		m_bisPressed = false;
		m_bSticky = sticky;
		m_ivPic.setImageResource(imgUnpressed);
	}

	public void setPressedState(boolean pressed) {
		// Images are swapped only when the state changes, so repeated calls with the same value do
		// nothing.
		if (pressed!=m_bisPressed) {
			if (pressed) {
					m_ivPic.setImageDrawable(m_ivPicPressed.getDrawable());
			} else {
				m_ivPic.setImageResource(m_nImgUnpressed);
			}
			m_bisPressed = pressed;
		}
	}

	@Override
	public boolean isPressed() {
		return m_bisPressed;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// While disabled, the touch listener ignores events, so the pressed state cannot change,
		// and the view takes no click.
		super.setEnabled(enabled);
		m_bEnabled = enabled;
		m_ivPic.setEnabled(enabled);
	}

	/**
	 * Only the image's alpha changes; the text keeps full opacity.
	 */
	public void setAlpha(int i) {
		m_ivPic.setAlpha(i);
	}
}
