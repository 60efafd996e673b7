/*
 * Robolectric tests drive the document screen through its carousel and buttons, then check what
 * was stored: database rows, page files and the rebuilt PDF. Each test first waits for the worker,
 * adds a document from generated photos and opens the screen on its id. A page operation is a tap,
 * which selects a carousel item, followed by a click on a button. The helpers re-read the database
 * on every lookup, so assertions see what the screen wrote rather than a cached copy.
 */
package com.quavibex.android.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quavibex.android.scanner.UIViewDocument.*;
import static com.quavibex.android.utils.AppUtils.getFile;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.EditText;

import com.quavibex.android.utils.AppUtils;
import com.quavibex.android.utils.CarouselDataItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** The document screen, its page operations, deleting and sharing a document. */
public class ViewDocumentTest extends AppTestBase
{
	/** The document's row and pages as stored now. */
	private DBHandle.Item doc(int id)
	{
		// Reloads m_items so the row reflects the screen's latest writes; the method returns null
		// once the document is deleted, which the delete test relies on.
		app.m_db.initData();
		return app.m_db.m_items.stream().filter(it -> it.m_docid == id).findFirst().orElse(null);
	}

	private List<String> paths(int id)
	{
		// Paths in stored page order, which is the order the move tests compare against.
		return doc(id).pages.stream().map(p -> p.m_path).collect(Collectors.toList());
	}

	private static ActivityController<UIViewDocument> open(int id)
	{
		// setup() takes the activity through create, start and resume, so the carousel and fields
		// are filled before the caller looks at them.
		return Robolectric.buildActivity(UIViewDocument.class, new Intent().putExtra("opened_doc_id", id)).setup();
	}

	/** Taps the carousel's page as a user does. */
	private static void tap(UIViewDocument d, int page)
	{
		AdapterView<?> c = (AdapterView<?>) d.findViewById(idCarusel);
		// The item id comes from the adapter, so the click listener gets the same position and id
		// that a real tap would give it.
		c.performItemClick(null, page, c.getAdapter().getItemId(page));
	}

	/** The image widths of the PDF's pages, in page order. */
	private static List<Integer> pdfPages(String path) throws Exception
	{
		// ISO-8859-1 maps each byte to exactly one char, so binary image data cannot break the
		// string or the regex matches.
		String s = new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
		List<Integer> w = new ArrayList<Integer>();
		// Collects every image's /Width in file order, which relies on one image per page.
		for (Matcher m = Pattern.compile("/Width (\\d+)").matcher(s); m.find();)
			w.add(Integer.valueOf(m.group(1)));
		// The trailing whitespace excludes "/Type /Pages". For example, two page objects split the
		// text into 3 pieces, giving 2, which must equal the number of widths found.
		assertEquals(w.size(), s.split("/Type /Page\\s").length - 1);
		return w;
	}

	private static void click(Activity a, int id)
	{
		a.findViewById(id).performClick();
		// idle(100) runs the work the click queued, so the caller's checks see the stored results.
		idle(100);
	}

	@Test
	public void documentScreenShowsPagesNameSizeAndRebuildsPdf() throws Exception
	{
		waitForWorkerSleep();
		int id = addDocument("Letter", photo(400, 300, 0, "ONE"), photo(300, 400, 0, "TWO"));
		UIViewDocument d = open(id).get();
		AdapterView<?> c = (AdapterView<?>) d.findViewById(idCarusel);
		assertEquals(2, c.getAdapter().getCount());
		for (int i = 0; i < 2; i++)
			assertEquals(d.getString(R.string.S034) + " " + (i + 1), ((CarouselDataItem) c.getAdapter().getItem(i)).getDocName());

		String pdf = doc(id).m_path;
		assertEquals(List.of(400, 300), pdfPages(pdf));
		assertEquals(0, doc(id).m_remakepdf);
		// The size is whole kilobytes by integer division: a 150000-byte PDF shows as 146KB.
		assertEquals(d.getString(R.string.S036) + " " + new File(pdf).length() / 1024 + "KB Pages:2", d.m_tvInfo.getText().toString());

		EditText name = (EditText) d.findViewById(idDocuName);
		assertEquals("Letter", name.getText().toString());
		// There is no save step: every text change is written to the row at once, as the append
		// below shows.
		name.setText("Bills");
		assertEquals("Bills", doc(id).m_name);
		name.append("!");
		assertEquals("Bills!", doc(id).m_name);
	}

