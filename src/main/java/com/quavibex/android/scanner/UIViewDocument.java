/*
 * Shows one stored document, with its name, file size, page count and a carousel of page
 * thumbnails, and lets the user rename it, reorder, edit, view and delete pages, pick a cover
 * page, share the PDF or its text, and add a photo. Each onResume reads the document id from the
 * launching intent and calls DBDataRefresh. DBDataRefresh looks the record up in the shared
 * database held by AppContext, rebuilds the PDF when the record is flagged, and refills the
 * carousel. Page changes are written to the database, flag the PDF for rebuild, reload the
 * database with initData and then refresh the screen. Adding a photo goes through the image picker
 * and onActivityResult to UIProcessImage, and the next onResume shows the result.
 */
package com.quavibex.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.leptonica.android.WriteFile;
import com.quavibex.android.utils.AppUtils;
import com.quavibex.android.utils.CarouselDataItem;
import com.quavibex.android.utils.CarouselView;
import com.quavibex.android.utils.CarouselViewAdapter;
import com.quavibex.android.utils.CustomDialog;
import com.quavibex.android.utils.ImageBut;

import java.io.File;
import java.util.ArrayList;

public class UIViewDocument extends Activity implements OnClickListener, OnItemClickListener, TextWatcher {
	AppContext m_Inst = AppContext.getInstance();
	final String LOG_TAG = "ScannerPDF::UIViewDocument";

	/**
	 * Request code passed to the image picker and matched again in onActivityResult.
	 */
	final static int SCAN_IMAGE = 100;

	/**
	 * View ids used by the RelativeLayout rules: a panel can be placed BELOW or ABOVE another only
	 * if that one has its id set.
	 */
	final static int idTop = 101;
	final static int idBottom = 103;
	final static int idCarusel = 104;
	final static int idLeftButtons = 106;
    final static int idRightButtons = 107;
	
    /**
     * Button ids: the top and bottom button loops add the loop index to idButBack and idMoveLeft,
     * so each block must stay consecutive and in the same order as its drawable and caption
     * arrays.
     */
    final static int idMoveLeft = 1001;
    final static int idMoveRight = 1002;
    final static int idEdit = 1003;
    final static int idDelete = 1004;
    final static int idButViewImage = 1005;
    final static int idButViewText = 1006;
    final static int idButBack = 1007;
    final static int idButShare = 1008;
    final static int idButShareText = 1009;
    final static int idButSharePageText = 1011;
    final static int idButDelete = 1010;
    final static int idAddPhoto = 1012; 
    final static int idSetCover = 1013;
    final static int idDocuName = 1014;
    
	EditText m_etDocuName = null;
	TextView m_tvInfo = null;
	CarouselView m_coverFlow = null;
	CarouselViewAdapter m_carouselAdapter = null;
	
	/**
	 * Set from the intent extras on each resume and compared with DBHandle.Item.m_docid to find
	 * the record.
	 */
	int m_nDocId = -1;
	/**
	 * Zero-based index of the selected carousel page, or -1 until a document with pages has been
	 * shown.
	 */
	int m_nPageIndex = -1;	
	DBHandle.Item m_DocItem = null;
	
	boolean m_bMakePDFonResume = false;
	boolean m_bSaveonResume = false;
	
