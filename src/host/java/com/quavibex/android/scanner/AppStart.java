package com.quavibex.android.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of the app's start under Robolectric (README: the start command). Robolectric
 * creates AppContext from the manifest; this class then does what Android would: it creates the
 * service that the app asked for, launches UIStartScreen and runs the main looper until UIMain
 * shows, and writes a PNG of that screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	/**
	 * Creates and starts each service that the app asked for with startService, resolved through
	 * the manifest.
	 */
	public static void startServices() throws ClassNotFoundException
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
	}

	/**
	 * Runs the main looper until the activity starts another one, then creates that one. Null when
	 * none is started within ten seconds.
	 */
	public static Activity runUntilNext(Activity from) throws ClassNotFoundException
	{
		for (int i = 0; i < 100; i++)
		{
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next != null)
				return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return null;
	}

	@Test
	public void start() throws Exception
	{
		startServices();
		Activity splash = Robolectric.buildActivity(UIStartScreen.class).setup().get();
		Activity main = runUntilNext(splash);
		System.out.println("Shown: " + main.getClass().getSimpleName() + ", splash finishing: " + splash.isFinishing());

		View root = main.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen: " + png.getAbsolutePath());
	}
}
