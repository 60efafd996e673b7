/*
 * Robolectric tests of the settings and about screens, of the dialog shown when a picked picture
 * can't be loaded, and of the shared widgets ImageBut, CustProgressBar, CroppedDrawable and
 * WaitDialog. Each test builds its activity, acts through clicks, spinner selections or touch
 * events, and idles the main looper. It then checks the stored value in app.m_sett, the dialog
 * texts, the latest toast or the started intent. Dialogs are read and answered through the base
 * class's dialogTexts and answer.
 */
package com.quavibex.android.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavibex.android.utils.AppUtils;
import com.quavibex.android.utils.CroppedDrawable;
import com.quavibex.android.utils.CustProgressBar;
import com.quavibex.android.utils.ImageBut;
import com.quavibex.android.utils.WaitDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Settings, about, the low-memory dialog and the shared controls. */
public class SettingsAboutTest extends AppTestBase
{
	@Test
	public void settingsStoreEachChoice()
	{
		UIAppSettings s = Robolectric.buildActivity(UIAppSettings.class).setup().get();
		// Filling in the stored selections while the screen opens must not count as a user choice,
		// so no dialog may appear.
		idle(100);
		// Showing the stored choices writes nothing and shows no notice.
		assertTrue(dialogTexts().isEmpty());
		assertEquals(1, app.m_sett.getCameraImageSize());

		((Spinner) s.findViewById(UIAppSettings.idDetectionSensitivity)).setSelection(2);
		((Spinner) s.findViewById(UIAppSettings.idPDFQuality)).setSelection(2);
		((Spinner) s.findViewById(UIAppSettings.idCameraPicSize)).setSelection(0);
		// Selections are list positions: sensitivity 2; quality 2, which is stored as compression
		// factor 90; and picture size 0, which gives a 640 work width.
		idle(100);
		assertEquals(2, app.m_sett.getDetectionSensitivity());
		assertEquals(90, app.m_sett.getJPGCompressionFactor());
		assertEquals(0, app.m_sett.getCameraImageSize());
		assertEquals(640, app.m_sett.getWorkImageSize().x);
		assertTrue(dialogTexts().isEmpty());

		// Only the large size warns.
		((Spinner) s.findViewById(UIAppSettings.idCameraPicSize)).setSelection(2);
		// Position 2 of the size list gives a 2560 work width, and it is the one choice here that
		// raises the S070 warning.
		idle(100);
		assertEquals(2560, app.m_sett.getWorkImageSize().x);
		assertEquals(s.getString(R.string.S070), dialogTexts().get(0));

		CheckBox search = (CheckBox) s.findViewById(UIAppSettings.idSearchText);
		assertTrue(search.isChecked());
		// The box starts checked; one click clears it and the setting is stored at once.
		search.performClick();
		assertFalse(app.m_sett.getSearchInText());

		s.findViewById(UIAppSettings.idButHelp).performClick();
		assertEquals(s.getString(R.string.S086), dialogTexts().get(0));
		s.findViewById(UIAppSettings.idButBack).performClick();
		assertTrue(s.isFinishing());
	}

