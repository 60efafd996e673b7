/*
 * Robolectric tests of UIMain. Documents added through the base class's helpers must show as
 * carousel covers, and tapping a cover must open UIViewDocument. The search field must narrow the
 * covers, and each picture shot or picked from the camera button's chooser must lead to
 * UIProcessImage. The helpers read the carousel as a sorted name-to-cover map (covers), send
 * synthetic touches to it (touch), let the filter thread finish before reading (search), and check
 * the started intents (pick, output, cropStarted). PickerProvider's static file is state shared
 * with the tests: a test sets it before registering the provider, and every query answers with it.
 */
package com.quavibex.android.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavibex.android.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Set;
import java.util.TreeMap;

/** The main screen's carousel of documents, its search, and a new scan. */
public class MainScreenTest extends AppTestBase
{
	/** A gallery app's provider: it tells the file of any picture it is asked for. */
	public static class PickerProvider extends ContentProvider
	{
		/**
		 * Set by a test before the provider is registered; each query returns this path as the
		 * single DATA row, whatever Uri, projection or selection is asked for.
		 */
		static String file;
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o)
		{
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { file });
			return c;
		}
		/**
		 * Every Uri reports a JPEG type; insert, delete and update change nothing and return null
		 * or 0.
		 */
		public String getType(Uri u) { return "image/jpeg"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The covers that show, by name. */
	private static TreeMap<String, ViewGroup> covers(Activity main)
	{
		// Only the Gallery's current child views are read, each taken to hold its picture at index
		// 0 and its name TextView at index 1; a TreeMap keeps names sorted, and a duplicate name
		// keeps only the last child.
		TreeMap<String, ViewGroup> covers = new TreeMap<String, ViewGroup>();
		Gallery g = (Gallery) main.findViewById(UIMain.idCarusel);
		for (int i = 0; i < g.getChildCount(); i++)
			covers.put(((TextView) ((ViewGroup) g.getChildAt(i)).getChildAt(1)).getText().toString(), (ViewGroup) g.getChildAt(i));
		return covers;
	}

	/** Touches the carousel where the cover shows (read before, as it may be gone since). */
	private static void touch(Activity main, View cover, int action)
	{
		long t = SystemClock.uptimeMillis();
		// The event goes to the Gallery, not the cover, at the cover's horizontal centre and half
		// its height; because the view is captured before, a later ACTION_UP still lands where the
		// cover was after the list has changed.
		main.findViewById(UIMain.idCarusel).dispatchTouchEvent(MotionEvent.obtain(t, t, action, (cover.getLeft() + cover.getRight()) / 2f, cover.getHeight() / 2f, 0));
	}

	/** Types into the search field and waits until the filter's result shows. */
	private static Set<String> search(Activity main, String text)
	{
		ViewGroup top = (ViewGroup) main.findViewById(UIMain.idTop);
		((EditText) top.getChildAt(1)).setText(text);
		// Typing starts the adapter's filter on a HandlerThread named Filter; idling its looper
		// makes the filtering finish before the main thread publishes the result, and a thread
		// that has already ended returns a null looper and is skipped.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof HandlerThread && "Filter".equals(t.getName()) && ((HandlerThread) t).getLooper() != null)
				shadowOf(((HandlerThread) t).getLooper()).idle();
		// Then the main thread gets to hand the filtered list to the Gallery, so covers() sees the
		// new children.
		idle(100);
		return covers(main).keySet();
	}

	/** Presses the camera button; returns the chooser that it starts. */
	private static Intent pick(UIMain main)
	{
		main.findViewById(UIMain.idScanPhoto).performClick();
		// getNextStartedActivity removes the intent it returns, so each started activity is read
		// once and a later pick returns its own chooser.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Where the chooser's camera is to write: where the page's picture must end up. */
	private static String output(Intent chooser)
	{
		// The camera intent is expected as the first EXTRA_INITIAL_INTENTS entry; its EXTRA_OUTPUT
		// file Uri gives the path where either the shot or the picked picture ends up.
		Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		return ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
	}

	/** The crop screen was started for the picture at path. */
	private static void cropStarted(UIMain main, String path)
	{
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals(UIProcessImage.class.getName(), crop.getComponent().getClassName());
		// The crop screen gets the base path without the .ori.jpg ending: for example
		// /images/X.ori.jpg gives /images/X.
		assertEquals(path.substring(0, path.length() - ".ori.jpg".length()), crop.getStringExtra("image_path"));
	}

	/**
	 * Decodes bounds only: outWidth and outHeight are filled and no pixels are loaded, so large
	 * pictures cost no memory here.
	 */
	private static BitmapFactory.Options size(String path)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return o;
	}

	@Test
	public void carouselShowsDocumentsAndOpensTappedOne() throws Exception
	{
		waitForWorkerSleep();
		int letter = addDocument("Letter", photo(640, 480, 0, "Dear Sir"));
		addDocument("Receipt", photo(640, 480, 0, "Total 12.50"));
		// setup() runs the activity through create, start and resume and makes it visible, so the
		// covers are laid out before they are read.
		UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
		assertEquals(Set.of("Letter", "Receipt"), covers(main).keySet());

		View v = covers(main).get("Letter");
		touch(main, v, MotionEvent.ACTION_DOWN);
		touch(main, v, MotionEvent.ACTION_UP);
		// A down then an up at one place is a tap; the started intent must carry the id that
		// addDocument returned for Letter.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(UIViewDocument.class.getName(), open.getComponent().getClassName());
		assertEquals(letter, open.getIntExtra("opened_doc_id", -1));
	}

	@Test
	public void carouselShowsChosenCoverPagesAndLeavesOutEmptyDocuments() throws Exception
	{
		waitForWorkerSleep();
		int book = addDocument("Book", photo(640, 480, 0, "Page one"), photo(640, 480, 20, "Page two"));
		// Index 1 chooses Book's second page as its cover instead of the first.
		app.m_db.updateItemCoverPageIndex(book, 1);
		// An item inserted directly has no pages, so it must get no cover at all.
		app.m_db.insertItem("Empty", AppContext.m_szDocsFolder + "/Empty.pdf", 0, 1);
		addDocument("Note", photo(640, 480, 20, "Note"), photo(640, 480, 0, "Back"));
		UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
		TreeMap<String, ViewGroup> covers = covers(main);
		assertEquals(Set.of("Book", "Note"), covers.keySet());
		// Each shows the page on the table (dark corner): Book's chosen second one, Note's first.
		for (ViewGroup cover : covers.values())
			assertTrue(Color.red(((BitmapDrawable) ((ImageView) cover.getChildAt(0)).getDrawable()).getBitmap().getPixel(2, 2)) < 100);
	}

	@Test
	public void tapOnCoverThatVanishedShowsS023() throws Exception
	{
		waitForWorkerSleep();
		addDocument("Letter", photo(640, 480, 0, "Dear Sir"));
		UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
		View v = covers(main).get("Letter");
		touch(main, v, MotionEvent.ACTION_DOWN);
		// The search removes the cover touched just before, so the ACTION_UP lands where no cover
		// is; the screen must then toast S023 and start nothing.
		assertTrue(search(main, "zzz").isEmpty());
		touch(main, v, MotionEvent.ACTION_UP);
		idle(100);
		assertEquals(main.getString(R.string.S023), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void searchFiltersByNameIgnoringCaseAndClearingShowsAll() throws Exception
	{
		waitForWorkerSleep();
		addDocument("Letter", photo(640, 480, 0, "Dear Sir"));
		addDocument("Tax letter", photo(640, 480, 0, "Tax"));
		addDocument("Receipt", photo(640, 480, 0, "Total"));
		UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
		// Matching is a case-insensitive substring of the name: LETTER finds both letters, ceip
		// finds Receipt, and empty text brings all three back.
		assertEquals(Set.of("Letter", "Tax letter"), search(main, "LETTER"));
		assertEquals(Set.of("Receipt"), search(main, "ceip"));
		assertEquals(Set.of("Letter", "Tax letter", "Receipt"), search(main, ""));
	}

	@Test
	public void searchFindsReadTextOnlyWhenSearchInTextIsOn() throws Exception
	{
		// Three: the middle one then has row id 0, which Gallery finds again in any filtered list
		// (a missing one it seeks through all endless positions, Robolectric's clock being still).
		addDocument("Scan", photo(640, 480, 0, "INVOICE 42"));
		addDocument("Other", photo(640, 480, 0, "Hello"));
		addDocument("Memo", photo(640, 480, 0, "Meeting"));
		waitForWorkerSleep();
		// Reprocess has the service read the pages before the screen opens, so the text search has
		// something to match.
		app.m_Service.Reprocess();
		waitForOcr();
		ActivityController<UIMain> c = Robolectric.buildActivity(UIMain.class).setup();
		assertEquals(Set.of("Scan"), search(c.get(), "Invoice"));

		// Back from the settings with it off.
		app.m_sett.setSearchInText(false);
		// Going through stop and restart lets the screen take up the changed setting, as on return
		// from the settings screen.
		c.pause().stop().restart().start().resume();
		assertTrue(search(c.get(), "invoice").isEmpty());
	}

	@Test
	public void galleryPickIsResizedSavedWhereThePickerSaidAndCropped() throws Exception
	{
		File big = new File(app.getCacheDir(), "big.jpg");
		// 2000 by 1000, wider than the size a picked picture is scaled to.
		AppUtils.SaveBitmap2JPGFile(photo(2000, 1000, 0, "Wide"), big.getPath(), 90);
		UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
		Intent chooser = pick(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		String path = output(chooser);
		assertEquals(new File(AppContext.m_szImagesFolder), new File(path).getParentFile());
		assertTrue(path.endsWith(".ori.jpg"));
		assertFalse(new File(path).exists());

		// The picked file is scaled to 1280 wide, keeping its 2:1 shape, so 640 high, and written
		// to the camera's output path.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
		BitmapFactory.Options o = size(path);
		assertEquals(1280, o.outWidth);
		assertEquals(640, o.outHeight);
		cropStarted(main, path);
	}

	@Test
	public void contentPickIsResolvedThroughItsProviderOrCopiedFromItsStream() throws Exception
	{
		// The provider answers with this file, so a test.gallery Uri resolves to a path;
		// test.cloud has no provider, only a registered stream, so its picture has to be copied.
		PickerProvider.file = new File(app.getCacheDir(), "gallery.jpg").getPath();
		AppUtils.SaveBitmap2JPGFile(photo(600, 400, 0, "Provider"), PickerProvider.file, 90);
		Robolectric.setupContentProvider(PickerProvider.class, "test.gallery");
		Uri streamed = Uri.parse("content://test.cloud/files/9");
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		photo(800, 600, 0, "Cloud").compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
		shadowOf(main.getContentResolver()).registerInputStream(streamed, new ByteArrayInputStream(jpg.toByteArray()));

		Uri[] picked = { Uri.parse("content://test.gallery/images/7"), streamed };
		for (int i = 0; i < 2; i++)
		{
			Intent chooser = pick(main);
			shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked[i]));
			// The first pick is the 600-wide provider file, the second the 800-wide stream: 600 +
			// 200 * i gives 600, then 800.
			assertEquals(600 + 200 * i, size(output(chooser)).outWidth);
			cropStarted(main, output(chooser));
		}
	}

	@Test
	public void cameraShotGoesStraightToCropAndCancelDoesNothing() throws Exception
	{
		ActivityController<UIMain> c = Robolectric.buildActivity(UIMain.class).setup();
		UIMain main = c.get();
		File other = new File(app.getCacheDir(), "other.jpg");
		AppUtils.SaveBitmap2JPGFile(photo(300, 200, 0, "Other"), other.getPath(), 90);
		// Once with no result data and once with data naming another file: either way the camera's
		// own file must be used.
		for (Intent data : new Intent[] { null, new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setData(Uri.fromFile(other)) })
		{
			Intent chooser = pick(main);
			// The camera has written its shot where it was told; it stays as it is.
			String path = output(chooser);
			AppUtils.SaveBitmap2JPGFile(photo(2000, 1000, 0, "Shot"), path, 90);
			long length = new File(path).length();
			shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, data);
			// An unchanged length shows the shot was neither rewritten nor replaced by the data's
			// file.
			assertEquals(length, new File(path).length());
			cropStarted(main, path);
		}

		Intent chooser = pick(main);
		// A cancelled result must write nothing to the output path and start no crop screen, even
		// when its data names a picture.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(other)));
		assertFalse(new File(output(chooser)).exists());
		assertNull(shadowOf(main).getNextStartedActivity());

		// The screen is recreated while the camera is open: its shot still goes to the crop screen.
		String path = output(pick(main));
		AppUtils.SaveBitmap2JPGFile(photo(300, 200, 0, "Shot"), path, 90);
		// recreate() gives a new UIMain; a SCAN_IMAGE result with no data must still reach the
		// path chosen before recreation.
		shadowOf(c.recreate().get()).callOnActivityResult(UIMain.SCAN_IMAGE, Activity.RESULT_OK, null);
		cropStarted(c.get(), path);
	}
}
