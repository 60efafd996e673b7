/*
 * A dialog without a title whose content is a scroll view holding a white vertical panel. The
 * panel shows a centred message above a horizontal row of buttons. The constructor builds the
 * whole tree and keeps the message view and the row; SetMessage replaces the text and each
 * setButton call appends a button. Colours, sizes and typeface come from shared app settings.
 */
package com.quavibex.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavibex.android.scanner.AppContext;
import com.quavibex.android.scanner.Constants;

public class CustomDialog extends Dialog {

	/**
	 * These static fields are set once, when the class loads, so the padding keeps the scale that
	 * applied at that moment.
	 */
	private static AppContext	m_Inst				= AppContext.getInstance();
	private static int			m_nColorBackground	= Color.WHITE;
	private static int			m_nColorText		= Constants.m_nClrTextPurple;
	private static int			m_nPadding			= m_Inst.Scale(25);
	private Context				m_context;
	private TextView			m_tvMessage;
	private LinearLayout		m_panelH;

	public void SetMessage(String text) {
		m_tvMessage.setText(text);
	}

	public void SetMessage(int resid) {
		m_tvMessage.setText(resid);
	}

	/**
	 * Each call appends a new button to the end of the row, so buttons appear in call order, and
	 * repeated calls add more buttons rather than replacing one.
	 */
	public void setButton(int butindex, String label, View.OnClickListener onClickListener) {
		Button b = new Button(m_context);
		b.setText(label);
		b.setOnClickListener(onClickListener);
		b.setTypeface(AppContext.m_Typeface);
		m_panelH.addView(b);
	}

	public void setButton(int butindex, int residlabel, View.OnClickListener listner) {
		Button b = new Button(m_context);
		b.setText(residlabel);
		b.setOnClickListener(listner);
		b.setTypeface(AppContext.m_Typeface);
		m_panelH.addView(b);
	}

	public CustomDialog(Context context) {
		super(context);

		m_context = context;
		// requestWindowFeature must run before setContentView, so the title is dropped first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScrollView vscroll = new ScrollView(context);
		setContentView(vscroll);
		vscroll.setScrollbarFadingEnabled(false);
		// With fillViewport false the panel keeps its natural height and scrolls only when its
		// content is taller than the window.
		vscroll.setFillViewport(false);
		LinearLayout panelV = new LinearLayout(context);
		panelV.setBackgroundColor(m_nColorBackground);
		panelV.setOrientation(LinearLayout.VERTICAL);
		panelV.setGravity(Gravity.CENTER_HORIZONTAL);
		panelV.setPadding(m_nPadding, m_nPadding, m_nPadding, m_nPadding);
		vscroll.addView(panelV);

		m_tvMessage = new TextView(context);
		m_tvMessage.setTextColor(m_nColorText);
		m_tvMessage.setGravity(Gravity.CENTER);
		m_tvMessage.setTextSize(Constants.m_nTextSizeMedium);
		m_tvMessage.setTypeface(AppContext.m_Typeface);
		panelV.addView(m_tvMessage);

		m_panelH = new LinearLayout(context);
		m_panelH.setOrientation(LinearLayout.HORIZONTAL);
		// Top padding only, to separate the buttons from the message.
		m_panelH.setPadding(0, m_nPadding, 0, 0);
		m_panelH.setGravity(Gravity.CENTER);
		panelV.addView(m_panelH);
	}

}
