/*
 * Builds an about screen entirely in code. A gradient-backed relative layout holds a top row of
 * back and help buttons, a bottom row of five link buttons, and a middle area showing the logo and
 * the app name with the version from the shared settings. Every button sends clicks to onClick,
 * which switches on the view id set while building. Ids are a base constant plus the button's
 * index, so array order, constant values and switch cases must stay aligned. A click closes the
 * screen, shows a message box, starts a share or opens a view intent.
 */
package com.quavibex.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavibex.android.utils.AppUtils;
import com.quavibex.android.utils.ImageBut;
import com.quavibex.android.utils.ScalableImageView;

public class UIAbout extends Activity implements OnClickListener {

	final String LOG_TAG = "ScannerPDF::UIAbout"; 
	AppContext m_Inst = AppContext.getInstance();
	
	/**
	 * These ids serve only as layout anchors: the middle panel sits below idTop and above
	 * idBottom, and the version text sits below idLogo.
	 */
	final static int idTop = 2001;
	final static int idBottom = 2003;
	final static int idLogo = 2005;
	
	/**
	 * Top-row buttons get idButBack + index, so index 0 is 1501 (back) and index 1 is 1502 (help);
	 * the two constants must stay consecutive.
	 */
	final static int idButBack = 1501;
	final static int idButHelp = 1502;
	final static int idAbout   = 1001;