	@Test
	public void pagesMoveSetCoverAndDeleteWithTheirCover() throws Exception
	{
		waitForWorkerSleep();
		int id = addDocument("Three", photo(400, 300, 0, "A"), photo(300, 400, 0, "B"), photo(200, 200, 0, "C"));
		List<String> abc = paths(id);
		UIViewDocument d = open(id).get();
		String pdf = doc(id).m_path;

		// The cover (page 1) follows its page; nothing moves past the ends.
		tap(d, 0);
		// Moving A right gives B A C, and the cover index goes from 0 to 1 with A. The PDF is
		// rebuilt at once, so its widths follow the new order.
		click(d, idMoveRight);
		assertEquals(List.of(abc.get(1), abc.get(0), abc.get(2)), paths(id));
		assertEquals(1, doc(id).m_coverpageindex);
		assertEquals(List.of(300, 400, 200), pdfPages(pdf));
		tap(d, 0);
		// At the left end this does nothing; tapping index 2 and moving right also does nothing.
		// Moving A right from index 1 then gives B C A, with the cover at 2.
		click(d, idMoveLeft);
		tap(d, 2);
		click(d, idMoveRight);
		tap(d, 1);
		click(d, idMoveRight);
		assertEquals(List.of(abc.get(1), abc.get(2), abc.get(0)), paths(id));
		assertEquals(2, doc(id).m_coverpageindex);

		// Deleting page 2 asks first; the cover after it moves down with its page.
		tap(d, 1);
		// Deletes index 1 (C) from B C A. The cover, at index 2 after it, becomes 1.
		click(d, idDelete);
		assertEquals(d.getString(R.string.S035) + " 2?", dialogTexts().get(0));
		answer(d.getString(android.R.string.cancel));
		assertEquals(3, paths(id).size());
		click(d, idDelete);
		answer(d.getString(android.R.string.ok));
		assertEquals(List.of(abc.get(1), abc.get(0)), paths(id));
		assertEquals(1, doc(id).m_coverpageindex);
		assertEquals(List.of(300, 400), pdfPages(pdf));

		// A cover set here follows its page too.
		tap(d, 0);
		click(d, idSetCover);
		assertEquals(d.getString(R.string.S033) + " (" + d.getString(R.string.S034) + " 1)", ShadowToast.getTextOfLatestToast());
		assertEquals(0, doc(id).m_coverpageindex);
		tap(d, 0);
		click(d, idMoveRight);
		assertEquals(1, doc(id).m_coverpageindex);
	}

	@Test
	public void movedPageKeepsItsReadState() throws Exception
	{
		waitForWorkerSleep();
		int id = addDocument("Read", photo(400, 300, 0, "A"), photo(300, 400, 0, "B"));
		// Page 1 is read, page 2 not yet; moved to the front, page 2 is still to be read.
		app.m_db.updatePageOCR(id, doc(id).pages.get(0).m_pageid, 1);
		app.m_db.initData();
		UIViewDocument d = open(id).get();
		tap(d, 1);
		click(d, idMoveLeft);
		List<DBHandle.Page> pages = doc(id).pages;
		// After the move the order is B, A: B is still unread (0) and A is still read (1).
		assertEquals(List.of(0, 1), List.of(pages.get(0).m_ocr, pages.get(1).m_ocr));
	}

