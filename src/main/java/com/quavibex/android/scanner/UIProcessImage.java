/*
 * Takes a picture path, document id and page id from the launching intent and, on one background
 * thread, loads a resized working copy, finds the page's four corners with Leptonica, lets the
 * user adjust them on an overlay, and perspective-corrects the crop. It then offers filters,
 * rotation and undo, and finally writes a thumbnail and a PDF and records the page in the
 * database. The worker and the UI thread share state through fields: the crop OK button sets
 * m_bUserPerimeterSet and the Done button sets m_bEnhancingDone, each releasing one wait loop in
 * the worker. The worker changes views only through runOnUiThread, and onDestroy interrupts it so
 * its wait loops return. When the worker ends it posts WorkerThreadDone through m_Handler.
 */
package com.quavibex.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.CardShape;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Enhance;
import com.googlecode.leptonica.android.JpegIO;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.Pta;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Rotate;
import com.googlecode.leptonica.android.WriteFile;
import com.quavibex.android.utils.AppUtils;
import com.quavibex.android.utils.ImageBut;
import com.quavibex.android.utils.OPTime;
import com.quavibex.android.utils.WaitDialog;

import java.io.File;

/**
 * Work is split between click handlers on the UI thread and a single worker thread started in
 * onResume. Many fields below are written by one thread and read by the other.
 */
public class UIProcessImage extends Activity implements android.view.View.OnClickListener, android.view.View.OnTouchListener {

	public static final String		LOG_TAG						= "UIProcessImage";

	/**
	 * Shared application singleton that supplies frame sizes, settings, the database, the service
	 * and logging.
	 */
	AppContext						m_Inst						= AppContext.getInstance();

	// GUI elements ids
	private static final int		idButSelAll					= 1001;
	/**
	 * onCreate assigns ids as a base plus the loop index, so each group must stay consecutive and
	 * in the same order as its drawable array: SelAll to CropOK for the crop bar, Contrast to BW
	 * for the filter bar.
	 */
	private static final int		idButSelAuto				= 1002;
	private static final int		idButCropOK					= 1003;
	private static final int		idButContrast				= 1004;
	private static final int		idButSharpen				= 1005;
	private static final int		idButEnhance				= 1006;
	private static final int		idButGray					= 1007;
	private static final int		idButBW						= 1008;
	/**
	 * RotLeft to Done must match the order rotate1, rotate2, undo, back, ok in the bottom
	 * filter-step bar.
	 */
	private static final int		idButRotLeft				= 1021;
	private static final int		idButRotRight				= 1022;
	private static final int		idButUndo					= 1023;
	private static final int		idButBack					= 1024;
	private static final int		idButDone					= 1025;

	// GUI element instances
	private RelativeLayout			m_panel						= null;
	private ImageView				m_CamPreview				= null;
	/**
	 * Array lengths match the loop counts in onCreate: 3, 5 and 5.
	 */
	private ImageBut[]				m_ibBottomMenu_s2			= new ImageBut[3];
	private ImageBut[]				m_ibTopMenu_s3				= new ImageBut[5];
	private ImageBut[]				m_ibBottomMenu_s3			= new ImageBut[5];
	private LinearLayout			m_llTopMenu_s3				= null;
	private LinearLayout			m_llBottomMenu_s2			= null;
	private LinearLayout			m_llBottomMenu_s3			= null;
	/**
	 * Overlay that holds the four perimeter points in preview coordinates and lets the user drag
	 * them while input is enabled.
	 */
	private SelectorOverlay			m_selector					= null;
	private WaitDialog				m_Waiter					= null;

	// CAMERA preview parameters
	private int						m_nPreviewFrameW			= 0;
	/**
	 * Set by InThreadMeasureBitmap. m_fScale maps working-bitmap pixels to preview pixels, and the
	 * margins center the preview in the total screen area.
	 */
	private int						m_nPreviewFrameH			= 0;
	private int						m_nMarginPaddingX			= 0;
	private int						m_nMarginPaddingY			= 0;
	private float					m_fScale					= 0;

	// Paths
	private String					m_szPicPath					= null;
	private String					m_szImgOrigPath				= null;
	/**
	 * Filled in by WorkerThreadStart from the picture path; the filter buttons write to
	 * m_szImgProPath, so they only work after the worker has set it.
	 */
	private String					m_szImgWorkPath				= null;
	private String					m_szImgProPath				= null;
	private String					m_szImgThumbPath			= null;
	private String					m_szImgPathName				= null;
	private String					m_szImgPDFPath				= null;
	private String					m_szImgTxtPath				= null;

