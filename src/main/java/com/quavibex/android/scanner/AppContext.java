/*
 * Application singleton holding process-wide state: preferences, settings, the document database,
 * storage folders, display scaling and the background service reference. onCreate chooses external
 * storage when mounted (otherwise the app files directory), creates images and docs subfolders,
 * copies the OCR training data from assets if absent, records the app version and finally starts
 * the background service. InitGUIFrame must run with an activity before Scale and the bitmap
 * scaling helpers give nonzero sizes, because they all read the scale factor it sets.
 */
package com.quavibex.android.scanner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.quavibex.android.utils.AppUtils;
import com.quavibex.android.utils.CustomDialog;
import com.quavibex.android.utils.Settings;

import java.io.File;

public class AppContext extends Application 
{
	public static final String LOG_TAG = "ScannerPDF::AppContext";
	public static final String PRJNAME = "ScannerPDF";
	

	 /**
	  * Result codes: zero is success and every failure code is negative.
	  */
	 public static final int ERROR_NOERROR 	= 0;
	 public static final int ERROR_FAILED 	= -1;
	 public static final int ERROR_BT_SCAN 	= -2;
	
	public static final String SUPPORT_PAGE 	= "http://vendor.example/index.php?pid=33";
	/**
	 * Filled in onCreate as versionName.versionCode, or "err" when the package lookup fails.
	 */
	public static String APP_VERSION 	 		= "";
	public static String PREFS_NAME 			= PRJNAME + "_PREFS";
	
	public static Typeface m_Typeface			= null;
	
	/**
	 * Root of all saved data; the images, docs and tessdata folders are created under it in
	 * onCreate.
	 */
	static String m_szSaveFolder 				= "";
	public static String m_szImagesFolder 		= "";
	static String m_szDocsFolder 				= "";
	
	static final String m_szAppFolder 			= "com.quavibex.android.scanner";
	static final String m_szAppInternalPath 	= "/data/data/" + m_szAppFolder;
	
	/**
	 * Both are set in onCreate: the path is the save folder plus a trailing slash, and the
	 * training file sits in its tessdata subfolder named after the language.
	 */
	static String TESS_PATH 					= null;
	static String TESS_LANGUAGE 				= null;
	
	public static SharedPreferences prefs = null;
	
	/**
	 * Assigned by the constructor, so the instance the system creates for the application becomes
	 * the singleton.
	 */
	private static AppContext m_Instance = null;
	
	
	/**
	 * Frame scale factor, screen height divided by 640; it stays 0 until InitGUIFrame runs.
	 */
	float 	m_fFrameS 	= 0;
	public int 		m_nFrameW 	= 0;
	public int 		m_nFrameH 	= 0;
	
	public int 		m_nTotalW  	= 0;
	public int 		m_nTotalH  	= 0;
	public int 		m_nPaddingX = 0;
	public int 		m_nPaddingY = 0;
	
	public Context 		m_AppContext = null;
	public ContextWrapper m_ContextWrp = null;
	public Activity 	m_GUI = null;
	public BackgroundService m_Service = null;
	
	
	public Settings m_sett = null;
	public DBHandle m_db = null;
	
	public AppContext() 
	{
		// m_sett is still null here, so Debug returns without logging.
		Debug(LOG_TAG,"Singleton created.");
		m_Instance = this;
	}
	
	/**
	 * Normally returns the instance the constructor registered. A fallback instance made here has
	 * not gone through onCreate, so its settings and database fields stay null.
	 */
	public static AppContext getInstance() 
	{
		if(m_Instance == null) 
		{
			synchronized(AppContext.class) 
			{
				if(m_Instance == null) {
					m_Instance = new AppContext();
				}
			}
		}
		
		return m_Instance;
	}	
	
