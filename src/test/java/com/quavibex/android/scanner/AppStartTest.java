/*
 * Checks the app's start under Robolectric after AppTestBase has started its services: the
 * statics, settings, database, folders and service it sets up, and the OCR language file unpacked
 * from its gzip asset. It also runs the splash screen through AppStart.runUntilNext and checks
 * that it hands over to UIMain and finishes.
 */
package com.quavibex.android.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** The Application's start and the splash screen. */
public class AppStartTest extends AppTestBase
{
	@Test
	public void startSetsUpSettingsDatabaseFoldersOcrDataAndService() throws Exception
	{
		assertNotNull(AppContext.prefs);
		assertNotNull(AppContext.m_Typeface);
		assertEquals("1.0.1", AppContext.APP_VERSION);
		assertEquals("1.0.1", app.m_sett.getVersion());
		assertEquals(0, app.m_db.getItems());
		assertTrue(new File(AppContext.m_szImagesFolder).isDirectory());
		assertTrue(new File(AppContext.m_szDocsFolder).isDirectory());
		assertNotNull(app.m_Service);

		// The language data is the asset unpacked, byte for byte.
		File data = new File(AppContext.TESS_PATH + "tessdata/eng.traineddata");
		try (InputStream asset = new GZIPInputStream(app.getAssets().open("tesseract/eng.gzip"));
			 InputStream copy = new FileInputStream(data))
		{
			assertTrue(data.length() > 1000000);
			int a, b;
			// Reading both streams in step up to and including -1 makes a copy that is shorter or
			// longer than the unpacked asset fail at whichever stream ends first.
			do
			{
				a = asset.read();
				b = copy.read();
				assertEquals(a, b);
			} while (a != -1);
		}
	}

	@Test
	public void splashFadesInThenOpensMainScreenAndCloses() throws Exception
	{
		UIStartScreen splash = Robolectric.buildActivity(UIStartScreen.class).setup().get();
		ViewGroup base = (ViewGroup) splash.findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) base.getChildAt(0);
		assertEquals(Color.BLACK, ((ColorDrawable) layout.getBackground()).getColor());
		ImageView img = (ImageView) layout.getChildAt(0);

		// runUntilNext gives null when nothing starts within ten simulated seconds; the instanceof
		// check below then fails instead of throwing.
		Activity main = AppStart.runUntilNext(splash);
		assertNotNull(img.getDrawable());
		assertTrue(main instanceof UIMain);
		assertTrue(splash.isFinishing());
		// UIMain itself must start no further screen.
		assertNull(org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
	}
}