	// Threading stuff
	final Handler					m_Handler					= new Handler();
	/**
	 * Non-null means a worker was started; onResume starts one only while this is null, so
	 * repeated resumes do not start a second worker.
	 */
	private Thread					m_hWorkerThread				= null;

	// User input
	private volatile boolean		m_bUserPerimeterSet			= false;
	private boolean					m_bUserPerimeterSelAll		= false;
	private boolean					m_bUserPerimeterSelAuto		= false;

	// In thread helping members
	private boolean					m_bValidPerimeter			= true;
	/**
	 * Volatile for the same reason as m_bUserPerimeterSet, but for the Done button.
	 */
	private volatile boolean		m_bEnhancingDone			= false;
	/**
	 * Current image on screen; each filter replaces it, and its last value is what gets saved as
	 * thumbnail and PDF.
	 */
	private Bitmap					m_bmpWork					= null;
	/**
	 * Copy of the cropped result taken before any filter; Undo restores from it.
	 */
	private Bitmap					m_bmpWorkOrig				= null;
	private int						m_nDocId					= 0;
	/**
	 * Keeps the id passed in, because the worker overwrites m_nDocId when it inserts a new
	 * document.
	 */
	private int						m_nDocIdOrig				= 0;
	private int						m_nPageId					= 0;

	/**
	 * Perimeter from the crop step in preview coordinates; the SelAuto button reloads it into the
	 * selector.
	 */
	private Point[]					m_cardScaledPerimeter		= null;

