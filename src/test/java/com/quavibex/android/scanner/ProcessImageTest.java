package com.quavibex.android.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quavibex.android.scanner.AppTestBase.UIProcessImageIds.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavibex.android.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Crop, enhance and save a page in UIProcessImage. */
public class ProcessImageTest extends AppTestBase
{
	/** Saves the photo as a new scan's original picture; returns the intent UIMain would send. */
	private static Intent scan(String name, Bitmap photo)
	{
		String base = AppContext.m_szImagesFolder + "/" + name;
		AppUtils.SaveBitmap2JPGFile(photo, AppUtils.getFile(1, base), 90);
		return new Intent().putExtra("image_path", base);
	}

	private static UIProcessImage open(Intent intent) throws InterruptedException
	{
		UIProcessImage p = Robolectric.buildActivity(UIProcessImage.class, intent).setup().get();
		assertTrue(waitFor(p, AUTO));
		return p;
	}

	private static SelectorOverlay selector(UIProcessImage p)
	{
		ViewGroup panel = (ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
		int i = 0;
		while (!(panel.getChildAt(i) instanceof SelectorOverlay))
			i++;
		return (SelectorOverlay) panel.getChildAt(i);
	}

	/** The offered corners (preview pixels; TL, TR, BL, BR) are these, within tol. */
	private static void assertCorners(SelectorOverlay s, Point[] expected, int tol)
	{
		for (int i = 0; i < 4; i++)
		{
			Point p = s.getPerimeterPoint(i);
			assertTrue("corner " + i + ": " + p + ", not " + expected[i], Math.abs(p.x - expected[i].x) <= tol && Math.abs(p.y - expected[i].y) <= tol);
		}
	}

	/** The corners of photo(w, h, angle)'s page, in the preview at scale s. */
	private static Point[] pageCorners(int w, int h, float angle, float s)
	{
		double a = Math.toRadians(angle), m = w / 5 - w / 2.0, mh = (w / 5) * h / w - h / 2.0;
		Point[] p = new Point[4];
		for (int i = 0; i < 4; i++)
		{
			double dx = i % 2 == 0 ? m : -m, dy = i < 2 ? mh : -mh;
			p[i] = new Point((int) Math.round((w / 2.0 + dx * Math.cos(a) - dy * Math.sin(a)) * s),
				(int) Math.round((h / 2.0 + dx * Math.sin(a) + dy * Math.cos(a)) * s));
		}
		return p;
	}

	private float previewScale(int w, int h)
	{
		return Math.min((float) app.m_nFrameH / h, (float) app.m_nFrameW / w);
	}

	/** The w by h picture's preview inset by d on each side. */
	private Point[] rect(int w, int h, int d)
	{
		int pw = (int) (w * previewScale(w, h)) - d, ph = (int) (h * previewScale(w, h)) - d;
		return new Point[] { new Point(d, d), new Point(pw, d), new Point(d, ph), new Point(pw, ph) };
	}

	/** Presses OK at the corner step; waits for the enhance step. */
	private static void crop(UIProcessImage p) throws InterruptedException
	{
		p.findViewById(CROP_OK).performClick();
		assertTrue(waitFor(p, DONE));
	}

	/** Presses Done; waits until the page is saved and the screen finishes. */
	private static void done(UIProcessImage p) throws InterruptedException
	{
		p.findViewById(DONE).performClick();
		assertTrue(waitFor(p, 0));
	}

	private static String query(String sql)
	{
		return DBHandle.myDB.compileStatement(sql).simpleQueryForString();
	}

	/** The processed picture (the page as cropped and enhanced so far). */
	private static Bitmap processed(Intent intent)
	{
		return BitmapFactory.decodeFile(AppUtils.getFile(4, intent.getStringExtra("image_path")));
	}

	private static Bitmap preview(UIProcessImage p)
	{
		return ((BitmapDrawable) ((ImageView) p.findViewById(1221)).getDrawable()).getBitmap();
	}

	/** Touches the selector where its preview point q shows. */
	private static void touch(SelectorOverlay s, Point q)
	{
		int[] at = new int[2];
		s.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + q.x, at[1] + q.y, 0));
	}

	/** The page alone, upright, about w by h: paper (not table) at its corners, print at its top. */
	private static void assertPage(Bitmap b, int w, int h)
	{
		assertEquals(w, b.getWidth(), w / 50);
		assertEquals(h, b.getHeight(), h / 50);
		int dx = w / 30, dy = h / 30;
		for (int[] c : new int[][] { { dx, dy }, { w - dx, dy }, { dx, h - dy }, { w - dx, h - dy } })
			assertTrue(Color.red(b.getPixel(c[0], c[1])) > 235);
		assertTrue(stats(b)[6] < 0.4f);
	}

	/** A dull photo: its channels mapped from 0..255 to 60..200 (blue to 60..130). */
	private static Bitmap dull(Bitmap b)
	{
		for (int i = 0; i < b.getWidth() * b.getHeight(); i++)
		{
			int x = i % b.getWidth(), y = i / b.getWidth(), c = b.getPixel(x, y);
			b.setPixel(x, y, Color.rgb(60 + Color.red(c) * 140 / 255, 60 + Color.green(c) * 140 / 255, 60 + Color.blue(c) * 70 / 255));
		}
		return b;
	}

	/**
	 * Of the red channel: mean, mean step between neighbours, share of mid-tones, share of colour,
	 * mean of the print (dark pixels) and where the print lies (fractions of width and height).
	 */
	private static float[] stats(Bitmap b)
	{
		double sum = 0, step = 0, mid = 0, col = 0, n = 0, ink = 0, nink = 0, x = 0, y = 0;
		for (int j = 0; j < b.getHeight(); j += 2)
			for (int i = 0; i + 1 < b.getWidth(); i += 2)
			{
				int c = b.getPixel(i, j), r = Color.red(c);
				sum += r;
				step += Math.abs(Color.red(b.getPixel(i + 1, j)) - r);
				mid += r > 40 && r < 215 ? 1 : 0;
				col += r != Color.green(c) || r != Color.blue(c) ? 1 : 0;
				n++;
				if (r < 128)
				{
					ink += r;
					nink++;
					x += i;
					y += j;
				}
			}
		return new float[] { (float) (sum / n), (float) (step / n), (float) (mid / n), (float) (col / n), (float) (ink / nink),
			(float) (x / nink / b.getWidth()), (float) (y / nink / b.getHeight()) };
	}

	@Test
	public void cropFindsPageLetsUserAdjustAndStraightensIt() throws Exception
	{
		Intent intent = scan("page", photo(1280, 960, 10, "INVOICE 42", "PAID IN FULL"));
		UIProcessImage p = open(intent);
		SelectorOverlay s = selector(p);
		Point[] page = pageCorners(1280, 960, 10, previewScale(1280, 960));
		assertCorners(s, page, 4);

		// The user drags the top-left corner where it shows on the screen.
		touch(s, new Point(page[0].x + 20, page[0].y + 15));
		assertEquals(new Point(page[0].x + 20, page[0].y + 15), s.getPerimeterPoint(0));

		p.findViewById(ALL).performClick();
		assertCorners(s, rect(1280, 960, 0), 0);
		p.findViewById(AUTO).performClick();
		assertCorners(s, page, 4);

		crop(p);
		Bitmap crop = processed(intent);
		assertPage(crop, 768, 576);
		assertTrue(preview(p).sameAs(crop));
		done(p);
		waitForOcr();
	}

	@Test
	public void enhanceEffectsStackUndoAndDone() throws Exception
	{
		Intent intent = scan("dull", dull(photo(800, 600, 6, "ENHANCE", "ME")));
		UIProcessImage p = open(intent);
		crop(p);
		Bitmap crop = processed(intent), last = crop;
		int[] buttons = { ENHANCE, CONTRAST, SHARPEN, GRAY, BW, ROTATE_LEFT, ROTATE_LEFT, ROTATE_RIGHT, UNDO };
		for (int i = 0; i < buttons.length; i++)
		{
			p.findViewById(buttons[i]).performClick();
			Bitmap now = processed(intent);
			float[] a = stats(last), b = stats(now);
			assertTrue(preview(p).sameAs(now));
			assertEquals(i == 5 || i == 7 ? crop.getHeight() : crop.getWidth(), now.getWidth());
			// Enhance whitens paper, contrast darkens print, sharpen steepens edges, gray and B&W
			// take away colour and mid-tones.
			boolean[] effect = { b[0] > a[0] + 30, b[4] < a[4] - 20, b[1] > a[1] * 1.1f, a[3] > 0.5f && b[3] == 0, b[2] < 0.001f && b[4] < 15 };
			if (i < 5)
				assertTrue("button " + buttons[i], effect[i]);
			// The print (top left) turns to the bottom left, on to the bottom right, and back.
			if (i >= 5 && i <= 7)
				assertTrue("print at " + b[5] + "," + b[6], (b[5] > 0.5f) == (i == 6) && b[6] > 0.6f);
			last = now;
		}
		assertEquals(crop.getHeight(), last.getHeight());
		assertArrayEquals(stats(crop), stats(last), 1f);
		done(p);
		waitForOcr();
	}

	@Test
	public void savedPageBecomesNewDocumentReadByOcr() throws Exception
	{
		Intent intent = scan("receipt", photo(1280, 960, 8, "RECEIPT", "TOTAL 17"));
		UIProcessImage p = process(intent);
		String base = intent.getStringExtra("image_path");
		Bitmap thumb = BitmapFactory.decodeFile(AppUtils.getFile(3, base));
		assertTrue(thumb.getWidth() == 160 && thumb.getHeight() <= 120 && thumb.getHeight() > 110);
		assertEquals("%PDF", new String(Files.readAllBytes(new File(AppUtils.getFile(5, base)).toPath()), 0, 4));
		String id = query("SELECT db_id FROM Items");
		assertEquals("1|" + p.getString(R.string.S026) + "|" + AppContext.m_szDocsFolder + "/receipt.pdf|1",
			query("SELECT COUNT(*) || '|' || db_name || '|' || db_path || '|' || db_remakepdf FROM Items"));
		assertEquals(id + "|" + base, query("SELECT db_parentid || '|' || db_path FROM Pages"));
		waitForOcr();
		assertTrue(AppUtils.readTextFile(AppUtils.getFile(6, base)).contains("RECEIPT"));

		Activity doc = AppStart.runUntilNext(p);
		assertTrue(doc instanceof UIViewDocument);
		assertEquals(Integer.parseInt(id), doc.getIntent().getIntExtra("opened_doc_id", 0));
	}

	@Test
	public void pageGoesIntoOpenDocumentAndEditReplacesIt() throws Exception
	{
		int id = addDocument("Letter", photo(640, 480, 0, "FIRST"));
		String first = AppContext.m_szImagesFolder + "/Letter_0", both = "2|1|" + first + "," + AppContext.m_szImagesFolder + "/second";
		String pages = "SELECT COUNT(*) || '|' || MAX(db_remakepdf) || '|' || group_concat(p.db_path) FROM Items i, Pages p WHERE p.db_parentid = i.db_id";
		app.m_db.updateItemRemake(id, 0);
		UIProcessImage p = process(scan("second", photo(640, 480, 8, "SECOND")).putExtra("opened_doc_id", id));
		assertTrue(p.isFinishing());
		assertNull(shadowOf(p).getNextStartedActivity());
		assertEquals(both, query(pages));
		waitForOcr();
		assertTrue(AppUtils.readTextFile(AppUtils.getFile(6, first)).contains("FIRST"));

		// Editing the first page crops a new picture of it: no new row, and it is read again.
		app.m_db.updateItemRemake(id, 0);
		int page = Integer.parseInt(query("SELECT db_id FROM Pages WHERE db_path = '" + first + "'"));
		p = process(scan("Letter_0", photo(640, 480, 8, "REVISED")).putExtra("opened_doc_id", id).putExtra("opened_page_id", page));
		assertTrue(p.isFinishing());
		assertNull(shadowOf(p).getNextStartedActivity());
		assertEquals(both, query(pages));
		waitForOcr();
		assertTrue(AppUtils.readTextFile(AppUtils.getFile(6, first)).contains("REVISED"));
	}

	@Test
	public void leavingTheScreenEndsItsWorker() throws Exception
	{
		// Left at the corner step (Back key), at the enhance step (Back), and after a picture that
		// can't be loaded (its message's Cancel).
		Field field = UIProcessImage.class.getDeclaredField("m_hWorkerThread");
		field.setAccessible(true);
		for (int step = 0; step < 3; step++)
		{
			Intent intent = step < 2 ? scan("left" + step, photo(640, 480, 8, "LEFT")) : new Intent().putExtra("image_path", AppContext.m_szImagesFolder + "/gone");
			ActivityController<UIProcessImage> c = Robolectric.buildActivity(UIProcessImage.class, intent).setup();
			UIProcessImage p = c.get();
			Thread worker = (Thread) field.get(p);
			if (step < 2)
				assertTrue(waitFor(p, AUTO));
			if (step == 0)
				p.onBackPressed();
			if (step == 1)
			{
				crop(p);
				p.findViewById(BACK).performClick();
			}
			for (int i = 0; step == 2 && i < 100 && dialogTexts().isEmpty(); i++)
			{
				idle(50);
				Thread.sleep(50);
			}
			if (step == 2)
				answer(p.getString(android.R.string.cancel));
			assertTrue(p.isFinishing());
			c.pause().stop().destroy();
			worker.join(5000);
			assertFalse("step " + step, worker.isAlive());
		}
	}

	@Test
	public void sensitivityDecidesDetectionElseInsetRectangle() throws Exception
	{
		// A page on a light table is found when lenient (1), not when strict (0): then the inset
		// rectangle is offered, and the user drags it onto the page. Off (2): never detected.
		Bitmap faint = photo(640, 480, 8, "FAINT");
		for (int i = 0; i < 640 * 480; i++)
			if (faint.getPixel(i % 640, i / 640) == Color.rgb(40, 30, 25))
				faint.setPixel(i % 640, i / 640, Color.rgb(220, 220, 220));
		for (int set : new int[] { 1, 0, 2 })
		{
			app.m_sett.setDetectionSensitivity(set);
			Intent intent = scan("page" + set, set == 2 ? photo(640, 480, 8, "CLEAR") : faint);
			UIProcessImage p = open(intent);
			SelectorOverlay s = selector(p);
			Point[] page = pageCorners(640, 480, 8, previewScale(640, 480));
			assertCorners(s, set == 1 ? page : rect(640, 480, app.Scale(30)), set == 1 ? 4 : 0);
			for (int i = 0; set == 0 && i < 4; i++)
				touch(s, page[i]);
			crop(p);
			if (set == 0)
				assertPage(processed(intent), 384, 288);
			done(p);
		}
		waitForOcr();
	}
}
