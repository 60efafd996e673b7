/*
 * Shows a full-screen black splash that fades the start image in over STARTSCREEN_DELAY
 * milliseconds. When the fade ends it opens UIMain and finishes itself, so Back from UIMain does
 * not return to the splash.
 */
package com.quavibex.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class UIStartScreen extends Activity
{
	final String LOG_TAG = "ScannerPDF::UIStartScreen";
	/**
	 * Length of the fade in milliseconds; UIMain only opens when the fade ends, so this value also
	 * sets how long the splash is shown.
	 */
	final int STARTSCREEN_DELAY = 900;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		AppContext.getInstance().Debug(LOG_TAG, "onCreate called.");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // Hides the status bar for the splash.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		AppContext.getInstance().InitGUIFrame(this);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		RelativeLayout baseLayout = new RelativeLayout(this);
		baseLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		baseLayout.setBackgroundColor(Color.BLACK);
		
		setContentView(baseLayout);
        final ImageView img = new ImageView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        baseLayout.addView(img, lp);
		
        final AnimationSet animation;
        AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
        // The fade brightens quickly at first and slows toward full opacity.
        a.setInterpolator(new DecelerateInterpolator());
        a.setDuration(STARTSCREEN_DELAY);
		// With false, the set's children keep their own interpolators, so the decelerate
		// interpolator set on the alpha fade stays in effect.
		animation = new AnimationSet(false);
		animation.addAnimation(a);

		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation a)
			{
				Intent iHomeScreen = new Intent(UIStartScreen.this, UIMain.class);
				startActivity(iHomeScreen);
				// Removes the splash from the back stack once UIMain has been started.
				finish();
			}
			@Override
			public void onAnimationRepeat(Animation anim){}
			@Override
			public void onAnimationStart(Animation anim)
			{
				// The image is only attached once the fade starts, so nothing is drawn before its
				// alpha ramp begins at 0.
				img.setImageDrawable(getResources().getDrawable(R.drawable.startscreen));
			}
		});// end setAnimationListener
		img.startAnimation(animation);		
	}
	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void onResume()
	{
		super.onResume();
		AppContext.getInstance().Debug(LOG_TAG, "onResume: Called");
	}
}
