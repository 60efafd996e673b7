package com.quavibex.android.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.WriteFile;
import com.quavibex.android.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the host does (AppStart): Robolectric creates AppContext from the manifest and
 * the service that it asked for is created. Afterwards the service is destroyed, as Android does,
 * and the statics that would outlive this app are cleared for the next one (with m_sett gone,
 * Debug logs nothing, so Robolectric's onTerminate doesn't reach the cleared preferences).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	protected AppContext app;

	@Before
	public void startApp() throws Exception
	{
		app = (AppContext) RuntimeEnvironment.getApplication();
		AppStart.startServices();
	}

	@After
	public void stopApp() throws InterruptedException
	{
		if (app.m_Service != null)
			app.m_Service.onDestroy();
		// The worker ends after its current pass, which may still write to the database.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(BackgroundService.class.getName()))
				t.join(60000);
		app.m_sett = null;
		AppContext.prefs = null;
		DBHandle.myDB = null;
	}

	/** Runs the main looper for the given simulated time. */
	protected static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits (one minute at most) until the service's worker sleeps between passes. */
	protected static void waitForWorkerSleep() throws InterruptedException
	{
		for (int i = 0; i < 1200; i++)
		{
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getName().startsWith(BackgroundService.class.getName()))
					for (StackTraceElement e : t.getStackTrace())
						if (e.getMethodName().equals("Delay"))
							return;
			Thread.sleep(50);
		}
	}

	/** Waits (one minute at most) until the service has read every page and sleeps again. */
	protected static void waitForOcr() throws InterruptedException
	{
		for (int i = 0; i < 600 && DBHandle.myDB.rawQuery("SELECT * FROM Pages WHERE db_ocr = 0", null).getCount() > 0; i++)
			Thread.sleep(100);
		waitForWorkerSleep();
	}

	/** The views under v, v first. */
	protected static List<View> views(View v, List<View> out)
	{
		out.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			views(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/** The text views of the showing dialog: its message, then its buttons; none without one. */
	private static List<TextView> dialogViews()
	{
		List<TextView> out = new ArrayList<TextView>();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			for (View v : views(d.getWindow().getDecorView(), new ArrayList<View>()))
				if (v instanceof TextView)
					out.add((TextView) v);
		return out;
	}

	protected static List<String> dialogTexts()
	{
		List<String> out = new ArrayList<String>();
		for (TextView v : dialogViews())
			out.add(v.getText().toString());
		return out;
	}

	/** Presses the showing dialog's button with this text. */
	protected static void answer(String button)
	{
		dialogViews().get(dialogTexts().indexOf(button)).performClick();
		idle(100);
	}

	/**
	 * Runs the main looper while the screen's worker thread goes on, until the view with this id
	 * shows (or, for 0, until the screen finishes); one minute at most.
	 */
	protected static boolean waitFor(android.app.Activity a, int id) throws InterruptedException
	{
		for (int i = 0; i < 1200; i++)
		{
			idle(50);
			if (id == 0 ? a.isFinishing() : a.findViewById(id) != null)
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Runs the crop and enhance screen as a user does: at the corner step presses Auto, then OK;
	 * at the enhance step presses the given buttons, then OK (Done), and waits until the screen
	 * has saved the page and finished.
	 */
	protected static UIProcessImage process(Intent intent, int... buttons) throws InterruptedException
	{
		UIProcessImage p = Robolectric.buildActivity(UIProcessImage.class, intent).setup().get();
		waitFor(p, UIProcessImageIds.AUTO);
		p.findViewById(UIProcessImageIds.AUTO).performClick();
		p.findViewById(UIProcessImageIds.CROP_OK).performClick();
		waitFor(p, UIProcessImageIds.DONE);
		for (int b : buttons)
			p.findViewById(b).performClick();
		p.findViewById(UIProcessImageIds.DONE).performClick();
		waitFor(p, 0);
		return p;
	}

	/** UIProcessImage's button ids (private there). */
	protected interface UIProcessImageIds
	{
		int ALL = 1001, AUTO = 1002, CROP_OK = 1003, CONTRAST = 1004, SHARPEN = 1005, ENHANCE = 1006,
			GRAY = 1007, BW = 1008, ROTATE_LEFT = 1021, ROTATE_RIGHT = 1022, UNDO = 1023, BACK = 1024, DONE = 1025;
	}

	/**
	 * A w by h photo: a white page with the given lines printed on it, turned by angle degrees
	 * about its centre and lying on a dark table (no angle and no table: the page fills it all).
	 */
	protected static Bitmap photo(int w, int h, float angle, String... lines)
	{
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.rgb(40, 30, 25));
		c.rotate(angle, w / 2f, h / 2f);
		int margin = angle == 0 ? 0 : w / 5;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		c.drawRect(margin, margin * h / w, w - margin, h - margin * h / w, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(h / 16f);
		for (int i = 0; i < lines.length; i++)
			c.drawText(lines[i], margin + w / 20f, margin * h / w + (i + 2) * h / 12f, paint);
		return bmp;
	}

	/**
	 * Adds a document of these pages as the save step does: each page's processed picture,
	 * thumbnail and one-page PDF, a document row marked for a PDF rebuild and a page row each,
	 * not yet read by OCR. Returns the document's id.
	 */
	protected int addDocument(String name, Bitmap... pages)
	{
		String pdf = AppContext.m_szDocsFolder + "/" + name + ".pdf";
		app.m_db.insertItem(name, pdf, 0, 1);
		int id = app.m_db.getItemId(pdf);
		for (int i = 0; i < pages.length; i++)
		{
			String base = AppContext.m_szImagesFolder + "/" + name + "_" + i;
			AppUtils.SaveBitmap2JPGFile(pages[i], AppUtils.getFile(4, base), 90);
			AppUtils.SaveBitmap2JPGFile(AppUtils.ResizeImageProportional(pages[i], 160, 120), AppUtils.getFile(3, base), 90);
			Pix pix = ReadFile.readBitmap32(pages[i]);
			WriteFile.convertToPdf(pix, 1, 70, AppUtils.getFile(5, base), 300, name);
			pix.recycle();
			app.m_db.insertPage(id, base, 0);
		}
		app.m_db.initData();
		return id;
	}
}
