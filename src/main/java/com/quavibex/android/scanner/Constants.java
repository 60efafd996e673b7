/*
 * Shared keys, sizes and colours for the scanner UI. The scaled shadow, padding and corner radius
 * are computed once, when the class first initialises, through AppContext's Scale. They therefore
 * depend on the frame scale at that moment and come out 0 if InitGUIFrame has not run yet.
 */
package com.quavibex.android.scanner;

import android.graphics.Color;

public class Constants 
{
	public static AppContext m_Inst = AppContext.getInstance();
	
	 /**
	  * Keys used to pass the open document and page ids between screens.
	  */
	 public static final String DOCUMENT_ID = "opened_doc_id";
	 public static final String PAGE_ID = "opened_page_id";
	 public static final String DOCUMENT_TITLE ="Scanner PDF Document";
	 public static final String DOCUMENT_TEXT_DETAILS = "Document created with Scanner PDF for Android, available on http://www.vendor.example ";
	 public static final int PDF_DPI = 300;
	 public static final int FOCUS_ANIMATION_DURATION 				= 1000;
	 public static final int THUMB_MAX_HEIGHT 						= 120;
	 public static final int THUMB_MAX_WIDTH 						= 160;
	 public static final int m_nCardWhitePadding 					= 0;
	 public static final String IMAGE_PATH_INTENT  					= "image_path";

	 
	 /**
	  * Example: at frame scale 1.125 these become 5, 34 and 23.
	  */
	 public static final int m_nSmallShadow 						= Constants.m_Inst.Scale(4);
	 public static final int m_nCornerPaddings 						= Constants.m_Inst.Scale(30);
	 public static final int m_nRoundCornerRadius 					= Constants.m_Inst.Scale(20);
	 
	 
	 // Colors
	 public static final int m_nClrTextBlack 	= 0xFF000000;
	 public static final int m_nClrTextPurple = Color.rgb(120, 60, 95);
	 
	 
	 public static final int m_nTextSizeMedium 	= 17;
	 public static final int m_nTextSizeBig 	= 21;
	 public static final int m_nTextSizeSmall 	= 10;	

	 public static final int BUTSIZE = 70;
}
