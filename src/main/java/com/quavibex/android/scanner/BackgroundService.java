/*
 * Long-lived service that runs OCR on every stored page still marked pending. A worker thread
 * started in onCreate reloads the database and OCRs each pending page into its own text file. It
 * then marks the page done and rebuilds a combined text file for each document that gained pages,
 * posting a toast through a main-thread Handler. Afterwards it polls once a second until Reprocess
 * raises the flag or StopWorkerThread clears the running flag.
 */
package com.quavibex.android.scanner;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.quavibex.android.utils.AppUtils;
import com.quavibex.android.utils.OPTime;

public class BackgroundService extends Service
{
	private static final String LOG_TAG = "ScannerPDF::BackgroundService";
	private AppContext m_Inst				= AppContext.getInstance();
	/**
	 * Volatile because other threads write these flags while the worker thread reads them in its
	 * loops.
	 */
	private volatile boolean reprocess 		= true;
	private volatile boolean m_bOCRRunning 	= true;
	
	/**
	 * Created when the service is constructed, so posted runnables run on that thread rather than
	 * the worker thread.
	 */
	final Handler 		m_Handler 			= new Handler();
	
	private Thread		m_hWorkerThread		= null;
	

	public void Reprocess()
	{
		reprocess = true;
	}
	
	
	@Override
    public void onCreate()
    {
    	super.onCreate();
    	AppContext.getInstance().Debug(LOG_TAG,"Service created.");
    	// Registering here lets AppContext.StartService skip a second start.
    	AppContext.getInstance().m_Service = BackgroundService.this;
    	
    	m_hWorkerThread = new Thread() 
    	{    
    		public void run() 
    		{
    			while ( m_bOCRRunning )
    			{
    				m_Inst.Debug(0,LOG_TAG,"WorkerThread called. Look at DB items.");
					WorkerThread();
					
					// Cleared after each pass so that the thread sleeps until the next Reprocess
					// call.
					reprocess = false; // reset
					
					m_Inst.Debug(0,LOG_TAG,"WorkerThread Sleeping.");
					while ( !reprocess && m_bOCRRunning )
					{
						AppUtils.Delay(1000);
					}
    			}
    		}
    	};
    	
    	m_hWorkerThread.start();
    }

	  private void WorkerThread()
	  {
			// Reloads items so that pages added since the last pass are seen.
			m_Inst.m_db.initData();
			
			int countOCRTotalPages 			= 0;
			for ( final DBHandle.Item item : m_Inst.m_db.m_items )
			{
				int countOCRPages 			= 0;
				
				for ( DBHandle.Page page : item.pages )
				{
					// Zero marks a pending page; after processing it is set to 1, whatever the OCR
					// result.
					if ( page.m_ocr == 0 )
					{
						m_Inst.Debug(0,LOG_TAG,"WorkerThread do OCR for:" + page.m_path);
			
						// The image to read and the per-page text file to write are both derived
						// from the page path.
						final String szImgProPath	= AppUtils.getFile(4,page.m_path);
						final String szImgTxtPath	= AppUtils.getFile(6,page.m_path);
						
						Bitmap bmp 					= AppUtils.LoadImageGivenSize(szImgProPath,0,0);
						String szOCRText			= null;
						
						TessBaseAPI baseApi 		= new TessBaseAPI();
					
						// Default text kept when the image fails to load or OCR returns nothing.
						// The page is still marked done, so it is not retried.
						szOCRText =  "OCR Failed for this page or no recognizable text available.";
						
						countOCRPages++;
						countOCRTotalPages++;
						
						if ( bmp == null ) {
							m_Inst.Debug(0,LOG_TAG,"Can't load BMP:" + page.m_path);
							baseApi.end();
						}
						else
						{
							m_Inst.Debug(0,LOG_TAG,"Doing OCR for page:" + page.m_pageid);
							baseApi.init(AppContext.TESS_PATH, AppContext.TESS_LANGUAGE);
						
						    baseApi.setImage(bmp);
						
						    baseApi.setPageSegMode(2);
						
						    OPTime.OPStart();
						    szOCRText = baseApi.getUTF8Text();
						    if ( szOCRText == null || szOCRText.length()==0 )
						    	szOCRText = "OCR Failed for this page or no recognizable text available.";
						    
						    m_Inst.Debug(0,LOG_TAG,"getUTF8Text time:" + OPTime.OPStop());
							baseApi.end();
						}
						
						// write tesseract output text.
						AppUtils.writeToFile(szImgTxtPath, szOCRText,false);
						// Update OCR
						m_Inst.m_db.updatePageOCR(item.m_docid, page.m_pageid, 1);
						
						m_Inst.Debug(0,LOG_TAG,"OCR complete on:" + page.m_path);
					}
				}

				// Rebuilt only when this pass processed pages of the document. The first write
				// truncates the file, then every page of the document, not just the new ones, is
				// appended under a 1-based page header.
				if ( countOCRPages != 0 )
				{
					// Write the OCR text of all pages as one consolidated file.
					final String szImgTxtPath	= item.m_path + ".txt";
					
					AppUtils.writeToFile(szImgTxtPath, "Document " + item.m_name + " " +  item.m_path + "\n", false);
					// Counts only the pages OCRed in this pass; it is the number shown in the
					// toast.
					final int pgcount=countOCRPages;
					int page_it=0;
					for ( DBHandle.Page opage : item.pages )
					{
						page_it++;
						String szImgTxtPathSrc 	= AppUtils.getFile(6,opage.m_path);
						String szRead = AppUtils.readTextFile(szImgTxtPathSrc);
						szRead = "\n-------------- Page (" + page_it + ") --------------\n" +  szRead;
						AppUtils.writeToFile(szImgTxtPath, szRead,true);
					}
					
		
					// Show the toast from the handler's thread
					m_Handler.post(new Runnable() {
				        @Override
				        public void run() {
				        	Toast.makeText(getApplicationContext(),"Scanner PDF has completed OCR for document " + item.m_name + " (" + pgcount + " pages)", Toast.LENGTH_LONG).show();
				        }
				    });
				}
			}
			
			// Reloads once more so the in-memory items carry the updated OCR flags.
			if ( countOCRTotalPages != 0 )
				m_Inst.m_db.initData(); // update again
	  }
	 
	 /**
	  * Interrupts the thread and clears the running flag; the loop exits at its next check of the
	  * flag.
	  */
	 void StopWorkerThread()
	 {
		    if(m_hWorkerThread != null) 
		    {
		    	m_Inst.Debug(LOG_TAG,"onDestroy Finish Thread.");
		    	Thread moribund = m_hWorkerThread;
		    	m_hWorkerThread = null;
		    	moribund.interrupt();	
		    	m_bOCRRunning = false;
		    }
	 }
	 
    @Override
    public void onStart(Intent intent, int startid) 
    {
        super.onStart(intent, startid);
        AppContext.getInstance().Debug(LOG_TAG,"Service started.");
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
        AppContext.getInstance().Debug(LOG_TAG,"Service destroyed.");
        StopWorkerThread();
	    AppContext.getInstance().m_Service = null;
    }
    

     /**
      * Binding is not supported; callers get no interface.
      */
     @Override
     public IBinder onBind(Intent intent) 
     {
         AppContext.getInstance().Debug(LOG_TAG,"Service bind.");
         return null;
     }
     
   
}