	@Override
    public void onCreate()
	{
		Debug(LOG_TAG,"onCreate()");
		
		super.onCreate();
	
		// prefs is static, so it is opened only once per process.
		if (prefs == null)
			prefs = m_Instance.getSharedPreferences(PREFS_NAME, 0);
	
		m_ContextWrp = new ContextWrapper(m_Instance);
		m_Instance.m_sett = new Settings();
		// The database is loaded here before the service starts, because the worker thread reads
		// its items.
		m_Instance.m_db = new DBHandle(this);
		m_Instance.m_db.initData();
		
		
		m_Typeface = Typeface.createFromAsset(getAssets(), "fonts/gothic.ttf");
		
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state) ) 
		{		
			File exDir = Environment.getExternalStorageDirectory();
			m_szSaveFolder  = exDir.getPath() + "/" + PRJNAME;
		} 
		else 
		{
			m_szSaveFolder  = m_ContextWrp.getFilesDir().getAbsolutePath();			
		}
		
		m_szImagesFolder  = m_szSaveFolder + "/images";
		File imgDir = new File(m_szImagesFolder);
		// mkdirs also creates missing parents and leaves an existing directory as it is.
		imgDir.mkdirs();
		
		m_szDocsFolder  = m_szSaveFolder + "/docs";
		File docsDir = new File(m_szDocsFolder);
		docsDir.mkdirs();
		
		Debug(LOG_TAG,"onCreate:app path:" + m_szSaveFolder + " images:" + m_szImagesFolder + " docs:" + m_szDocsFolder);
		
		try {
			String ApkName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			int ApkVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; 
			APP_VERSION = ApkName + "." + ApkVersion;
		}
		catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			APP_VERSION = "err";
		}
		
		// The training file name follows the configured language; when it is missing the bundled
		// asset is copied in under that name.
		TESS_LANGUAGE = m_sett.getLanguage();
		TESS_PATH = m_szSaveFolder + "/";
		String szTessDataPath = TESS_PATH + "tessdata/";
		String szTessDefaultFile = szTessDataPath + TESS_LANGUAGE + ".traineddata";


		File tessDir = new File(szTessDefaultFile);
		if ( tessDir.exists() ) 
		{
			Debug(LOG_TAG,"Tess def already exists");		
		}
		else
		{
			tessDir = new File(szTessDataPath);
			tessDir.mkdirs();	
		
			// The asset copied is always tesseract/eng.gzip, written under the configured
			// language's file name.
			AppUtils.AssetFileCopy(this,szTessDataPath + TESS_LANGUAGE + ".traineddata","tesseract/eng.gzip",true);
			Debug(LOG_TAG,"Tess def created.");
		}
		
		
		try {
			String ApkName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			int ApkVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; 
		
			// Stores the same versionName.versionCode string in settings.
			m_sett.setVersion(ApkName + "." + ApkVersion);
			}
		catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Runs last so that settings, database and folders exist before the service's worker
		// thread uses them.
		StartService();
    }
    
	 @Override
	 public void onTerminate()
	 {
		 Debug(LOG_TAG,"onTerminate()");
		 super.onTerminate();
	 }
	 
	 
	 /**
	  * Logs only when settings exist and debug is on. Levels 0 to 4 map to error, warn, info,
	  * debug and verbose; any other level logs as debug.
	  */
	 public void Debug(int Level, String tag, String message) 
	 {
		 
		 if ( m_sett == null )
			 return;
		 
		 if ( m_sett.getDebug() == false )
			 return;
		 
		 switch( Level ) {
		 	case 0 : Log.e(tag,message); break;
		 	case 1 : Log.w(tag,message); break;
		 	case 2 : Log.i(tag,message); break;
		 	case 3 : Log.d(tag,message); break;
		 	case 4 : Log.v(tag,message); break;
		 	default :
		 		Log.d(tag,message); 
		 		break;
		 }
	 }
	 public void Debug(String tag, String message) 
	 {
		 Debug(3,tag,message);
	 }
	 public void Debug(String message) 
	 {
		 Debug(3,LOG_TAG,message);
	 }
	 
	 
	 /**
	  * Fits a 960x640 design frame to the screen height and centres it horizontally. Example: a
	  * 1280x720 screen gives scale 720/640 = 1.125, frame width 960*1.125 = 1080, frame height 720
	  * and X padding (1280-1080)/2 = 100.
	  */
	 public void InitGUIFrame(Activity act)
	 {
		 	m_AppContext = act;
	        DisplayMetrics disp = new DisplayMetrics();
	        act.getWindowManager().getDefaultDisplay().getMetrics(disp);
	       	m_nTotalW = disp.widthPixels;
	       	m_nTotalH = disp.heightPixels;
	       
	       	m_fFrameS = (float)m_nTotalH/640;
	       	
	        m_nFrameW = (int)(960 * m_fFrameS);
	        m_nFrameH = m_nTotalH;
	        m_nPaddingY = 0;
	        m_nPaddingX = (m_nTotalW - m_nFrameW)/2;
	        
	        Debug("InitGUIFrame: frame:" + m_nFrameW  + "x" + m_nFrameH + " Scale:" + m_fFrameS);
	 }
	 
	 /**
	  * Rounds the scaled value half up for positive values. Example: v=30 at scale 1.125 gives
	  * 33.75, which becomes 34; v=4 gives 4.5, which becomes 5.
	  */
	 public int Scale(int v)
	 {
		 float s = v*m_fFrameS;
		 int rs=0;
		 if ( (s-(int)s) >= 0.5 ) 
		 {
			 rs=(int)s+1;
		 }
		 else
		 {
			 rs=(int)s;
		 }
		
		 return rs; 
	 }
	 
	 /**
	  * Decodes the resource and returns a filtered copy scaled by the given factors; the zero
	  * rotation leaves the orientation unchanged.
	  */
	 public Bitmap getScaledBitmap(Context ctx,float scaleX, float scaleY,int id) 
	 {
         Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), id);
         Matrix matrix = new Matrix();
         matrix.postScale(scaleX, scaleY);
         matrix.postRotate(0);
         Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                         bitmap.getWidth(), bitmap.getHeight(), matrix, true);
         return resizedBitmap;
	 }
	 
	 public Drawable getScaledDrawable(Context ctx,float scaleX, float scaleY,int id) 
	 {
         Bitmap bitmap = getScaledBitmap(ctx,scaleX,scaleY,id);
         return new BitmapDrawable(ctx.getResources(),bitmap);
	 }
	 
	 /**
	  * Scales a resource uniformly by the frame factor through the application's context wrapper.
	  */
	 Drawable ScaleDrawable(int id)
	 {
		 return getScaledDrawable(m_ContextWrp,m_fFrameS,m_fFrameS,id);
	 }
	 
	 Bitmap ScaleBitmap(int id)
	 {
		 return getScaledBitmap(m_ContextWrp,m_fFrameS,m_fFrameS,id);
	 }
	 
	 /**
	  * The service registers itself in m_Service from its onCreate, so a second start is skipped
	  * while it is alive. The start uses an implicit intent built from the action string.
	  */
	 public void StartService()
	 {
		if (AppContext.getInstance().m_Service == null)
		{
			Intent svcIntent = new Intent();
			svcIntent.setAction("com.quavibex.android.scanner.BackgroundService");
			startService(svcIntent);
		}
	 }
	
	 /**
	  * Posts to the activity's UI thread, since it shows toasts and dialogs. At camera image size
	  * 0 only an OK dialog appears; at any other size the user is offered the next smaller size.
	  * Either button finishes the activity when finish is true.
	  */
	 void MemoryError(final Activity top,final boolean finish)
	 {
		 top.runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
				 
		 		// Captured here because the OK handler looks up the label of the newly chosen
		 		// size.
		 		final String[] labels = { getResources().getString(R.string.S056),
		 								  getResources().getString(R.string.S057),
		 								  getResources().getString(R.string.S058) };
		 		
		 		Toast.makeText(top, R.string.S071, Toast.LENGTH_SHORT).show();
		 		
				 if ( AppContext.getInstance().m_sett.getCameraImageSize() == 0 )
				 {
					 final CustomDialog dia = new CustomDialog(top);
					 dia.SetMessage(R.string.S071);
					 dia.setButton(0, android.R.string.ok, new View.OnClickListener() 
					 {
						 @Override
						 public void onClick(View v) {
							if ( finish )
								top.finish();
							
							dia.cancel();
						 }
					 });
					 dia.show();
				 }
				 else
				 {
					 // Offer to switch to the next smaller camera image size
					 final CustomDialog dia = new CustomDialog(top);
					 dia.SetMessage(R.string.S069);
				 
					 Toast.makeText(top, R.string.S069, Toast.LENGTH_SHORT).show();
					 
					 dia.setButton(0, android.R.string.ok, new View.OnClickListener() 
					 {
						 @Override
						 public void onClick(View v) {
							// Example: size 2 becomes 1, and the toast names labels[1].
							int new_ImageSize = AppContext.getInstance().m_sett.getCameraImageSize() - 1;
							AppContext.getInstance().m_sett.setCameraImageSize(new_ImageSize);
							Toast.makeText(top, getResources().getString(R.string.S072) + " " + labels[new_ImageSize]  ,Toast.LENGTH_SHORT).show();
							
							if ( finish )
								top.finish();
							
							dia.cancel();
						 }
					 });
					 
					 dia.setButton(1, android.R.string.cancel, new View.OnClickListener() 
					 {
						 @Override
						 public void onClick(View v) {
							if ( finish )
								top.finish();
							
							dia.cancel();
						 }
					 });
					 dia.show();
				 }
			 }
		 });
	 }
}
