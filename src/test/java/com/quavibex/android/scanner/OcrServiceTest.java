/*
 * Robolectric tests of BackgroundService's reading pass. A document is added, the service is woken
 * with Reprocess and waited on, and then the page text files, the document's joined text file and
 * the completion toast are checked. readAll repeats that wake-and-wait, reloads the database items
 * and returns the one document. worker finds the service's live thread, so its end can be joined
 * after onDestroy.
 */
package com.quavibex.android.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavibex.android.utils.AppUtils;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The background service reads the text of the pages not yet read. */
public class OcrServiceTest extends AppTestBase
{
	/**
	 * The text written for a page that could not be read; it is compared whole.
	 */
	private static final String FAILED = "OCR Failed for this page or no recognizable text available.";

	private static Thread worker()
	{
		// Matches any live thread whose class name starts with the service's, which includes its
		// nested thread classes; the first found is returned, or null.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(BackgroundService.class.getName()) && t.isAlive())
				return t;
		return null;
	}

	/** Wakes the worker and waits until every page is read; returns the document. */
	private DBHandle.Item readAll(int docid) throws InterruptedException
	{
		waitForWorkerSleep();
		app.m_Service.Reprocess();
		waitForOcr();
		// The items are reloaded so the returned one reflects the database after the pass; null if
		// no item has that docid.
		app.m_db.initData();
		for (DBHandle.Item item : app.m_db.m_items)
			if (item.m_docid == docid)
				return item;
		return null;
	}

	@Test
	public void readsNewPagesWritesTextFilesAndStopsWithTheService() throws Exception
	{
		// The database's cursors that are open: none once a pass is over.
		Set<Throwable> cursors = ConcurrentHashMap.newKeySet();
		CloseGuard.Tracker tracker = CloseGuard.getTracker();
		// Records each CloseGuard opening whose stack mentions DBHandle and forgets it when
		// closed; whatever is left after the passes was opened there and never closed.
		CloseGuard.setTracker(new CloseGuard.Tracker()
		{
			public void open(Throwable at) { if (Arrays.toString(at.getStackTrace()).contains(DBHandle.class.getName())) cursors.add(at); }
			public void close(Throwable at) { cursors.remove(at); }
		});
		waitForWorkerSleep();
		int id = addDocument("Letter", photo(1280, 960, 0, "INVOICE NUMBER 42", "PAID IN FULL"));
		DBHandle.Item doc = readAll(id);
		String page1 = AppUtils.readTextFile(AppUtils.getFile(6, doc.pages.get(0).m_path));
		assertTrue(page1, page1.contains("INVOICE NUMBER 42") && page1.contains("PAID IN FULL"));
		idle(100);
		assertEquals("Scanner PDF has completed OCR for document Letter (1 pages)", ShadowToast.getTextOfLatestToast());

		// A page added later is read on the next Reprocess, and the document's text joins both.
		String base = AppContext.m_szImagesFolder + "/Letter_1";
		// The second page's picture is written as file kind 4 of a new base, then registered as a
		// page of the same document.
		AppUtils.SaveBitmap2JPGFile(photo(1280, 960, 0, "SECOND PAGE TOTAL"), AppUtils.getFile(4, base), 90);
		app.m_db.insertPage(id, base, 0);
		doc = readAll(id);
		String text = AppUtils.readTextFile(doc.m_path + ".txt");
		// The joined text opens with a header line of name and path, and page one's text comes
		// before the Page (2) heading.
		assertTrue(text, text.startsWith("Document Letter " + doc.m_path + "\n"));
		assertTrue(text, text.indexOf("PAID IN FULL") < text.indexOf("Page (2)") && text.contains("SECOND PAGE TOTAL"));
		// The previous tracker is restored before the assertion, so a failing check still leaves
		// the global tracker as it was.
		CloseGuard.setTracker(tracker);
		assertEquals(Set.of(), cursors);

		Thread worker = worker();
		// onDestroy must end the worker within 5 seconds and clear the app's reference to the
		// service.
		app.m_Service.onDestroy();
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertNull(app.m_Service);
	}

	@Test
	public void pageWithoutPictureIsMarkedReadWithTheFailureText() throws Exception
	{
		waitForWorkerSleep();
		int id = addDocument("Blank", photo(640, 480, 0));
		DBHandle.Item item = null;
		for (DBHandle.Item it : app.m_db.m_items)
			if (it.m_docid == id)
				item = it;
		String base = item.pages.get(0).m_path;
		// Deleting the picture leaves the page row with nothing to read.
		assertTrue(new File(AppUtils.getFile(4, base)).delete());

		readAll(id);
		assertEquals(FAILED, AppUtils.readTextFile(AppUtils.getFile(6, base)));
	}
}
