/*
 * Builds a settings screen in code and writes each choice straight into the shared settings object
 * m_Inst.m_sett. A top row holds back and help buttons. The centred body has two columns: the
 * first holds a camera image size spinner, and the second holds detection sensitivity and PDF
 * quality spinners plus a search-in-text checkbox. Each control starts from the value in the
 * settings. Button and checkbox clicks, spinner selections and item clicks all go to ApplyCommand,
 * which switches on the control's id and takes the position or checked state as the new value.
 */
package com.quavibex.android.scanner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavibex.android.utils.AppUtils;
import com.quavibex.android.utils.ImageBut;

public class UIAppSettings extends Activity implements OnClickListener, OnItemClickListener, OnItemSelectedListener {
	final String LOG_TAG = "ScannerPDF::UIAppSettings"; 
	AppContext m_Inst = AppContext.getInstance();

	final static int idTop = 2001;

	/**
	 * Top-row buttons get idButBack + index, so back is 1501 and help is 1502; the two constants
	 * must stay consecutive.
	 */
	final static int idButBack = 1501;
	final static int idButHelp = 1502;
	/**
	 * A control's id is the only thing that routes its callback in ApplyCommand, so these values
	 * must stay distinct from each other and from the button ids.
	 */
	final static int idCameraSystem = 1003;
	final static int idCameraFlash = 1005;
	final static int idCameraPicSize = 1004;
	final static int idDetectionSensitivity = 1002;
	final static int idSearchText = 1007;
	final static int idOtherSounds = 1008;
	final static int idOtherDebug = 1009;
	final static int idPDFQuality = 1006;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		// As on any activity, the feature request must come before setContentView, or the
		// framework throws.
		requestWindowFeature( android.view.Window.FEATURE_NO_TITLE);
		AppContext.getInstance().InitGUIFrame(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		int pad = m_Inst.Scale(10);
		
		//--- Frame
		RelativeLayout panel = new RelativeLayout(this);
		panel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		panel.setPadding(pad,pad,pad,pad);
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

		int arrIconButs[] = {
				R.drawable.but_back, 		R.drawable.but_help
		}; 
		int arrCaptions[] = { R.string.S112, R.string.S113 };

		ImageBut ib;
		for (int i = 0; i < arrIconButs.length; i++) {
			ib = new ImageBut(this, arrIconButs[i], false, m_Inst.Scale(Constants.BUTSIZE), m_Inst.Scale(Constants.BUTSIZE));
			ib.setOnClickListener(this);
			ib.setId(idButBack+i);
			
			// Equal weights split the top row's width evenly between the two buttons.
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
		
		LinearLayout panelH;
		panelH = new LinearLayout(this);
		panelH.setOrientation(LinearLayout.HORIZONTAL);
		// The body is centred both vertically and horizontally in the frame, whatever size its
		// columns take.
		AppUtils.AddView(panel, panelH, LayoutParams.WRAP_CONTENT, 		LayoutParams.WRAP_CONTENT, 		new int[][] {{RelativeLayout.CENTER_VERTICAL},{RelativeLayout.CENTER_HORIZONTAL}}, -1, -1);
		
		{
			LinearLayout panelV1 = new LinearLayout(this);
			panelV1.setOrientation(LinearLayout.VERTICAL);
			panelH.addView(panelV1);
			{
				TextView tv = new TextView(this);
				AppUtils.GUISetTextProps(tv, R.string.S055, Constants.m_nTextSizeBig);
				panelV1.addView(tv);

				TextView tv2 = new TextView(this);
				AppUtils.GUISetTextProps(tv2, R.string.S078, Constants.m_nTextSizeMedium);
				panelV1.addView(tv2);
				
				// Spinner positions 0 to 2 are the values passed to setCameraImageSize, so the
				// order of these three strings fixes the stored codes.
				String []arstrImgSize = { 	getResources ().getString (R.string.S056), getResources ().getString (R.string.S057), getResources ().getString (R.string.S058)};
			    ArrayAdapter<String> adapterSens = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arstrImgSize);
			    // Drop-down rows use the platform single-choice layout, which marks the current
			    // entry with a radio button.
			    adapterSens.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

			    Spinner spimg = new Spinner(this);
			    spimg.setAdapter(adapterSens);
			    spimg.setId(idCameraPicSize);
			    // The listener is attached before setSelection, and the Spinner still reports its
			    // initial selection once laid out. ApplyCommand then receives the value already
			    // stored and writes nothing, thanks to its equality check.
			    spimg.setOnItemSelectedListener(this);
			    panelV1.addView(spimg);
			    spimg.setSelection(m_Inst.m_sett.getCameraImageSize());

			}
			
			LinearLayout panelV2 = new LinearLayout(this);
			// Left padding of eight times the frame padding separates the second column from the
			// first.
			panelV2.setPadding(pad * 8, 0, 0, 0);
			panelV2.setOrientation(LinearLayout.VERTICAL);
			panelH.addView(panelV2);
			{
				TextView tv = new TextView(this);
				AppUtils.GUISetTextProps(tv, R.string.S051, Constants.m_nTextSizeBig);
				panelV2.addView(tv);

				TextView tv2 = new TextView(this);
				AppUtils.GUISetTextProps(tv2, R.string.S102, Constants.m_nTextSizeMedium);
				panelV2.addView(tv2);
				
				// As with image size, positions 0 to 2 map directly to the stored sensitivity
				// value.
				String []arstrSensitiv = { 	getResources ().getString (R.string.S052), getResources ().getString (R.string.S053), getResources ().getString (R.string.S054)};

			    ArrayAdapter<String> adapterSens = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arstrSensitiv);
			    adapterSens.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

			    Spinner spinner = new Spinner(this);
			    spinner.setAdapter(adapterSens);
			    spinner.setId(idDetectionSensitivity);
			    spinner.setOnItemSelectedListener(this);
			    panelV2.addView(spinner);
			    spinner.setSelection(m_Inst.m_sett.getDetectionSensitivity());
			    
				TextView tv3 = new TextView(this);
				AppUtils.GUISetTextProps(tv3, R.string.S103, Constants.m_nTextSizeMedium);
				panelV2.addView(tv3);
				
				// Positions 0 to 2 become the stored PDF quality value, in this order.
				String []arstrQuality = { 	getResources ().getString (R.string.S104), getResources ().getString (R.string.S105), getResources ().getString (R.string.S106)};

			    ArrayAdapter<String> adapterQuality = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arstrQuality);
			    adapterQuality.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

			    Spinner spinnerQuality = new Spinner(this);
			    spinnerQuality.setAdapter(adapterQuality);
			    spinnerQuality.setId(idPDFQuality);
			    spinnerQuality.setOnItemSelectedListener(this);
			    panelV2.addView(spinnerQuality);
			    spinnerQuality.setSelection(m_Inst.m_sett.getPDFQuality());
			    
			    CheckBox ch = new CheckBox(this);
			    ch.setId(idSearchText);
			    // A click listener, not a change listener, is used, so only user taps reach
			    // ApplyCommand; the setChecked call below does not trigger it.
			    ch.setOnClickListener(this);
				AppUtils.GUISetTextProps(ch, R.string.S107, Constants.m_nTextSizeMedium);
				ch.setChecked(m_Inst.m_sett.getSearchInText());
			    panelV2.addView(ch);

			}
			
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The spinner's id picks the setting and the position is the new value. The shown entry,
		// the first child, which simple_spinner_item makes a TextView, is recoloured black on each
		// selection.
		int cmdId = parent.getId();
		((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
		ApplyCommand(parent, cmdId, position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		m_Inst.Debug(LOG_TAG, "onItemClick: ");

		// The command id is taken from the clicked row's parent, the list holding it. A missing
		// row view, or one without a parent, is ignored.
		View v = null;
		if(view != null){
			v = (View)view.getParent();
		}
		if (v != null){
			int cmdId = v.getId();
			ApplyCommand(view, cmdId, position);
		}
	}

	@Override
	public void onClick(View v) {
		m_Inst.Debug(LOG_TAG, "onClick: ");
		
		int id = v.getId();
		// Clicks carry no position, so Param is 0; the checkbox cases read isChecked from v
		// instead, and the back and help cases ignore Param.
		ApplyCommand(v, id, 0);
	}

	/**
	 * Always returns true, and the callers here ignore the result. For checkbox commands v must be
	 * the checkbox itself, because it is cast and its checked state becomes the setting.
	 */
	boolean ApplyCommand(View v, int cmdId, int Param) {
		m_Inst.Debug(LOG_TAG, "ApplyCommand:" + cmdId + " Param:" + Param);
		
		switch (cmdId) {
			case idOtherDebug:
				m_Inst.m_sett.setDebug(((CheckBox)v).isChecked());
				break;
			case idSearchText:
				m_Inst.m_sett.setSearchInText(((CheckBox)v).isChecked());
				break;
			case idOtherSounds:
				m_Inst.m_sett.setUseSounds(((CheckBox)v).isChecked());
				break;
			case idCameraSystem:
				m_Inst.m_sett.setCameraSystem(((CheckBox)v).isChecked());
				((CheckBox)findViewById(idCameraFlash)).setEnabled(!((CheckBox)v).isChecked());
				((CheckBox)findViewById(idOtherSounds)).setEnabled(!((CheckBox)v).isChecked());
				break;
			case idCameraFlash:
				m_Inst.m_sett.setCameraFlashSet(((CheckBox)v).isChecked());
				break;
			case idButBack:
				finish();
				break;
			case idButHelp:
				AppUtils.CustomMessageBox(this,getResources().getString(R.string.S086));
				break;
			case idCameraPicSize:
			{
				// Only a changed value is written, so the spinner's initial callback leaves
				// everything as is. For example, with 0 stored, picking the third entry passes 2,
				// which saves 2 and shows message S070; picking it again later finds 2 stored and
				// shows nothing.
				int nv = m_Inst.m_sett.getCameraImageSize();
				if (nv != Param){
					m_Inst.m_sett.setCameraImageSize(Param);
					if (Param >= 2)
						AppUtils.CustomMessageBox(this,getResources().getString(R.string.S070));
				}
			}
				break;
			case idDetectionSensitivity:
			{
				// This uses the same change-only write as image size, but shows no message.
				int nv = m_Inst.m_sett.getDetectionSensitivity();
				if (nv != Param)
					m_Inst.m_sett.setDetectionSensitivity(Param);
			}
				break;
			case idPDFQuality:
			{
				// This uses the same change-only write for PDF quality, with no message.
				int nv = m_Inst.m_sett.getPDFQuality();
				if (nv != Param)
					m_Inst.m_sett.setPDFQuality(Param);
			}
				break;
		}
		return true;
	}
}