	/**
	 * Bottom-row buttons get idLicense + index, which gives 1002 to 1006 for license, more apps,
	 * tell a friend, like and support; each constant onClick switches on must equal one of those
	 * sums.
	 */
	final static int idLicense  = 1002;
	final static int idMoreApps = 1003;
	final static int idTellFriend = 1004;
	final static int idRegister = 1005;
	final static int idLegal = 1004;
	final static int idLike = 1005;
	final static int idSupport = 1006;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		// The feature request must come before setContentView below, or the framework throws.
		requestWindowFeature( android.view.Window.FEATURE_NO_TITLE);
		AppContext.getInstance().InitGUIFrame(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		int pad = m_Inst.Scale(10);
		
		//--- Frame
		RelativeLayout panel = new RelativeLayout(this);
		panel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		panel.setPadding(pad,pad,pad,pad);
		// A vertical gradient runs from white at the top to light grey at the bottom, behind the
		// whole screen.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.WHITE, Color.LTGRAY});
		panel.setBackgroundDrawable(gd);
		setContentView(panel);
		
		//--- Top Menu
		RelativeLayout panelHTop = new RelativeLayout(this);
		panelHTop.setId(idTop);
		panel.addView(panelHTop);
				
		LinearLayout llTopMenu = new LinearLayout(this);
		llTopMenu.setOrientation(LinearLayout.HORIZONTAL);
		AppUtils.AddView(panelHTop, llTopMenu, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[][] {{RelativeLayout.CENTER_HORIZONTAL}}, -1, -1);
		
		ImageBut ib;

		int arrIconButs[] = {
				R.drawable.but_back, 		R.drawable.but_help
		}; 
		int arrCaptions[] = { R.string.S112, R.string.S113 };
		
		for (int i = 0; i < arrIconButs.length; i++) {
			ib = new ImageBut(this, arrIconButs[i], false, m_Inst.Scale(Constants.BUTSIZE), m_Inst.Scale(Constants.BUTSIZE));
			ib.setOnClickListener(this);
			ib.setId(idButBack+i);
			
			// Weight 1.0 on each button splits the row's width equally among them.
			ib.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			TextView tv = ib.getTextView();
			{
				// One caption per button, in the same order
				tv.setText(getResources ().getString (arrCaptions[i]));
				tv.setTextSize(Constants.m_nTextSizeMedium);
				tv.setTextColor(Color.BLACK);
				tv.setTypeface(AppContext.m_Typeface);
			}
			llTopMenu.addView(ib);
		}
		
		LinearLayout panelH2 = new LinearLayout(this);
		panelH2.setId(idBottom);
		panelH2.setOrientation(LinearLayout.HORIZONTAL);
		
		int arrIconButs1[] = {
				R.drawable.but_license, 	R.drawable.but_moreapps, 		R.drawable.but_tellfriend, 		R.drawable.but_like, 			R.drawable.but_support
		}; 
		int arrCaptions1[] = { R.string.S079, R.string.S080, R.string.S081, R.string.S082, R.string.S083 };
		
		// The bound 5 must match arrIconButs1.length and arrCaptions1.length.
		for (int i = 0; i < 5; i++) {
			ImageBut cb = new ImageBut(this, arrIconButs1[i], false, m_Inst.Scale(Constants.BUTSIZE), m_Inst.Scale(Constants.BUTSIZE));

			// With i from 0 to 4 this yields 1002 to 1006; for example, i = 2 (the tell-a-friend
			// icon) gives 1004, which onClick matches as idTellFriend.
			cb.setId(idLicense+i); 
			cb.setOnClickListener(this);
			cb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			TextView tv = cb.getTextView();
			{
				// One caption per button, in the same order
				tv.setText(getResources ().getString (arrCaptions1[i]));
				tv.setTextSize(Constants.m_nTextSizeMedium);
				tv.setTextColor(Color.BLACK);
				tv.setTypeface(AppContext.m_Typeface);
			}
			panelH2.addView(cb);
		}
		// The row is anchored to the frame's bottom edge, and its id lets the middle panel stop
		// above it.
		AppUtils.AddView(panel, panelH2, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[][] {{RelativeLayout.CENTER_HORIZONTAL}, {RelativeLayout.ALIGN_PARENT_BOTTOM}}, -1, -1);
		
		//--- Middle Panel
		RelativeLayout panelMiddle = new RelativeLayout(this);
		// Both anchors are children of panel, as RelativeLayout rules require, so this panel fills
		// the gap between the top menu and the bottom row.
		AppUtils.AddView(panel, panelMiddle, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, new int[][] {{RelativeLayout.BELOW,idTop}, {RelativeLayout.ABOVE, idBottom}}, -1, -1);
		
		ScalableImageView iv;
		// The logo box is 330 by 220 before scaling and is centred in the middle panel; the
		// version text hangs beneath it through idLogo.
		iv = new ScalableImageView(this, m_Inst.Scale(330), m_Inst.Scale(220));
		iv.setImageResource(R.drawable.about_logo);  
		iv.setId(idLogo);
		AppUtils.AddView(panelMiddle, iv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[][] {{RelativeLayout.CENTER_IN_PARENT}}, -1, -1);

		TextView tv = new TextView(this);
		// The text is the app name, then " v", then the version from the shared settings, so
		// version 2.1 gives "<name> v2.1".
		AppUtils.GUISetTextProps(tv, getResources ().getString (R.string.app_name) + " v" + AppContext.getInstance().m_sett.getVersion(), Constants.m_nTextSizeMedium);
		AppUtils.AddView(panelMiddle, tv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[][] {{RelativeLayout.BELOW, idLogo}, {RelativeLayout.CENTER_HORIZONTAL}}, -1, -1);
	}
	
	@Override
	public void onResume (){
		super.onResume ();
		m_Inst.Debug(0, LOG_TAG, "onResume: Called");    		
	}
	
	@Override
	public void onClick(View v) {
		m_Inst.Debug(LOG_TAG, "onClick: ");
		
		// Ids come from the setId calls in onCreate; an id that matches no case falls through the
		// switch and does nothing.
		int id = v.getId();
		switch (id) {
			case idLicense:
				AppUtils.CustomMessageBox(this, getResources().getString(R.string.S067));
				break;
			case idButBack:
				// finish() closes this screen and returns to the activity below it on the back
				// stack.
				finish();
				break;
			case idButHelp:
				AppUtils.CustomMessageBox(this,getResources().getString(R.string.S086));
				break;
			case idMoreApps:
				// This opens an ACTION_VIEW intent, and startActivity throws
				// ActivityNotFoundException if no installed app handles the URI's scheme.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Acme")));
				break;
			case idTellFriend:
				AppUtils.initShareItent(this, null, getResources().getString(R.string.S064),getResources().getString(R.string.S065));
				break;
			case idLike:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/Acme.Apps")));
				break;
			case idSupport:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://acme.example/index.php?pid=33")));
				break;
		}
	}
}
