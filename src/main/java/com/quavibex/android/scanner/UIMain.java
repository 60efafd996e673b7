/*
 * UIMain builds its whole screen in code: a top panel with a logo and a search field, a bottom row
 * of three buttons, and a document carousel stretched between them. Each resume rebuilds the
 * carousel from the shared AppContext database, showing each document that has pages through its
 * cover page, and typing in the search field filters that carousel's adapter. Tapping a carousel
 * item opens UIViewDocument with the item's document id. The camera button asks AppUtils for an
 * image picker and keeps the returned target Uri in scanFileUri, which survives recreation through
 * the saved-state bundle and is read in onActivityResult to hand a base path to UIProcessImage.
 */
package com.quavibex.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavibex.android.utils.AppUtils;
import com.quavibex.android.utils.CarouselDataItem;
import com.quavibex.android.utils.CarouselView;
import com.quavibex.android.utils.CarouselViewAdapter;
import com.quavibex.android.utils.ImageBut;
import com.quavibex.android.utils.ScalableImageView;

import java.util.ArrayList;

/*
 * UIMain - main application feature window
 */
public class UIMain extends Activity implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener
{
	/**
	 * Shared singleton; onCreate registers this activity in it as m_GUI, and onDestroy clears that
	 * field.
	 */
	AppContext				m_Inst = AppContext.getInstance();
	final String			LOG_TAG = "ScannerPDF::UIMain";
	/**
	 * These three ids must stay consecutive, because the loop in onCreate gives button i the id
	 * idScanPhoto + i: index 0 (camera) gets 1001, index 1 (settings) 1002 and index 2 (about)
	 * 1003, and onClick switches on exactly these values.
	 */
	static final int		idScanPhoto = 1001;
	static final int		idSettings = 1002;
	static final int		idAbout = 1003;

	/**
	 * Request code passed to the image picker and matched again in onActivityResult.
	 */
	static final int		SCAN_IMAGE = 100;

	/**
	 * View ids for the top and bottom panels, so the center panel's BELOW and ABOVE rules can
	 * refer to them.
	 */
	static final int		idTop = 101;
	static final int		idBottom = 103;
	static final int		idCarusel = 104;
	
	CarouselView			m_coverFlow = null;
	CarouselViewAdapter		m_carouselAdapter = null;
	
	/**
	 * Target file for the next scan, set when the picker is opened and written to outState so a
	 * recreated activity can still finish the scan.
	 */
	Uri						scanFileUri = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // A screen recreated while the camera or gallery is open gets its target path back.
        if (savedInstanceState != null)
        	scanFileUri = savedInstanceState.getParcelable("scanFileUri");
        m_Inst.m_GUI = this;
        String sLocale = getResources().getConfiguration().locale.getDisplayName();
        m_Inst.Debug(LOG_TAG, "onCreate: interface start, locale=["+sLocale+"] "+getWindow().getAttributes().format+" TextBig:21");
    
        // Android only accepts a window feature request before any content is set, so this call
        // has to stay ahead of setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    AppContext.getInstance().InitGUIFrame(this);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		int padding = m_Inst.Scale(10);		
		