	/**
	 * Target file of the current image pick or capture, kept across recreation through
	 * onSaveInstanceState, because onActivityResult writes to it and derives the page base name
	 * from it.
	 */
	Uri scanFileUri = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		m_Inst.Debug(0,LOG_TAG,"onCreate ");
		// A screen recreated while the camera or picker is open gets its target path back.
		if (savedInstanceState != null)
			scanFileUri = savedInstanceState.getParcelable("scanFileUri");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppContext.getInstance().InitGUIFrame(this);	
		// Keeps the keyboard hidden on entry even though the name field is editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			          
        int padding = m_Inst.Scale(10);
        RelativeLayout panel = new RelativeLayout(this);  
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        panel.setLayoutParams(lp);
        panel.setPadding(padding, padding, padding, padding);
        // White-to-light-gray vertical gradient behind the whole screen.
        panel.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {Color.WHITE, Color.LTGRAY}));                     
        setContentView(panel);  
        
        //Top panel:        
        RelativeLayout panelHTop = new RelativeLayout(this);
        panelHTop.setId(idTop);
        panel.addView(panelHTop);
        
        //Name of Document and info text
        m_etDocuName =  new EditText(this);
        m_etDocuName.setHint(getResources().getString(R.string.S012));
        m_etDocuName.setSingleLine();
        m_etDocuName.setId(idDocuName);
        m_etDocuName.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_etDocuName.setTextColor(Color.BLACK);
        m_etDocuName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_edit, 0, 0, 0);
        m_etDocuName.addTextChangedListener(this);
        // The name comes from the database on each resume; a restored one would be saved before
        // the document is loaded.
        m_etDocuName.setSaveEnabled(false);
        // The name field sits at the top right, and the top button row is placed LEFT_OF it, so
        // the two share one row.
        AppUtils.AddView(panelHTop, m_etDocuName, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[][]{ { RelativeLayout.ALIGN_PARENT_RIGHT } }, -1, -1);
           
        //top button back share sharetext delete 
        LinearLayout llTopMenu = new LinearLayout(this);
        llTopMenu.setOrientation(LinearLayout.HORIZONTAL);       		       
		int[] ia_bimg = new int[]{ R.drawable.but_back, 
								   R.drawable.but_share,
								   R.drawable.but_sharetext,
								   R.drawable.but_docdelete, };
		int[] ia_captions = new int[]{ R.string.S108, R.string.S109, R.string.S110, R.string.S111 };
		
		for(int i = 0; i < ia_bimg.length; i++) {
			ImageBut b = new ImageBut(this, ia_bimg[i], false, m_Inst.Scale(Constants.BUTSIZE), m_Inst.Scale(Constants.BUTSIZE));
			b.setOnClickListener(this);
			b.setId(idButBack + i);			
			b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));			
			TextView tv = b.getTextView();
			// one caption per button, in the same order
			tv.setText(getResources().getString(ia_captions[i]));
			tv.setTextSize(Constants.m_nTextSizeMedium);
			tv.setTextColor(Color.BLACK);
			tv.setTypeface(AppContext.m_Typeface);	
			llTopMenu.addView(b);
		}
        // The four top buttons (back, share, share text, delete) fill the space left of the name
        // field and share it equally through their weights.
        AppUtils.AddView(panelHTop, llTopMenu, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[][]{ { RelativeLayout.CENTER_HORIZONTAL },{ RelativeLayout.ALIGN_PARENT_TOP }, {RelativeLayout.LEFT_OF, idDocuName} }, -1, -1);
		   
		m_tvInfo = new TextView(this);
		m_tvInfo.setTextSize(Constants.m_nTextSizeMedium);
		m_tvInfo.setTextColor(Color.BLACK);
		m_tvInfo.setTypeface(AppContext.m_Typeface);
		// The info line sits under the name field and shows the PDF size and page count set in
		// DBDataRefresh.
		AppUtils.AddView(panelHTop, m_tvInfo, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[][]{ { RelativeLayout.ALIGN_PARENT_RIGHT },{RelativeLayout.BELOW, idDocuName} }, -1, -1);
		
        //Bottom panel:
        LinearLayout panelHBottom = new LinearLayout(this);        
        panelHBottom.setId(idBottom);
        panelHBottom.setOrientation(LinearLayout.HORIZONTAL);
        AppUtils.AddView(panel, panelHBottom, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[][]{ { RelativeLayout.CENTER_HORIZONTAL },{ RelativeLayout.ALIGN_PARENT_BOTTOM } }, -1, -1);
        //button move left, right, edit page, delete page, view document original, view ocr text       
		int[] ia_bimg2 = new int[]{ R.drawable.but_moveleft, 
								    R.drawable.but_moveright,								   								   
								    R.drawable.but_edit,
								    R.drawable.but_delete, 								   
								    R.drawable.but_view,
								    R.drawable.but_text };
		int[] ia_captions2 = new int[]{ R.string.S042, R.string.S043, R.string.S044, R.string.S045, R.string.S046, R.string.S047 };
		for(int i = 0; i < ia_bimg2.length; i++) {
			ImageBut b = new ImageBut(this, ia_bimg2[i], false, m_Inst.Scale(Constants.BUTSIZE), m_Inst.Scale(Constants.BUTSIZE));
			b.setId(idMoveLeft + i);
			b.setOnClickListener(this);
			b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));			
			TextView tv = b.getTextView();
			// one caption per button, in the same order
			tv.setText(getResources().getString(ia_captions2[i]));
			tv.setTextSize(Constants.m_nTextSizeMedium);
			tv.setTextColor(Color.BLACK);
			tv.setTypeface(AppContext.m_Typeface);	
			panelHBottom.addView(b);
		}
		
        //Left buttons:  
        LinearLayout panelVLeft = new LinearLayout(this);  
        panelVLeft.setId(idLeftButtons);
        panelVLeft.setOrientation(LinearLayout.VERTICAL);
        // The left and right columns are bounded by the top and bottom panels, and the middle
        // panel is placed between them.
        AppUtils.AddView(panel, panelVLeft, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[][]{ { RelativeLayout.BELOW, idTop }, { RelativeLayout.ABOVE, idBottom }, { RelativeLayout.ALIGN_PARENT_LEFT } }, -1, -1);       
		ImageBut b = new ImageBut(this, R.drawable.but_cover, false, m_Inst.Scale(Constants.BUTSIZE), m_Inst.Scale(Constants.BUTSIZE));
		b.setId(idSetCover);
		b.setOnClickListener(this);
		b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));			
		TextView tv = b.getTextView();
		tv.setText(getResources().getString(R.string.S048));
		tv.setTextSize(Constants.m_nTextSizeMedium);
		tv.setTextColor(Color.BLACK);
		tv.setTypeface(AppContext.m_Typeface);	
		panelVLeft.addView(b);
		
          //Right buttons:   
        LinearLayout panelVRight = new LinearLayout(this);  
        panelVRight.setId(idRightButtons);
        panelVRight.setOrientation(LinearLayout.VERTICAL);
        AppUtils.AddView(panel, panelVRight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[][]{ { RelativeLayout.BELOW, idTop }, { RelativeLayout.ABOVE, idBottom }, { RelativeLayout.ALIGN_PARENT_RIGHT } }, -1, -1);       
		b = new ImageBut(this, R.drawable.but_addphoto, false, m_Inst.Scale(Constants.BUTSIZE), m_Inst.Scale(Constants.BUTSIZE));
		b.setId(idAddPhoto);
		b.setOnClickListener(this);
		b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));			
		tv = b.getTextView();
		tv.setText(getResources().getString(R.string.S049));
		tv.setTextSize(Constants.m_nTextSizeMedium);
		tv.setTextColor(Color.BLACK);
		tv.setTypeface(AppContext.m_Typeface);	
		panelVRight.addView(b);
		
        //Middle panel:
        RelativeLayout panelMiddle = new RelativeLayout(this); 
        // The middle panel fills whatever space the four surrounding panels leave, and the
        // carousel is centered inside it.
        int[][] mid_rules = new int [][]{ {RelativeLayout.BELOW,idTop}, {RelativeLayout.ABOVE,idBottom}, {RelativeLayout.LEFT_OF, idRightButtons}, {RelativeLayout.RIGHT_OF, idLeftButtons} };
        AppUtils.AddView(panel, panelMiddle, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, mid_rules, -1, -1);
            
        //Carousel that holds document pages:
        m_coverFlow = new CarouselView(this);
        m_coverFlow.setId(idCarusel);        
        // Negative spacing makes neighbouring thumbnails overlap; the overlap is 150 before
        // scaling.
        m_coverFlow.setSpacing(m_Inst.Scale(150) * -1);
        m_coverFlow.setAnimationDuration(1000);
        m_coverFlow.setOnItemClickListener(this);
        int[][] carousel_rules_mid = new int [][]{ {RelativeLayout.CENTER_IN_PARENT} };
        AppUtils.AddView(panelMiddle, m_coverFlow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, carousel_rules_mid, -1, -1);
	}

	@Override
	public void onRestart()
	{
	   super.onRestart();
	   m_Inst.Debug(0,LOG_TAG,"onRestart: Called");
	}
	@Override
	public void onStop()
	{
	   super.onStop();
	   m_Inst.Debug(0,LOG_TAG,"onStop: Called");		
	}	
	@Override
	public void onStart()
	{
	   super.onStart();
	   m_Inst.Debug(0,LOG_TAG,"onStart: Called");		   
	   // Called again on each start, so the shared GUI frame points to this activity whenever it
	   // becomes visible.
	   AppContext.getInstance().InitGUIFrame(this);  
	}

	@Override
	public void onResume()
	{
	   super.onResume();
	   m_Inst.Debug(0,LOG_TAG,"onResume: Called");
         // Re-read on every resume so a return from UIProcessImage or the picker shows the current
         // database state; this needs the intent to carry the DOCUMENT_ID extra.
         m_nDocId = getIntent().getExtras().getInt(Constants.DOCUMENT_ID);
         m_Inst.Debug(0,LOG_TAG,"onResume: Opened document index:" + m_nDocId);
	    DBDataRefresh();
	}
	/**
	 * Rebuilds all shown state from the in-memory database list; if no record matches m_nDocId,
	 * the screen keeps its previous content.
	 */
	private void DBDataRefresh() {
		m_Inst.Debug(0, LOG_TAG,"DBDataRefresh call.");
		
		// Cleared first so that a failed search leaves null and not a stale record.
		m_DocItem = null;
		for(DBHandle.Item item : m_Inst.m_db.m_items) {
			if (item.m_docid == m_nDocId) {
				m_DocItem = item;
				break;
			}
		}
		 
		if (m_DocItem != null) {						
			// A remake flag of 1 means the pages changed since the PDF was last built. The
			// per-page files from getFile(5, …) are joined in page order into the document path.
			if (m_DocItem.m_remakepdf == 1) {
				if (m_DocItem.pages.size() > 0) {
					//make pdf file
					String[] saPages= new String[m_DocItem.pages.size()];					
					for(int i = 0; i< m_DocItem.pages.size(); i++) {
						saPages[i] =  AppUtils.getFile(5, m_DocItem.pages.get(i).m_path);
						m_Inst.Debug(LOG_TAG,"DBDataRefresh add page:" + saPages[i]);
					}	
					m_Inst.Debug(LOG_TAG,"DBDataRefresh save to:" + m_DocItem.m_path);
					WriteFile.saConcatenatePdf(saPages, m_DocItem.m_path);									
				}	
				// The flag is cleared in the database and in the in-memory record, so the next
				// refresh does not rebuild again; with zero pages it is cleared without writing
				// any file.
				m_Inst.m_db.updateItemRemake( m_nDocId, 0);				
				m_DocItem.m_remakepdf = 0;
			}
			
				
			
	         ArrayList<CarouselDataItem> Docus = new ArrayList<CarouselDataItem>();
	         int count = 0;
	         for(DBHandle.Page p : m_DocItem.pages) {
	        	 // The postfix count++ gives zero-based ids, which onItemClick turns back into
	        	 // m_nPageIndex, while the caption uses the incremented value, so the first page
	        	 // (id 0) is labelled with the number 1.
	        	 CarouselDataItem docu = new CarouselDataItem(count++, AppUtils.getFile(3,p.m_path), 0, getResources().getString(R.string.S034) + " " + count , "");
	        	 Docus.add(docu);
	         }     			
	         m_carouselAdapter = new CarouselViewAdapter(this,Docus, m_Inst.Scale(400), m_Inst.Scale(300), false);
	         m_coverFlow.setAdapter(m_carouselAdapter); 	   
	         if (Docus.size() > 0) {
	             // Each refresh selects the last page. After a move or delete the selection
	             // therefore jumps to the end and does not follow the page that changed.
	             m_nPageIndex = Docus.size() - 1;
	             m_coverFlow.setSelection(m_nPageIndex);         
	         }
	         // setText fires afterTextChanged, so every refresh writes the loaded name back to the
	         // database through saveDocument.
	         m_etDocuName.setText(m_DocItem.m_name);
	         File f = new File(m_DocItem.m_path);
	         // The size uses integer division and strict comparisons. For example 1,572,864 bytes
	         // shows 1MB, 2,048 bytes shows 2KB, and exactly 1,048,576 bytes shows 1024KB. A
	         // missing file has length 0 and shows 0B.
	         if (f.length() > 1048576) {
	        	 m_tvInfo.setText(getResources().getString(R.string.S036) + " " + (f.length() / 1048576)+ "MB" + " Pages:" + m_DocItem.pages.size());
	         }
	         else
	         if (f.length() > 1024) {
	        	 m_tvInfo.setText(getResources().getString(R.string.S036) + " " + (f.length() / 1024)+ "KB" + " Pages:" + m_DocItem.pages.size());
	         }
	         else {	        	
	        	 m_tvInfo.setText(getResources().getString(R.string.S036) + " " + f.length()+ "B" + " Pages:" + m_DocItem.pages.size());
	         }
		} 
	}
	@Override
	public void onPause()
	{
	   super.onPause();
	   m_Inst.Debug(0,LOG_TAG,"onPause: Called");
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	   super.onSaveInstanceState(outState);
	   // Pairs with the restore at the start of onCreate.
	   outState.putParcelable("scanFileUri", scanFileUri);
	}
	@Override
	public void onDestroy()
	{
	   super.onDestroy();
	   m_Inst.Debug(0,LOG_TAG,"onDestroy: Called");
	   // Clears the shared GUI reference that InitGUIFrame sets in onCreate and onStart.
	   AppContext.getInstance().m_GUI = null;		   
	}	

	/**
	 * Runs on each text change through afterTextChanged, so every keystroke updates the in-memory
	 * record and the database row; it needs m_DocItem to be loaded.
	 */
	private void saveDocument() {
		m_Inst.Debug(LOG_TAG,"saveDocument call.");						
		String szDocName = m_etDocuName.getEditableText().toString();
		m_DocItem.m_name = szDocName;
		m_Inst.m_db.updateItemName(m_DocItem.m_docid, m_DocItem.m_name);
	}    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {	 
        return super.onKeyDown(keyCode, event);
	}	
	private void exitDocument() {
        m_Inst.Debug(LOG_TAG,"exitDocument call.");    
		finish();	
	}	
	/**
	 * Deletes the six files derived from the page base path. Each result is only logged, so a file
	 * that is missing or cannot be deleted does not stop the others.
	 */
	private void deletePageFiles(DBHandle.Page page) {
		m_Inst.Debug(LOG_TAG,"deletePageFiles call.");
			  		
		String basePath = page.m_path;						
     	String szImgOrigPath = AppUtils.getFile(1, basePath);
     	String szImgWorkPath = AppUtils.getFile(2, basePath);		        		
     	String szImgProPath = AppUtils.getFile(4, basePath);		        		
     	String szImgPDFPath = AppUtils.getFile(5, basePath);		        		
     	String szImgThumbPath = AppUtils.getFile(3, basePath);
		String szImgOCRTextPath = AppUtils.getFile(6, basePath);

		m_Inst.Debug(LOG_TAG,"BasePath:" + page.m_path);
		File file = new File(szImgOrigPath);
        boolean res = file.delete();
        m_Inst.Debug(LOG_TAG,"1 Deleted:" + res + " file:" + szImgOrigPath);
		        
		file = new File(szImgWorkPath);
        res = file.delete();
        m_Inst.Debug(LOG_TAG,"2 Deleted:" + res + " file:" + szImgWorkPath);
                        
		file = new File(szImgProPath);
        res = file.delete();
        m_Inst.Debug(LOG_TAG,"3 Deleted:" + res + " file:" + szImgProPath);

		file = new File(szImgPDFPath);
        res = file.delete();
        m_Inst.Debug(LOG_TAG,"4 Deleted:" + res + " file:" + szImgPDFPath);
              
		file = new File(szImgThumbPath);
        res = file.delete();
        m_Inst.Debug(LOG_TAG,"5 Deleted:" + res + " file:" + szImgThumbPath);
              
		file = new File(szImgOCRTextPath);
		res = file.delete();
		m_Inst.Debug(LOG_TAG,"6 Deleted:" + res + " file:" + szImgOCRTextPath);
		      
	}	
	/**
	 * Removes the PDF, every page's files and the database rows, then reloads the database. The
	 * record is not used again after this, and the caller finishes the activity.
	 */
	private void deleteDocumentNoPrompt() {
		m_Inst.Debug(LOG_TAG,"deleteDocumentNoPrompt call.");
		//Delete files also:
		int index = m_DocItem.m_docid;
		
        m_Inst.Debug(0,LOG_TAG, "deleteDocumentNoPrompt called for:" + index + " Name:" + m_DocItem.m_name);
        
        File file = new File(m_DocItem.m_path);
        boolean res = file.delete();
        m_Inst.Debug(0,LOG_TAG, "deleteDocumentNoPrompt delete PDF:" + res);
        
        for(DBHandle.Page page : m_DocItem.pages) {        
    		deletePageFiles(page);    		
     	}
     		
        m_Inst.m_db.deleteItemIndexWithPages(index);
        m_Inst.m_db.initData();
               
	}
	private void deleteDocument() {
		m_Inst.Debug(LOG_TAG,"deleteDocument call.");
     
        final CustomDialog dia = new CustomDialog(this);
        dia.SetMessage(R.string.S032);
        // OK deletes and finishes the activity because there is no document left to show. Cancel
        // only closes the dialog.
        dia.setButton(0, android.R.string.ok, new View.OnClickListener() {
                    public void onClick(View v){
                        dia.cancel(); 
                        deleteDocumentNoPrompt();
                        finish();
                    }
        });
        dia.setButton(1, android.R.string.cancel, new View.OnClickListener() {
                    public void onClick(View v){
                        dia.cancel(); 
                    }
        });
        dia.show();		
	}
	/**
	 * Deletes the selected page's database row, not its files. Cover index rule: if the cover is
	 * at or after the deleted page it moves back one, floored at 0. Example: cover 2 with page 1
	 * deleted gives cover 1, and cover 0 with page 0 deleted stays 0.
	 */
	private void deleteCurrentPageNoPrompt() {
		m_Inst.Debug(LOG_TAG,"deleteCurrentPageNoPrompt call.");
		if (m_DocItem.m_coverpageindex >= m_nPageIndex) {
			//reduce by 1...
			if (m_DocItem.m_coverpageindex > 0) { 
				m_DocItem.m_coverpageindex--;
			}
			else {
				m_DocItem.m_coverpageindex = 0;
			}
			m_Inst.m_db.updateItemCoverPageIndex(m_nDocId, m_DocItem.m_coverpageindex);			
		}
		// Read after the cover update but before initData, because initData reloads the list that
		// m_DocItem came from.
		DBHandle.Page currentPage =  m_DocItem.pages.get(m_nPageIndex);
		m_Inst.m_db.deletePage(m_nDocId, currentPage.m_path);
		// mark the PDF for rebuild
		m_Inst.m_db.updateItemRemake(m_nDocId, 1);				
		// Reloads the database and then the screen so the rebuilt PDF and the shorter carousel are
		// shown.
		m_Inst.m_db.initData();	
		DBDataRefresh();		
	}

	private void deleteCurrentPage() {
		m_Inst.Debug(LOG_TAG,"deleteCurrentPage call.");  
        final CustomDialog dia = new CustomDialog(this);
        // The prompt shows the 1-based page number, so index 2 reads as page 3.
        dia.SetMessage(getResources().getString(R.string.S035) + " " + (m_nPageIndex + 1) + "?");
        dia.setButton(0, android.R.string.ok, new View.OnClickListener() {
                    public void onClick(View v){
                        dia.cancel();                         
                        deleteCurrentPageNoPrompt();
                    }
        });
        dia.setButton(1, android.R.string.cancel, new View.OnClickListener() {
                    public void onClick(View v){
                        dia.cancel(); 
                    }
        });
        dia.show();    
	}	
	/**
	 * direction is -1 or 1. The guard ignores a move past either end, for example left from page 0
	 * or right from the last page.
	 */
	private void moveCurrentPage( int direction) {
		m_Inst.Debug(LOG_TAG,"moveCurrentPageLeft call:" + m_nPageIndex);
		int currentPageId;
		int otherPageId;
			
		if ((m_nPageIndex > 0 && direction == -1) || (m_nPageIndex < (m_DocItem.pages.size() - 1) && direction == 1)) {
			DBHandle.Page currentPage =  m_DocItem.pages.get(m_nPageIndex);
			DBHandle.Page otherPage = m_DocItem.pages.get(m_nPageIndex + direction);
			currentPageId = currentPage.m_pageid;
			otherPageId = otherPage.m_pageid;
			
			//Update cover page index...
			if (m_DocItem.m_coverpageindex == m_nPageIndex) {
				m_DocItem.m_coverpageindex = m_nPageIndex + direction;
				m_Inst.m_db.updateItemCoverPageIndex(m_nDocId, m_DocItem.m_coverpageindex);
			}
			else
			if (m_DocItem.m_coverpageindex == (m_nPageIndex + direction)) {
				m_DocItem.m_coverpageindex = m_nPageIndex;
				m_Inst.m_db.updateItemCoverPageIndex(m_nDocId, m_DocItem.m_coverpageindex);
			}
			//swap paths
			m_Inst.m_db.updatePagePath(m_nDocId,currentPageId, otherPage.m_path);
			m_Inst.m_db.updatePagePath(m_nDocId,otherPageId, currentPage.m_path);
			// each page's OCR state goes with its path
			m_Inst.m_db.updatePageOCR(m_nDocId, currentPageId, otherPage.m_ocr);
			m_Inst.m_db.updatePageOCR(m_nDocId, otherPageId, currentPage.m_ocr);
			// mark the PDF for rebuild
			m_Inst.m_db.updateItemRemake(m_nDocId, 1);				
			m_Inst.m_db.initData();	
			DBDataRefresh();
		}
	
	}			
	
	@Override
	public void onClick(View v)	{
		int id = v.getId();

		switch (id) {
		case idButBack:
			exitDocument();
		break;
		case idButShare:
         //display share GUI
         AppUtils.initShareItent(this, m_DocItem.m_path, Constants.DOCUMENT_TITLE, "Document created with Scanner PDF for Android, available on http://www.docscan.example ");             		   
		break;
		case idButShareText:
			//check if all pages have ocr text
			DBDataRefresh();			
			int ocr_count = 0;			
			for(DBHandle.Page page : m_DocItem.pages) {	
				if (page.m_ocr == 1) {
					ocr_count++;
				}				
			}
			//if not all pages have text -> show message and exit
			if (ocr_count != m_DocItem.pages.size()) {
				AppUtils.CustomMessageBox(this, getResources().getString(R.string.S099));

				break;				
			}
			// The shared text file is expected next to the PDF, at its path with ".txt" appended.
			String ocrTxtFile = m_DocItem.m_path + ".txt"; 			
			AppUtils.initShareItent(this, ocrTxtFile, Constants.DOCUMENT_TITLE, "Document created with Scanner PDF for Android, available on http://www.docscan.example ");             		   
		break;
		case idButDelete:
			deleteDocument();
		break;
		case idMoveLeft:			
			moveCurrentPage(-1);
		break;
		case idMoveRight:
			moveCurrentPage(1);
		break;
		case idEdit:
			Intent i = new Intent(this, UIProcessImage.class);    
			Bundle bundle = new Bundle();
			// UIProcessImage gets the page's base path, the document id and the page id for the
			// selected page.
			bundle.putString(Constants.IMAGE_PATH_INTENT, m_DocItem.pages.get(m_nPageIndex).m_path);		
			bundle.putInt(Constants.DOCUMENT_ID, m_nDocId);
			bundle.putInt(Constants.PAGE_ID, m_DocItem.pages.get(m_nPageIndex).m_pageid);
			i.putExtras(bundle);
			startActivity(i);					
		break;
		case idDelete:
			// Deleting the only page deletes the whole document, so a document never keeps zero
			// pages.
			if (m_DocItem.pages.size() == 1) {
				deleteDocument();
			}
			else {
				deleteCurrentPage();
			}
			break;
		case idButViewImage:			
			String path = AppUtils.getFile(4, m_DocItem.pages.get(m_nPageIndex).m_path);			
			m_Inst.Debug(LOG_TAG,path);	    
		    Intent intent = new Intent(Intent.ACTION_VIEW);		   
		    // Opens the selected page's getFile(4, …) image as a file URI in an external image
		    // viewer.
		    intent.setDataAndType(Uri.parse("file://"+path), "image/*");
		    startActivity(intent);						
		break;
		case idButViewText:			
			String ocr_path = AppUtils.getFile(6, m_DocItem.pages.get(m_nPageIndex).m_path);			
		   m_Inst.Debug(LOG_TAG,ocr_path);	    
		   Intent iv = new Intent(Intent.ACTION_VIEW);		   
		   // Opens the selected page's getFile(6, …) text file as plain text in an external
		   // viewer.
		   iv.setDataAndType(Uri.parse("file://"+ocr_path), "text/plain");
		   startActivity(iv);		
		break;
		case idSetCover:
			// The cover index is saved in the database and in the in-memory record, and the toast
			// shows the 1-based page number.
			m_Inst.m_db.updateItemCoverPageIndex(m_DocItem.m_docid, m_nPageIndex);
			m_DocItem.m_coverpageindex = m_nPageIndex;
			Toast.makeText(this, getResources().getString(R.string.S033) + " (" + getResources().getString(R.string.S034) + " " + (m_nPageIndex + 1) + ")", Toast.LENGTH_SHORT).show();
			m_Inst.m_db.initData();	
		break;
		case idAddPhoto:
			
			// Keeps the target URI returned by the picker helper; onActivityResult writes to it
			// and derives the page base name from it.
			scanFileUri = AppUtils.openImagePicker(this, SCAN_IMAGE);
		break;
		default:
			//nothing
			break;
		}
	}	
	@Override//Carousel
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		m_Inst.Debug(LOG_TAG,"Carousel onItemClick:" + position + " " + id);
		// Looks the item up by row id. Its id is the page index assigned in DBDataRefresh.
		CarouselDataItem selection = (CarouselDataItem) m_carouselAdapter.getItem((int) id);
		if (selection != null) {										
			m_nPageIndex = selection.getId();
			m_Inst.Debug(LOG_TAG,"onItemClick item index:" + m_nPageIndex);						
		}		
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)	{
		case SCAN_IMAGE:				
			// ResultCode will be RESULT_CANCELED if the user did not
			// actually take a picture, e.g. if they pressed the back
			// button.
			if(resultCode == RESULT_OK)	{
				boolean isCamera;
				// No result intent, or a result with the capture action, is treated as a camera
				// shot already written to scanFileUri. A result without an action is treated as a
				// gallery pick that must be copied there.
				if (data == null) {
					isCamera = true;
				}
				else {
					final String action = data.getAction();
					if(action == null) {
						isCamera = false;
					} else {
						isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}
				
				if (!isCamera) {
					//First try get path directly from what we got...
					String imagePath = AppUtils.getImagePath3(this, data.getData());					
					m_Inst.Debug(LOG_TAG,"imgPath3:" + imagePath);
					if (imagePath == null || !AppUtils.fileExists(imagePath)) {
						imagePath = AppUtils.getImagePath4(this, data.getData());					
						m_Inst.Debug(LOG_TAG,"imgPath4:" + imagePath);	
					}
					if (imagePath == null || !AppUtils.fileExists(imagePath)) {
						imagePath = AppUtils.getImagePath1(this, data.getData());					
						m_Inst.Debug(LOG_TAG,"imgPath1:" + imagePath);	
					}
					if (imagePath == null || !AppUtils.fileExists(imagePath)) {
						imagePath = AppUtils.getImagePath2(this, data.getData());					
						m_Inst.Debug(LOG_TAG,"imgPath2:" + imagePath);	
					}
					m_Inst.Debug(LOG_TAG,"Load from:" + imagePath);	
					
					// The picked image is loaded at the work image size from settings; a null
					// bitmap is reported as a memory error and the step to UIProcessImage is
					// skipped.
					Bitmap bmp = AppUtils.LoadImageGivenSize(imagePath,m_Inst.m_sett.getWorkImageSize().x, m_Inst.m_sett.getWorkImageSize().y);
					if (bmp == null) {
						m_Inst.Debug(0, LOG_TAG,"Selected image not loaded.");
						m_Inst.MemoryError(this, false);  
						break;
					}
					m_Inst.Debug(LOG_TAG,"Bitmap size:" + bmp.getWidth() + "x" + bmp.getHeight());					
					// Writes the copy as JPEG at quality 90 to the same file a camera shot would
					// have used, so both sources continue the same way below.
					AppUtils.SaveBitmap2JPGFile(bmp, scanFileUri.getPath(), 90);
					bmp.recycle();
				}

				Intent i = new Intent(this, UIProcessImage.class);    
				Bundle bundle = new Bundle();
				// Removes the ".ori.jpg" part to get the page base name, so "/x/p1.ori.jpg"
				// becomes "/x/p1". Unlike the edit button, no page id is passed.
				String basename = scanFileUri.getPath().replace(".ori.jpg", "");
				bundle.putString(Constants.IMAGE_PATH_INTENT, basename);
				bundle.putInt(Constants.DOCUMENT_ID, m_nDocId);
				i.putExtras(bundle);
				startActivity(i);
			}
			break;
		}		
	}		
	@Override
	public void afterTextChanged(Editable s) {
		m_Inst.Debug(LOG_TAG,"afterTextChanged:" + s.toString());
		// Saves after each edit, including the setText made by DBDataRefresh.
		saveDocument();
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		// ignore
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
			
}