	@Test
	public void editAndAddPageGoThroughTheCropScreen() throws Exception
	{
		waitForWorkerSleep();
		int id = addDocument("Scan", photo(400, 300, 0, "OLD"));
		DBHandle.Page page = doc(id).pages.get(0);
		// File kind 6 is the page's text; kind 1 is the picture the crop screen starts from.
		String text = getFile(6, page.m_path);
		// The page as read before, and the original photo that the crop screen starts from.
		app.m_db.updatePageOCR(id, page.m_pageid, 1);
		AppUtils.writeToFile(text, "OLD", false);
		AppUtils.SaveBitmap2JPGFile(photo(640, 480, 0, "EDITED PAGE"), getFile(1, page.m_path), 90);
		app.m_db.initData();
		ActivityController<UIViewDocument> ctl = open(id);
		UIViewDocument d = ctl.get();
		String pdf = doc(id).m_path;

		tap(d, 0);
		click(d, idEdit);
		Intent edit = shadowOf(d).getNextStartedActivity();
		assertEquals(List.of(UIProcessImage.class.getName(), page.m_path, id, page.m_pageid), List.of(edit.getComponent().getClassName(),
			edit.getStringExtra("image_path"), edit.getIntExtra("opened_doc_id", 0), edit.getIntExtra("opened_page_id", 0)));
		process(edit);
		// Unread again, the page is read anew from its new picture; back here the PDF is rebuilt.
		waitForOcr();
		assertTrue(AppUtils.readTextFile(text).contains("EDITED"));
		// Pausing and resuming is what makes the screen rebuild the PDF after the crop screen has
		// changed a page.
		ctl.pause().resume();
		assertEquals(pdfPages(getFile(5, page.m_path)), pdfPages(pdf));

		// A page from the gallery is saved as the picker's named original and cropped as a new page.
		click(d, idAddPhoto);
		Intent picker = shadowOf(d).getNextStartedActivity();
		// The picker's clip data names the ".ori.jpg" file it wants filled; without that suffix it
		// is the new page's base path.
		String base = picker.getClipData().getItemAt(0).getUri().getPath().replace(".ori.jpg", "");
		File pick = new File(d.getCacheDir(), "gallery.jpg");
		AppUtils.SaveBitmap2JPGFile(photo(640, 480, 0, "ADDED"), pick.getPath(), 90);
		shadowOf(d).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pick)));
		Intent add = shadowOf(d).getNextStartedActivity();
		assertTrue(new File(getFile(1, base)).exists());
		assertEquals(base, add.getStringExtra("image_path"));
		assertEquals(id, add.getIntExtra("opened_doc_id", 0));
		// With no page id, the crop screen adds a new page instead of replacing one.
		assertFalse(add.hasExtra("opened_page_id"));
		process(add);
		waitForOcr();
		ctl.pause().resume();
		assertEquals(List.of(page.m_path, base), paths(id));
		assertEquals(2, pdfPages(pdf).size());

		// A camera result (no data): the camera wrote the named picture itself.
		click(d, idAddPhoto);
		picker = shadowOf(d).getNextStartedActivity();
		// Null data means a camera shot, which was written straight to the named file, so no copy
		// is made.
		shadowOf(d).receiveResult(picker, Activity.RESULT_OK, null);
		base = picker.getClipData().getItemAt(0).getUri().getPath().replace(".ori.jpg", "");
		assertEquals(base, shadowOf(d).getNextStartedActivity().getStringExtra("image_path"));

		// The screen is recreated while the camera is open: the shot still goes to the crop screen.
		click(d, idAddPhoto);
		base = shadowOf(d).getNextStartedActivity().getClipData().getItemAt(0).getUri().getPath().replace(".ori.jpg", "");
		// The pending base path must survive the recreate for the SCAN_IMAGE result to be sent to
		// the crop screen.
		d = ctl.recreate().get();
		shadowOf(d).callOnActivityResult(SCAN_IMAGE, Activity.RESULT_OK, null);
		assertEquals(base, shadowOf(d).getNextStartedActivity().getStringExtra("image_path"));
	}

	@Test
	public void deleteDocumentAsksThenRemovesItsFilesAndRows() throws Exception
	{
		waitForWorkerSleep();
		int id = addDocument("Old", photo(400, 300, 0, "A"), photo(300, 400, 0, "B"));
		int other = addDocument("Keep", photo(400, 300, 0, "C"));
		DBHandle.Item old = doc(id);
		UIViewDocument d = open(id).get();
		// All the files of a read document: its PDF and each page's six.
		List<File> files = new ArrayList<File>(List.of(new File(old.m_path)));
		for (DBHandle.Page p : old.pages)
			for (int k = 1; k <= 6; k++)
				files.add(new File(getFile(k, p.m_path)));
		for (File f : files)
			if (!f.exists())
				AppUtils.writeToFile(f.getPath(), "text", false);

		click(d, idButDelete);
		String ok = d.getString(android.R.string.ok), cancel = d.getString(android.R.string.cancel);
		assertEquals(List.of(d.getString(R.string.S032), ok, cancel), dialogTexts());
		answer(cancel);
		assertFalse(d.isFinishing());
		assertEquals(2, paths(id).size());
		click(d, idButDelete);
		answer(ok);
		assertTrue(d.isFinishing());
		for (File f : files)
			assertFalse(f.getName(), f.exists());
		assertNull(doc(id));
		// A direct query on the Pages table shows that the rows are gone from the database, not
		// just from the loaded list.
		assertEquals(0, DBHandle.myDB.rawQuery("SELECT * FROM Pages WHERE db_parentid = " + id, null).getCount());

		// Deleting the only page of a document deletes the document.
		String keep = doc(other).m_path;
		UIViewDocument k = open(other).get();
		click(k, idDelete);
		// Deleting the last page shows the document-delete question (S032) instead of the page
		// question.
		assertEquals(k.getString(R.string.S032), dialogTexts().get(0));
		answer(ok);
		assertTrue(k.isFinishing());
		assertNull(doc(other));
		assertFalse(new File(keep).exists());
	}

	@Test
	public void shareAndViewHandOverTheDocumentsFiles() throws Exception
	{
		waitForWorkerSleep();
		int id = addDocument("Share", photo(400, 300, 0, "A"), photo(300, 400, 0, "B"));
		DBHandle.Item doc = doc(id);
		UIViewDocument d = open(id).get();
		click(d, idButShare);
		Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream is a file URI of the document's PDF path.
		assertEquals(Uri.parse("file://" + doc.m_path), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// The text only once every page is read.
		for (DBHandle.Page p : doc.pages)
		{
			// In the first pass no page is read and in the second pass only one is. Each time the
			// share is refused with S099 and nothing is started.
			click(d, idButShareText);
			assertEquals(d.getString(R.string.S099), dialogTexts().get(0));
			assertNull(shadowOf(d).getNextStartedActivity());
			answer(d.getString(android.R.string.ok));
			app.m_db.updatePageOCR(id, p.m_pageid, 1);
			app.m_db.initData();
		}
		click(d, idButShareText);
		send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The text is shared as the PDF path plus ".txt".
		assertEquals(Uri.parse("file://" + doc.m_path + ".txt"), send.getParcelableExtra(Intent.EXTRA_STREAM));

		tap(d, 0);
		click(d, idButViewImage);
		Intent view = shadowOf(d).getNextStartedActivity();
		String page = doc.pages.get(0).m_path;
		// The image viewer gets file kind 4 of the tapped page, and the text viewer gets kind 6.
		assertEquals(List.of(Intent.ACTION_VIEW, "file://" + getFile(4, page), "image/*"), List.of(view.getAction(), view.getDataString(), view.getType()));
		click(d, idButViewText);
		view = shadowOf(d).getNextStartedActivity();
		assertEquals(List.of(Intent.ACTION_VIEW, "file://" + getFile(6, page), "text/plain"), List.of(view.getAction(), view.getDataString(), view.getType()));
	}
}