		RelativeLayout baseLayout = new RelativeLayout(this);
		baseLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		baseLayout.setPadding(padding, padding, padding, padding);
		// Vertical background gradient running from white at the top to light gray at the bottom.
		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {Color.WHITE, Color.LTGRAY});
		baseLayout.setBackgroundDrawable(gd);
		
		setContentView(baseLayout);
		
		// top panel
		RelativeLayout topLayout = new RelativeLayout(this);
		topLayout.setId(idTop);
		baseLayout.addView(topLayout);
		// logo image
		ScalableImageView iView = new ScalableImageView( this, m_Inst.Scale(300), m_Inst.Scale(80));
		iView.setImageResource( R.drawable.logo);
		AppUtils.AddView( topLayout, iView, LayoutParams.WRAP_CONTENT, m_Inst.Scale(80), new int[][] {{RelativeLayout.ALIGN_PARENT_LEFT}}, -1, -1);
		
		EditText searchText = new EditText(this);
		searchText.setHint(getResources().getString(R.string.S013));
		searchText.setSingleLine();
		searchText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		searchText.setTextColor(Color.BLACK);		
		searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_search, 0, 0, 0);
		AppUtils.AddView(topLayout, searchText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[][] {{RelativeLayout.ALIGN_PARENT_RIGHT}}, -1, -1);
		// Every keystroke reaches onTextChanged, which filters the carousel.
		searchText.addTextChangedListener(this);
		
		LinearLayout bottomLayout = new LinearLayout(this);
		bottomLayout.setId(idBottom);
		bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Parallel arrays: the same index gives a button's icon and its label, so their order must
		// match the id order of idScanPhoto, idSettings and idAbout.
		int iconsArrayImg[] = { R.drawable.but_camera, R.drawable.but_settings, R.drawable.but_about};
		int iconsArrayTxt[] = { R.string.S038, R.string.S040, R.string.S041};
		
		for (int i=0; i<iconsArrayImg.length; i++)
		{
			ImageBut but = new ImageBut(this, iconsArrayImg[i], false, m_Inst.Scale(Constants.BUTSIZE), m_Inst.Scale(Constants.BUTSIZE));
			but.setId(idScanPhoto + i);
			but.setOnClickListener(this);
			// Each button gets weight 1.0, so the row's leftover width is split equally among the
			// three buttons.
			but.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
			TextView butText = but.getTextView();
			butText.setText(getResources().getString(iconsArrayTxt[i]));
			butText.setTextSize(Constants.m_nTextSizeMedium);
			butText.setTextColor(Color.BLACK);
			butText.setTypeface(AppContext.m_Typeface);
			bottomLayout.addView(but);
		}

		// The bottom row spans the full width and is pinned to the bottom edge, horizontally
		// centered.
		AppUtils.AddView(baseLayout, bottomLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[][] {{RelativeLayout.CENTER_HORIZONTAL},{RelativeLayout.ALIGN_PARENT_BOTTOM}}, -1, -1);
		
		
		// center panel
		RelativeLayout centerLayout = new RelativeLayout(this);		
		// The rules stretch the panel between the top and bottom panels.
		AppUtils.AddView( baseLayout, centerLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, new int[][] {{RelativeLayout.BELOW, idTop}, {RelativeLayout.ABOVE, idBottom}}, -1, -1);
		m_coverFlow = new CarouselView(this);
        m_coverFlow.setId(idCarusel);
		m_coverFlow.setSpacing(-m_Inst.Scale(150));
        m_coverFlow.setAnimationDuration(1000);
        // Carousel taps are handled in onItemClick.
        m_coverFlow.setOnItemClickListener(this);
        AppUtils.AddView( centerLayout, m_coverFlow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[][] {{RelativeLayout.CENTER_IN_PARENT}}, -1, -1);
	}

	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void onStart()
	{
		AppContext.getInstance().InitGUIFrame(this);
		super.onStart();
		m_Inst.Debug(LOG_TAG, "onStart: Called");
	}
	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void onResume()
	{
		super.onResume();
		m_Inst.Debug(LOG_TAG, "onResume: Called");
        // The list is rebuilt on every resume, so documents created or removed by other screens
        // show up when the user returns here.
        ArrayList<CarouselDataItem> Docus = new ArrayList<CarouselDataItem>();
        
        for (DBHandle.Item it : m_Inst.m_db.m_items)
        	if (it.pages != null && it.pages.size()>0)
        	{
        		m_Inst.Debug(0, LOG_TAG, "m_coverpageindex:"+it.m_coverpageindex);
        		String readText = "";
        		// Document text for searching is only read when the setting is on; otherwise the
        		// item carries an empty string.
        		if (m_Inst.m_sett.getSearchInText())
        			readText = AppUtils.readTextFile(it.m_path+".txt");
        		// The cover image is the page chosen by m_coverpageindex, so that index must be
        		// valid for the document's page list.
        		CarouselDataItem docu = new CarouselDataItem(it.m_docid, AppUtils.getFile(3, it.pages.get(it.m_coverpageindex).m_path), 0L, it.m_name, readText);
        		Docus.add(docu);
        	}
        m_carouselAdapter = new CarouselViewAdapter(this,Docus, m_Inst.Scale(400), m_Inst.Scale(300), true);
        m_coverFlow.setAdapter(m_carouselAdapter);
        // Starts the selection at Integer.MAX_VALUE / 2, that is 1073741823, in the middle of the
        // index range.
        m_coverFlow.setSelection(Integer.MAX_VALUE / 2, true);
     }
	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void onPause()
	{
		super.onPause();
		m_Inst.Debug(LOG_TAG, "onPause: Called");
	}
	//---------------------------------------------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the activity is recreated.
		outState.putParcelable("scanFileUri", scanFileUri);
	}
	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		m_Inst.Debug(LOG_TAG, "onDestroy: Called");
		// called also after finish()
		AppContext.getInstance().m_GUI = null;		
	}
	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void onClick(View src)
	{
		int id = src.getId();
		switch (id) 
		{
			case idScanPhoto:
				// The Uri returned here is where the final scan image is expected, whether it
				// comes from the camera or the gallery.
				scanFileUri = AppUtils.openImagePicker(this, SCAN_IMAGE);
				break;
				
			case idSettings: 
				startActivity(new Intent(this, UIAppSettings.class));
				break;
				
			case idAbout: 
				startActivity(new Intent(this, UIAbout.class));
				break;
				
			default : break;				
		}
	}
	//---------------------------------------------------------------------------------------------------------------	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
        m_Inst.Debug(LOG_TAG, "Carousel onItemClick:" + position + " " + id);         
        // The row id is used, not the position; a null item shows a message instead of opening a
        // document.
        CarouselDataItem clickedItem = (CarouselDataItem)(m_carouselAdapter.getItem((int)id));
        if (clickedItem != null)
        {
        	m_Inst.Debug(LOG_TAG, "onItemClick item index:"+clickedItem.getId());
			Intent i = new Intent(this, UIViewDocument.class);
			Bundle extras = new Bundle();
			extras.putInt(Constants.DOCUMENT_ID, clickedItem.getId());
			i.putExtras(extras);
			startActivity(i);
        }
        else
        	Toast.makeText(this, R.string.S023, Toast.LENGTH_SHORT).show();
	}
	//---------------------------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) 
		{
	    	case SCAN_IMAGE:
			// Any result other than RESULT_OK is ignored, and no further screen is started.
			if(resultCode == Activity.RESULT_OK)
			{
				String action = null;
				boolean fromCamera = true;
				// Source detection: null data counts as camera, data with a null action counts as
				// gallery, and otherwise it counts as camera only when the action equals
				// ACTION_IMAGE_CAPTURE. For example, a gallery pick that returns an intent without
				// an action sets fromCamera to false.
				if (data == null)
					fromCamera = true;
				else
				{
					action = data.getAction();
					if (action == null)
						fromCamera = false;
					else 
						fromCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
				}
				// Picked from a gallery: resolve the file path and save a resized copy to scanFileUri
				if (!fromCamera)
				{
					String imPth;
					// Try in next order: getImagePath3(), getImagePath4(), getImagePath1() and getImagePath2()
			    	imPth = AppUtils.getImagePath3(this, data.getData());
			    	m_Inst.Debug(LOG_TAG, "imgPath3:"+imPth);
			    	// Each fallback runs only while the path is still null or names no existing
			    	// file.
			    	if (  imPth == null || !AppUtils.fileExists( imPth))
			    	{				    		
			    		imPth = AppUtils.getImagePath4(this, data.getData());
			    		m_Inst.Debug(LOG_TAG, "imgPath4:"+imPth);
			    	}
			    	if (  imPth == null || !AppUtils.fileExists( imPth))
			    	{				    		
			    		imPth = AppUtils.getImagePath1(this, data.getData());
			    		m_Inst.Debug(LOG_TAG, "imgPath1:"+imPth);
			    	}
			    	if (  imPth == null || !AppUtils.fileExists( imPth))
			    	{
			    		imPth = AppUtils.getImagePath2(this, data.getData());
			    		m_Inst.Debug(LOG_TAG, "imgPath2:"+imPth);
			    	}									    				    	
		    		m_Inst.Debug(LOG_TAG, "Load from:"+imPth);
		    		// The image is loaded at the working size from the settings, not at its full
		    		// size.
		    		Bitmap selectedImage = AppUtils.LoadImageGivenSize(imPth, m_Inst.m_sett.getWorkImageSize().x, m_Inst.m_sett.getWorkImageSize().y);
		    		if (selectedImage == null)
		    		{
		    			m_Inst.Debug(0, LOG_TAG, "Selected image not loaded.");
		    			// When loading fails, the break leaves the switch before UIProcessImage is
		    			// started.
		    			m_Inst.MemoryError(this, false);
		    			break;	// I didn't loaded the image, don't start UIProcessImage activity
		    		}
		    		m_Inst.Debug(LOG_TAG, "Bitmap size:"+selectedImage.getWidth()+"x"+selectedImage.getHeight());
		    		// Saved as JPEG at quality 90 to scanFileUri's path, so gallery picks end up
		    		// in the same file a camera capture would write.
		    		AppUtils.SaveBitmap2JPGFile(selectedImage, scanFileUri.getPath(), 90);
		    		// The pixels are released once they are on disk, since this bitmap is not used
		    		// again.
		    		selectedImage.recycle();
		    	}
		    	Intent i = new Intent(this, UIProcessImage.class);
				Bundle extras = new Bundle();
				// Removes every ".ori.jpg" from the path: for example, /x/scan1.ori.jpg becomes
				// /x/scan1, and that base path is passed on to UIProcessImage.
				String bp = scanFileUri.getPath().replace(".ori.jpg", "");					
				extras.putString(Constants.IMAGE_PATH_INTENT, bp);
				i.putExtras(extras);
				startActivity(i);
			}
		}
	}	
	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void afterTextChanged(Editable s){}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after){}
	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void onTextChanged(CharSequence srcText, int start, int before,
			int count)
	{
        m_Inst.Debug(LOG_TAG, "onTextChanged:" + srcText);         
        // Before the first onResume there is no adapter yet, so text changes are ignored until
        // then.
        if (m_carouselAdapter != null)
        	m_carouselAdapter.getFilter().filter(srcText.toString());
		
	}
}