	@Test
	public void aboutShowsVersionLicenceAndShares()
	{
		UIAbout a = Robolectric.buildActivity(UIAbout.class).setup().get();
		boolean shown = false;
		// Every view under the decor is searched for a TextView with the exact version text,
		// wherever it sits in the layout.
		for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>()))
			shown |= v instanceof TextView && "Scanner PDF v1.0.1".equals(((TextView) v).getText().toString());
		assertTrue(shown);

		a.findViewById(UIAbout.idLicense).performClick();
		assertEquals(a.getString(R.string.S067), dialogTexts().get(0));
		// OK closes the licence dialog, leaving no dialog text.
		answer(a.getString(android.R.string.ok));
		assertTrue(dialogTexts().isEmpty());

		a.findViewById(UIAbout.idTellFriend).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(a.getString(R.string.S064), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(a.getString(R.string.S065), send.getStringExtra(Intent.EXTRA_TEXT));
		// The share carries only a subject and a text, with no attachment.
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

		for (int id : new int[] { UIAbout.idMoreApps, UIAbout.idLike, UIAbout.idSupport })
		{
			a.findViewById(id).performClick();
			// getNextStartedActivity removes each VIEW intent, so every button's click is checked
			// on its own intent.
			assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
		}
		a.findViewById(UIAbout.idButBack).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void unloadablePickOffersNextSmallerPictureSize() throws Exception
	{
		UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
		File notAPicture = new File(AppContext.m_szImagesFolder, "notes.txt");
		// A text file in the images folder is a pick that decodes to no picture.
		AppUtils.writeToFile(notAPicture.getPath(), "not a picture", false);

		main.findViewById(UIMain.idScanPhoto).performClick();
		Intent picker = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAPicture)));
		idle(100);
		// Instead of the crop screen S069 is offered; OK then lowers the picture size from 1 to 0
		// and toasts S072 and S056 joined by a space.
		assertEquals(main.getString(R.string.S069), dialogTexts().get(0));
		assertNull(shadowOf(main).getNextStartedActivity());
		answer(main.getString(android.R.string.ok));
		assertEquals(0, app.m_sett.getCameraImageSize());
		assertEquals(main.getString(R.string.S072) + " " + main.getString(R.string.S056), ShadowToast.getTextOfLatestToast());

		// At the smallest size there is nothing to offer: the message and OK alone, which here
		// also closes the screen.
		app.MemoryError(main, true);
		idle(100);
		assertEquals(List.of(main.getString(R.string.S071), main.getString(android.R.string.ok)), dialogTexts());
		answer(main.getString(android.R.string.ok));
		assertTrue(main.isFinishing());
		assertEquals(0, app.m_sett.getCameraImageSize());
	}

	@Test
	public void controlsShowPressedStatesFillAndCaption()
	{
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ImageBut plain = new ImageBut(a, R.drawable.but_back, false, 70, 70);
		// Same picture and size; the third argument makes the second button sticky.
		ImageBut sticky = new ImageBut(a, R.drawable.but_back, true, 70, 70);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
		{
			plain.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
			sticky.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
			// A plain button is pressed only between down and up.
			assertEquals(action == MotionEvent.ACTION_DOWN, plain.isPressed());
		}
		// A sticky button stays pressed after its release, until the next one.
		assertTrue(sticky.isPressed());
		// The sticky button, still pressed, shows a different drawable from the released plain
		// one.
		assertTrue(plain.getImageView().getDrawable() != sticky.getImageView().getDrawable());
		// A disabled button takes no tap.
		boolean[] clicked = { false };
		// Attached to a window so a click could be delivered; since it is disabled, neither touch
		// may reach the listener even after idling.
		a.setContentView(plain);
		plain.setOnClickListener(v -> clicked[0] = true);
		plain.setEnabled(false);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			plain.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
		idle(100);
		assertFalse(clicked[0]);

		CustProgressBar bar = new CustProgressBar(a, new BitmapDrawable(a.getResources(), Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)), null);
		a.setContentView(bar);
		bar.setFill(50);
		bar.setFill(150);
		idle(100);
		// The fill is read from the bar's second child; on this 200-pixel-wide bar, after both
		// setFill calls, x 60 must be coloured and x 140 fully transparent.
		Bitmap fill = ((BitmapDrawable) ((ImageView) bar.getChildAt(1)).getDrawable()).getBitmap();
		assertEquals(Color.rgb(80, 5, 50), fill.getPixel(60, 20));
		assertEquals(0, fill.getPixel(140, 20));

		// A region away from the picture's corner is drawn whole into the drawable's bounds.
		Rect rt = new Rect(32, 16, 64, 48);
		CroppedDrawable crop = new CroppedDrawable(a.getResources(), R.drawable.but_back, rt);
		// Each drawn pixel (x, y) must equal the resource's pixel (32 + x, 16 + y), so the region
		// is neither scaled nor shifted.
		crop.setBounds(0, 0, crop.getIntrinsicWidth(), crop.getIntrinsicHeight());
		Bitmap drawn = Bitmap.createBitmap(rt.width(), rt.height(), Bitmap.Config.ARGB_8888);
		crop.draw(new Canvas(drawn));
		Bitmap whole = BitmapFactory.decodeResource(a.getResources(), R.drawable.but_back);
		for (int y = 0; y < rt.height(); y++)
			for (int x = 0; x < rt.width(); x++)
				assertEquals(whole.getPixel(rt.left + x, rt.top + y), drawn.getPixel(x, y));

		// Built in code, or inflated from a layout.
		for (WaitDialog wait : new WaitDialog[] { new WaitDialog(a, a.getResources().getDrawable(R.drawable.wait), "", 17),
			new WaitDialog(a, Robolectric.buildAttributeSet().build()) })
		{
			// Whether built from a drawable or from attributes, the dialog must show the set text
			// in some TextView of its view tree.
			wait.setText(a.getString(R.string.S027));
			boolean shown = false;
			for (View v : views(wait, new ArrayList<View>()))
				shown |= v instanceof TextView && a.getString(R.string.S027).equals(((TextView) v).getText().toString());
			assertTrue(shown);
		}
	}
}