	/**
	 * Posted to m_Handler, which was created on the thread that built the activity, so
	 * WorkerThreadDone starts on that thread.
	 */
	final Runnable					mWorkerThreadDone			= new Runnable() {
		public void run() {
			WorkerThreadDone();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Inst.Debug(LOG_TAG, "onCreate called.");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppContext.getInstance().InitGUIFrame(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		m_panel = new RelativeLayout(this);
		m_panel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The striped background is tiled in both directions to fill the panel.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) m_Inst.ScaleDrawable(R.drawable.stripes);
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		m_panel.setBackgroundDrawable(bitmapDrawable);
		setContentView(m_panel);

		m_CamPreview = new ImageView(this);
		m_CamPreview.setId(1221);
		m_panel.addView(m_CamPreview);

		// Added after the preview, so it is drawn on top of the image.
		m_selector = new SelectorOverlay(this, true);
		m_panel.addView(m_selector);

		ImageView ivFaderTop = new ImageView(this);
		ivFaderTop.setBackgroundDrawable(m_Inst.ScaleDrawable(R.drawable.fader_top));
		AppUtils.AddView(m_panel, ivFaderTop, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
				, new int[][] { { RelativeLayout.CENTER_HORIZONTAL }
						, { RelativeLayout.ALIGN_PARENT_TOP } }
				, -1, -1);

		ImageView ivFaderBottom = new ImageView(this);
		ivFaderBottom.setBackgroundDrawable(m_Inst.ScaleDrawable(R.drawable.fader_bottom));
		AppUtils.AddView(m_panel, ivFaderBottom, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
				, new int[][] { { RelativeLayout.CENTER_HORIZONTAL }
						, { RelativeLayout.ALIGN_PARENT_BOTTOM } }
				, -1, -1);

		m_llBottomMenu_s2 = new LinearLayout(this);
		m_llBottomMenu_s2.setOrientation(LinearLayout.HORIZONTAL);
		// The three bars are built here but not shown; the worker adds and removes each bar when
		// it reaches that step.
		int ids[] = { R.drawable.butselall, R.drawable.butselauto, R.drawable.butok };
		for (int i = 0; i < 3; i++) {
			m_ibBottomMenu_s2[i] = new ImageBut(this, ids[i], false, m_Inst.Scale(150), m_Inst.Scale(80));
			m_ibBottomMenu_s2[i].setOnClickListener(this);
			m_ibBottomMenu_s2[i].setId(idButSelAll + i);
			m_llBottomMenu_s2.addView(m_ibBottomMenu_s2[i]);
		}

		m_llTopMenu_s3 = new LinearLayout(this);
		m_llTopMenu_s3.setOrientation(LinearLayout.HORIZONTAL);
		ids = new int[] { R.drawable.butcontrast, R.drawable.butsharpen, R.drawable.butenhance, R.drawable.butgray,
				R.drawable.butbw };
		for (int i = 0; i < 5; i++) {
			m_ibTopMenu_s3[i] = new ImageBut(this, ids[i], false, m_Inst.Scale(150), m_Inst.Scale(80));
			m_ibTopMenu_s3[i].setOnClickListener(this);
			m_ibTopMenu_s3[i].setId(idButContrast + i);
			m_llTopMenu_s3.addView(m_ibTopMenu_s3[i]);
		}

		m_llBottomMenu_s3 = new LinearLayout(this);
		m_llBottomMenu_s3.setOrientation(LinearLayout.HORIZONTAL);
		ids = new int[] { R.drawable.butrotate1, R.drawable.butrotate2, R.drawable.butundo, R.drawable.butback,
				R.drawable.butok };
		for (int i = 0; i < 5; i++) {
			m_ibBottomMenu_s3[i] = new ImageBut(this, ids[i], false, m_Inst.Scale(150), m_Inst.Scale(80));
			m_ibBottomMenu_s3[i].setOnClickListener(this);
			m_ibBottomMenu_s3[i].setId(idButRotLeft + i);
			m_llBottomMenu_s3.addView(m_ibBottomMenu_s3[i]);
		}

		// Added last so it covers the other views; the worker changes its text at each step.
		m_Waiter = new WaitDialog(this, m_Inst.ScaleDrawable(R.drawable.wait), "", Constants.m_nTextSizeMedium);
		AppUtils.AddView(m_panel, m_Waiter, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
				, new int[][] { { RelativeLayout.CENTER_IN_PARENT } }, -1, -1);
	}

	@Override
	public void onStart() {
		super.onStart();
		m_Inst.Debug(LOG_TAG, "onStart called.");
	}

	@Override
	public void onPause() {
		super.onPause();
		m_Inst.Debug(LOG_TAG, "onPause called.");
	}

	@Override
	public void onResume() {
		super.onResume();

		m_Inst.Debug(LOG_TAG, "onResume called.");

		// Extras are read on every resume, but the worker starts only once per instance, since
		// m_hWorkerThread stays set until onDestroy.
		Bundle bundle = getIntent().getExtras();
		m_szPicPath = bundle.getString(Constants.IMAGE_PATH_INTENT);
		m_nDocId = bundle.getInt(Constants.DOCUMENT_ID);
		m_nPageId = bundle.getInt(Constants.PAGE_ID);
		// Lets WorkerThreadDone tell a new document (id 0 on entry) from an existing one after
		// m_nDocId has been replaced.
		m_nDocIdOrig = m_nDocId;

		m_Inst.Debug(LOG_TAG, "Process picture:" + m_szPicPath + " docuId:" + m_nDocId + " Page:" + m_nPageId);

		if (m_hWorkerThread == null) {
			m_hWorkerThread = new Thread() {
				public void run() {
					WorkerThreadStart(m_szPicPath);
					// Interrupted by onDestroy: the screen is gone, so nothing is opened.
					if (isInterrupted())
						return;
					// The finished state stays on screen for a second before the result screen
					// opens or the activity closes.
					AppUtils.Delay(1000);
					m_Handler.post(mWorkerThreadDone);
				}
			};
			m_hWorkerThread.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		m_Inst.Debug(LOG_TAG, "onDestroy called.");
		if (m_hWorkerThread != null) {
			m_Inst.Debug(LOG_TAG, "onDestroy Finish Thread.");
			// The field is cleared before the interrupt; the interrupt is what makes each wait
			// loop in the worker return.
			Thread moribund = m_hWorkerThread;
			m_hWorkerThread = null;
			moribund.interrupt();
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Corners go in the order top-left, top-right, bottom-left, bottom-right, the same order
		// the crop step checks. A 360x720 preview gives (0,0), (360,0), (0,720), (360,720).
		case idButSelAll:
			Point[] cardAllPerimeter = new Point[4];
			cardAllPerimeter[0] = new Point(0, 0);
			cardAllPerimeter[1] = new Point(m_nPreviewFrameW, 0);
			cardAllPerimeter[2] = new Point(0, m_nPreviewFrameH);
			cardAllPerimeter[3] = new Point(m_nPreviewFrameW, m_nPreviewFrameH);
			m_selector.AddPerimeterPoints(cardAllPerimeter);
			break;
		case idButSelAuto:
			// Null until the crop step has built it.
			if (m_cardScaledPerimeter != null) {
				m_selector.AddPerimeterPoints(m_cardScaledPerimeter);
			}
			break;
		case idButCropOK:
			// Releases the worker's wait in inThreadCropMakeRectBitmap; the worker then reads the
			// selector's points.
			m_bUserPerimeterSet = true;
			break;
		case idButBack:
			// Finishes and relaunches with the same intent, so the picture is processed again from
			// the start in a new instance. This instance's onDestroy interrupts its own worker.
			finish();
			startActivity(getIntent());
			break;
		case idButDone:
			// Releases the worker's wait before the thumbnail and PDF are saved.
			m_bEnhancingDone = true;
			break;

		// Every filter and rotation follows the same path: m_bmpWork becomes a Pix, one operation
		// runs, the result is written as JPEG to m_szImgProPath, and m_bmpWork is reloaded from
		// that file. Effects therefore build on one another until Undo.
		case idButContrast:
		case idButSharpen:
		case idButEnhance:
		case idButGray:
		case idButBW:
		case idButRotLeft:
		case idButRotRight:
			m_Inst.Debug(LOG_TAG, "idButRotLeft pressed");
			Pix image;
			try {
				image = ReadFile.readBitmap32(m_bmpWork);
				Pix res = null;
				// Contrast
				if (id == idButContrast)
					res = Enhance.contrastTRC(image, 1.0f);
				// Sharpen
				if (id == idButSharpen)
					res = Enhance.unsharpMasking(image, 1, 3.0f);
				// Rotate LEFT
				if (id == idButRotLeft)
					res = Rotate.rotate90(image, -1);
				// Rotate RIGHT
				if (id == idButRotRight)
					res = Rotate.rotate90(image, 1);
				// Enhance
				if (id == idButEnhance) {
					// Background normalization runs first, then a milder sharpen than the Sharpen
					// button uses; the intermediate Pix is freed once the result exists.
					Pix norm = AdaptiveMap.backgroundNormMorph(image, 16, 80, 255);
					res = Enhance.unsharpMasking(norm, 1, 1.0f);
					norm.recycle();
				}
				// Gray
				if (id == idButGray)
					res = Convert.convertTo8(image);
				// B & W
				if (id == idButBW) {
					// The image is converted to 8-bit gray first and then thresholded with Otsu's
					// method.
					Pix gray = Convert.convertTo8(image);
					res = Binarize.otsuAdaptiveThreshold(gray);
					gray.recycle();
				}
				AppUtils.SaveJPGDatatoFile(
						JpegIO.compressToJpeg(res, m_Inst.m_sett.getJPGCompressionFactor(), false), m_szImgProPath, "");
				res.recycle();
				image.recycle();
				// Reloading from the file just written keeps the on-screen bitmap equal to what is
				// on disk.
				m_bmpWork = AppUtils.LoadImageGivenSize(m_szImgProPath, 0, 0);
			} catch (OutOfMemoryError ex) {
				m_Inst.Debug(0, LOG_TAG, "Out of memory 0");
				m_Inst.MemoryError(this, true);
				break;
			}
			AppUtils.ImageViewAnimatedChange(this, m_CamPreview, m_bmpWork);
			// Re-measures because a rotation swaps width and height, so m_fScale and the preview
			// size must follow. set is false because the new bitmap has already been handed to the
			// view.
			InThreadMeasureBitmap(m_bmpWork, false);
			break;
		case idButUndo:
			m_Inst.Debug(LOG_TAG, "idButUndo pressed");
			// Re-encodes the post-crop copy, so all filters and rotations applied since the crop
			// are dropped at once.
			image = ReadFile.readBitmap32(m_bmpWorkOrig);
			AppUtils.SaveJPGDatatoFile(JpegIO.compressToJpeg(image, m_Inst.m_sett.getJPGCompressionFactor(), false),
					m_szImgProPath, "");
			image.recycle();
			m_bmpWork = AppUtils.LoadImageGivenSize(m_szImgProPath, 0, 0);
			AppUtils.ImageViewAnimatedChange(this, m_CamPreview, m_bmpWork);
			InThreadMeasureBitmap(m_bmpWork, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Fits the bitmap into the frame while keeping its aspect ratio. It first scales to the frame
	 * height and, if that is too wide, scales to the frame width instead. For a 1280x720 frame,
	 * 1000x2000 gives scale 0.36 and 360x720, while 3000x1000 first gives 2160 wide, so it uses
	 * scale 1280/3000 of about 0.427 and 1280x426. With set true it also shows the bitmap at that
	 * size, through the UI thread.
	 */
	private void InThreadMeasureBitmap(final Bitmap bmp, boolean set) {
		final int widthOrg = bmp.getWidth();
		final int heightOrg = bmp.getHeight();
		// Calculate proportions
		m_fScale = ((float) m_Inst.m_nFrameH / (float) heightOrg);
		m_nPreviewFrameW = (int) ((float) widthOrg * m_fScale);
		m_nPreviewFrameH = m_Inst.m_nFrameH;
		if (m_nPreviewFrameW > m_Inst.m_nFrameW) {
			m_fScale = ((float) m_Inst.m_nFrameW / (float) widthOrg);
			m_nPreviewFrameW = m_Inst.m_nFrameW;
			m_nPreviewFrameH = (int) ((float) heightOrg * m_fScale);
		}
		m_Inst.Debug(LOG_TAG, "InThreadMeasureBitmap BMP:" + widthOrg + "x" + heightOrg + " " + bmp.getConfig()
				+ " GUI Frame:" + m_Inst.m_nFrameW + "x" + m_Inst.m_nFrameH + " GUI BMP Resize:" + m_nPreviewFrameW
				+ "x" + m_nPreviewFrameH);
		// Half of the spare space on each axis; the selector uses these margins to place its
		// points over the centered preview.
		m_nMarginPaddingX = (m_Inst.m_nTotalW - m_nPreviewFrameW) / 2;
		m_nMarginPaddingY = (m_Inst.m_nTotalH - m_nPreviewFrameH) / 2;
		if (set) {
			runOnUiThread(new Runnable() {
				public void run() {
					m_CamPreview.setImageBitmap(bmp);
					AppUtils.UpdateView(m_panel, m_CamPreview, m_nPreviewFrameW, m_nPreviewFrameH, new int[][] { {
							RelativeLayout.CENTER_IN_PARENT } }, -1, -1);
				}
			});
		}
	}

	/**
	 * Runs the whole pipeline on the worker thread: load, crop, filter wait, then save and update
	 * the database. It returns early whenever the activity is torn down.
	 */
	void WorkerThreadStart(final String basePath) {
		runOnUiThread(new Runnable() {
			public void run() {
				m_Waiter.setText(getResources().getString(R.string.S003));
			}
		});
		m_Inst.Debug(LOG_TAG, "Worker thread: Getting paths:" + basePath);
		m_szImgOrigPath = AppUtils.getFile(1, basePath);
		m_szImgWorkPath = AppUtils.getFile(2, basePath);
		m_szImgProPath = AppUtils.getFile(4, basePath);
		m_szImgPDFPath = AppUtils.getFile(5, basePath);
		m_szImgThumbPath = AppUtils.getFile(3, basePath);
		m_szImgPathName = AppUtils.getFile(7, basePath);
		m_szImgTxtPath = AppUtils.getFile(6, basePath);
		m_Inst.Debug(LOG_TAG, m_szImgOrigPath + " Given size set in settings:" + m_Inst.m_sett.getWorkImageSize().x);
		// Load original and save for working, get bitmap dimensions
		Bitmap bmp = AppUtils.LoadImageGivenSize(m_szImgOrigPath, m_Inst.m_sett.getWorkImageSize().x,
				m_Inst.m_sett.getWorkImageSize().y);
		if (bmp != null) {
			AppUtils.SaveBitmap2JPGFile(bmp, m_szImgWorkPath, m_Inst.m_sett.getJPGCompressionFactor());
		} else {
			// If loading fails, a memory error is reported and the thread waits until onDestroy
			// interrupts it, so no later step runs.
			m_Inst.Debug(2, LOG_TAG,
					"Worker thread: Cannot load base image:" + m_szImgOrigPath);

			m_Inst.Debug(0, LOG_TAG, "Out of memory 1");
			m_Inst.MemoryError(this, true);
			while (!Thread.currentThread().isInterrupted()) {
			}
			return;

		}
		Bitmap bmpWork;
		try {
			// Makes a mutable ARGB_8888 copy to work on, then frees the loaded bitmap.
			bmpWork = bmp.copy(Bitmap.Config.ARGB_8888, true);
			bmp.recycle();
		} catch (OutOfMemoryError ex) {
			m_Inst.Debug(0, LOG_TAG, "Out of memory 2");
			m_Inst.MemoryError(this, true);
			while (!Thread.currentThread().isInterrupted()) {
			}
			return;
		}

		// Must run before the crop step, which builds its default and scaled perimeters from the
		// preview size and m_fScale set here.
		InThreadMeasureBitmap(bmpWork, true);

		// Blocks until the user confirms the crop.
		Bitmap bmpProcessed = inThreadCropMakeRectBitmap(bmpWork);
		// Null: the screen was left (onDestroy interrupted this thread) before the crop was made.
		if (bmpProcessed == null)
			return;
		m_Inst.Debug(LOG_TAG, "Worker thread: Use bitmap:" + bmpProcessed.getWidth() + "x" + bmpProcessed.getHeight());
		runOnUiThread(new Runnable() {
			public void run() {
				AppUtils.ImageViewAnimatedChange(UIProcessImage.this, m_CamPreview, bmpProcessed);
			}
		});
		// Re-measures for the cropped size so the filter step and later scales match the new
		// bitmap.
		InThreadMeasureBitmap(bmpProcessed, false);

		m_bmpWork = bmpProcessed;

		try {
			// Taken before any filter runs, so Undo always goes back to the plain crop.
			m_bmpWorkOrig = m_bmpWork.copy(Bitmap.Config.ARGB_8888, true);
		} catch (OutOfMemoryError ex) {
			m_Inst.Debug(0, LOG_TAG, "Out of memory 3");
			m_Inst.MemoryError(this, true);
			while (!Thread.currentThread().isInterrupted()) {
			}
			return;
		}
		// Swaps to the filter step by showing the top and bottom filter bars.
		runOnUiThread(new Runnable() {
			public void run() {
				m_Waiter.setText(getResources().getString(R.string.S008));
				AppUtils.AddView(m_panel, m_llTopMenu_s3, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						new int[][] { { RelativeLayout.CENTER_HORIZONTAL }
								, { RelativeLayout.ALIGN_PARENT_TOP } }, -1, -1);
				AppUtils.AddView(m_panel, m_llBottomMenu_s3, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						new int[][] { { RelativeLayout.CENTER_HORIZONTAL }
								, { RelativeLayout.ALIGN_PARENT_BOTTOM } }, -1, -1);

			}
		});
		m_Inst.Debug(LOG_TAG, "Waiting for enhancing to finish.");
		// The worker spins until the Done button sets m_bEnhancingDone on the UI thread, or until
		// onDestroy interrupts it. Until then the filter buttons keep replacing m_bmpWork, and the
		// final m_bmpWork is what gets saved below.
		while (!m_bEnhancingDone) {
			if (Thread.currentThread().isInterrupted())
				return;
		}

		runOnUiThread(new Runnable() {
			public void run() {
				m_panel.removeView(m_llTopMenu_s3);
				m_panel.removeView(m_llBottomMenu_s3);
				m_Waiter.setText(getResources().getString(R.string.S027));
			}
		});
		// Save thumbnail
		Bitmap bmp_thumb = AppUtils.ResizeImageProportional(m_bmpWork, Constants.THUMB_MAX_WIDTH, Constants.THUMB_MAX_HEIGHT);
		AppUtils.SaveBitmap2JPGFile(bmp_thumb, m_szImgThumbPath, m_Inst.m_sett.getJPGCompressionFactor());
		bmp_thumb.recycle();
		// Save PDF
		String szDocPath = AppContext.m_szDocsFolder + "/" + m_szImgPathName + ".pdf";
		OPTime.OPStart();
		Pix image = ReadFile.readBitmap32(m_bmpWork);
		WriteFile.convertToPdf(image, 1, m_Inst.m_sett.getJPGCompressionFactor(), m_szImgPDFPath,
				Constants.PDF_DPI, Constants.DOCUMENT_TITLE);
		image.recycle();
		m_Inst.Debug(0, LOG_TAG, "WorkerThreadStart: PDF OP(" + OPTime.OPStop() + ") path:"
				+ szDocPath);
		m_Inst.Debug(LOG_TAG, "DocuId:" + m_nDocId + "  PageId:" + m_nPageId);
		// Delete previously generated text from cropped page
		if (m_nPageId > 0) {
			File file = new File(m_szImgTxtPath);
			boolean res = file.delete();
			m_Inst.Debug(LOG_TAG, "Deleted:" + res + " file:" + m_szImgTxtPath);
			m_Inst.m_db.updatePageOCR(m_nDocId, m_nPageId, 0);
		} else {
			if (m_nDocId == 0) {
				m_Inst.m_db.insertItem(getResources().getString(R.string.S026), szDocPath, 0, 0);
				m_nDocId = m_Inst.m_db.getItemId(szDocPath);
			}
			// Insert page to database, means this is new page of some document
			m_Inst.m_db.insertPage(m_nDocId, m_szPicPath, 0);
		}

		// Notify database that this item was remade
		m_Inst.m_db.updateItemRemake(m_nDocId, 1);
		// After marking the document as remade, the cached data is reloaded and the service is
		// asked to reprocess.
		m_Inst.m_db.initData();
		m_Inst.m_Service.Reprocess();
	}

	// CROP RECT PICTURE
	private Bitmap inThreadCropMakeRectBitmap(final Bitmap bmp) {
		Pta ptaPerimeter = null;
		final Point[] cardDefPerimeter = new Point[4];
		// The fallback perimeter is the preview rectangle inset by the corner padding, in the same
		// corner order the checks below use.
		cardDefPerimeter[0] = new Point(Constants.m_nCornerPaddings, Constants.m_nCornerPaddings);
		cardDefPerimeter[1] = new Point(m_nPreviewFrameW - Constants.m_nCornerPaddings, Constants.m_nCornerPaddings);
		cardDefPerimeter[2] = new Point(Constants.m_nCornerPaddings, m_nPreviewFrameH - Constants.m_nCornerPaddings);
		cardDefPerimeter[3] = new Point(m_nPreviewFrameW - Constants.m_nCornerPaddings, m_nPreviewFrameH
				- Constants.m_nCornerPaddings);
		runOnUiThread(new Runnable() {
			public void run() {
				m_Waiter.setText(getResources().getString(R.string.S004));
			}
		});
		Pix image = ReadFile.readBitmap32(bmp);

		// polydetect autoperimeter
		CardShape.SetSensitivity(m_Inst.m_sett.getDetectionSensitivity());
		ptaPerimeter = null;
		// A sensitivity setting of 2 turns automatic detection off, which leaves the perimeter
		// null and therefore invalid.
		if (m_Inst.m_sett.getDetectionSensitivity() != 2) {
			try {
				ptaPerimeter = CardShape.PolyDetect(image);
			} catch (RuntimeException ex) {
				m_Inst.Debug(0, LOG_TAG, "AUTO PolyDetect failed.");
			}
		} else {
			m_Inst.Debug(0, LOG_TAG, "AUTO PolyDetect disabled.");
		}
		// Check is this perimeter is acceptable
		if (ptaPerimeter != null) {
			for (int i = 0; i < 4; i++) {
				m_Inst.Debug(LOG_TAG,
						"AUTO PolyDetect results:" + i + ":" + ptaPerimeter.getIPt(i).x + "," + ptaPerimeter.getIPt(i).y);
			}
			// The corners must be ordered: 0 left of 1, 2 left of 3, 0 above 2 and 1 above 3. For
			// example, corners (10,10) and (5,12) for 0 and 1 fail the first test, and the default
			// inset rectangle is used.
			if (ptaPerimeter.getIPt(0).x >= ptaPerimeter.getIPt(1).x
					|| ptaPerimeter.getIPt(2).x >= ptaPerimeter.getIPt(3).x
					|| ptaPerimeter.getIPt(0).y >= ptaPerimeter.getIPt(2).y
					|| ptaPerimeter.getIPt(1).y >= ptaPerimeter.getIPt(3).y)
				m_bValidPerimeter = false;
		} else {
			m_bValidPerimeter = false;
		}

		// Prepare scaled down perimeter
		m_cardScaledPerimeter = new Point[4];
		for (int i = 0; i < 4; i++) {
			if (m_bValidPerimeter)
				m_cardScaledPerimeter[i] = new Point((int) ((float) ptaPerimeter.getIPt(i).x * m_fScale),
						(int) ((float) ptaPerimeter.getIPt(i).y * m_fScale));
			else
				m_cardScaledPerimeter[i] = new Point(cardDefPerimeter[i].x, cardDefPerimeter[i].y);
		}

		m_Inst.Debug(LOG_TAG, "ValidPerimeter:" + m_bValidPerimeter + " waituser:true");
		// Shows the crop bar, sizes the selector to the preview, gives it the margins, seeds it
		// with the scaled perimeter and enables dragging.
		runOnUiThread(new Runnable() {
			public void run() {
				m_Waiter.setText(getResources().getString(R.string.S006));
				AppUtils.AddView(m_panel, m_llBottomMenu_s2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						new int[][] { { RelativeLayout.CENTER_HORIZONTAL }
								, { RelativeLayout.ALIGN_PARENT_BOTTOM } }, -1, -1);
				AppUtils.UpdateView(m_panel, m_selector, m_nPreviewFrameW, m_nPreviewFrameH,
						new int[][] { { RelativeLayout.CENTER_IN_PARENT } }, -1, -1);
				m_selector.setOffsets(m_nPreviewFrameW, m_nPreviewFrameH, m_nMarginPaddingX, m_nMarginPaddingY);
				m_selector.AddPerimeterPoints(m_cardScaledPerimeter);
				m_selector.EnableUserInput();
			}
		});

		if (ptaPerimeter != null) {
			ptaPerimeter.recycle();
		}
		// User input to correct perimeter
		ptaPerimeter = new Pta(4, 0);
		m_Inst.Debug(LOG_TAG, "Wainting for user input.");
		// The worker spins here until the crop OK button sets m_bUserPerimeterSet on the UI
		// thread, or until onDestroy interrupts it. The field is volatile so the write made there
		// is seen by this thread.
		while (!m_bUserPerimeterSet) {
			// Set on the UI thread when the crop OK button is clicked
			if (Thread.currentThread().isInterrupted()) {
				image.recycle();
				return null;
			}
		}
		Point pt;
		// Selector points are divided by m_fScale to return to bitmap pixels, so (360,180) at 0.36
		// gives (1000,500); the int cast truncates any fraction.
		for (int i = 0; i < 4; i++) {
			pt = m_selector.getPerimeterPoint(i);
			ptaPerimeter.addPt((int) ((float) pt.x / m_fScale), (int) ((float) pt.y / m_fScale));
		}
		// User input is disabled before the crop bar is removed, so the points read above no
		// longer change.
		runOnUiThread(new Runnable() {
			public void run() {
				m_selector.DisableUserInput();
				m_panel.removeView(m_llBottomMenu_s2);
				m_Waiter.setText(getResources().getString(R.string.S007));
			}
		});

		// Finaly crop picture
		Bitmap bmpRet = null;
		m_Inst.Debug(LOG_TAG, "InThreadProcessBitmap crop, rotate, save jpg:" + m_szImgProPath);
		float aspect_ratio = 0.00f;
		try {
			// The Pix is transformed to the four-corner perimeter and saved to m_szImgProPath,
			// then reloaded at the working size.
			Pix transf = CardShape.CardTransform(image, ptaPerimeter, aspect_ratio, Constants.m_nCardWhitePadding, 1);
			AppUtils.SaveJPGDatatoFile(
					JpegIO.compressToJpeg(transf, m_Inst.m_sett.getJPGCompressionFactor(), false), m_szImgProPath,
					"");
			transf.recycle();
			image.recycle();
			bmpRet = AppUtils.LoadImageGivenSize(m_szImgProPath, m_Inst.m_sett.getWorkImageSize().x,
					m_Inst.m_sett.getWorkImageSize().y);
			m_Inst.Debug(LOG_TAG, "Saved transformed image:" + bmpRet.getWidth() + "x" + bmpRet.getHeight());

			runOnUiThread(new Runnable() {
				public void run() {
					// The selector is removed only after a successful transform; on failure it
					// stays in the panel.
					m_panel.removeView(m_selector);
				}
			});

		} catch (RuntimeException ex) {
			m_Inst.Debug(0, LOG_TAG, "Exception:" + ex.getMessage());
			image.recycle();
			// On a transform error the uncropped working bitmap is returned, so the flow continues
			// with the full image.
			bmpRet = bmp;
		} catch (OutOfMemoryError ex) {
			m_Inst.Debug(0, LOG_TAG, "Out of memory 4");
			m_Inst.MemoryError(this, true);
			while (!Thread.currentThread().isInterrupted()) {
			}
			return null;
		}
		return bmpRet;
	}

	/**
	 * Runs on the handler's thread after the worker ends. A document id of 0 at launch opens the
	 * document view for the id just created; in every case this screen then finishes.
	 */
	void WorkerThreadDone() {
		m_Inst.Debug(LOG_TAG, "WorkerThread Processing ready for docuId: " + m_nDocId);
		runOnUiThread(new Runnable() {
			public void run() {
				// For a new document open the document view, otherwise just go back
				if (m_nDocIdOrig == 0) {
					Intent i = new Intent(UIProcessImage.this, UIViewDocument.class);
					Bundle bundle = new Bundle();
					bundle.putInt(Constants.DOCUMENT_ID, m_nDocId);
					i.putExtras(bundle);
					startActivity(i);
				}
				finish();
			}
		});
	}
}
