package com.quavibex.android.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavibex.android.scanner.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

/**
 * Static helpers shared by the screens: page file names, image picking, loading and saving,
 * layout, dialogs, sharing and small file I/O.
 */
public class AppUtils {

	/**
	 * The files of one page all derive from its base path: kind 1 original, 2 work picture, 3
	 * thumbnail, 4 processed picture, 5 one-page PDF, 6 OCR text; 7 is the base's bare file name.
	 */
	public static String getFile(int kind, String basePath) {
		if (kind == 7)
			return new File(basePath).getName();
		return basePath + new String[] { ".ori.jpg", ".work.jpg", ".thumb.jpg", ".pro.jpg", ".pdf", ".txt" }[kind - 1];
	}

	/**
	 * Names a new original picture in the images folder and offers the camera (writing there) or
	 * the gallery. The returned Uri is where the page's picture has to end up either way.
	 */
	public static Uri openImagePicker(Activity act, int requestCode) {
		File f;
		long t = System.currentTimeMillis();
		while ((f = new File(AppContext.m_szImagesFolder, "scan_" + t + ".ori.jpg")).exists())
			t++;
		Uri uri = Uri.fromFile(f);
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
		gallery.setType("image/*");
		Intent chooser = Intent.createChooser(gallery, null);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
		// Lets the camera write to uri. Given here, this ClipData also stops Android from swapping
		// the file Uri for one of the media provider, which fails where no such provider runs.
		chooser.setClipData(ClipData.newRawUri(null, uri));
		chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		act.startActivityForResult(chooser, requestCode);
		return uri;
	}

	/**
	 * Asks the documents provider's media id for the file path; null for other Uris.
	 */
	public static String getImagePath1(Activity act, Uri uri) {
		try {
			String id = DocumentsContract.getDocumentId(uri).split(":")[1];
			return queryData(act, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[] { id });
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Copies the picked content to a file in the cache folder; the last resort.
	 */
	public static String getImagePath2(Activity act, Uri uri) {
		try {
			String path = new File(act.getCacheDir(), "picked.jpg").getPath();
			copyToFile(act.getContentResolver().openInputStream(uri), path);
			return path;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The Uri's own path, right for file Uris.
	 */
	public static String getImagePath3(Activity act, Uri uri) {
		return uri == null ? null : uri.getPath();
	}

	/**
	 * Asks the Uri's provider for its file path column.
	 */
	public static String getImagePath4(Activity act, Uri uri) {
		try {
			return queryData(act, uri, null, null);
		} catch (Exception e) {
			return null;
		}
	}

	private static String queryData(Activity act, Uri uri, String selection, String[] args) {
		Cursor c = act.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
		if (c == null)
			return null;
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
		} finally {
			c.close();
		}
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * Decodes the picture scaled down to fit w by h, keeping its proportions (0, 0 decodes it as
	 * it is). Returns null when it can't be read or memory runs out.
	 */
	public static Bitmap LoadImageGivenSize(String path, int w, int h) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = 1;
			if (w > 0 && h > 0) {
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, o);
				// Halves while the picture stays at least as big as its fitted size.
				while (o.outWidth / (o.inSampleSize * 2) >= w || o.outHeight / (o.inSampleSize * 2) >= h)
					o.inSampleSize *= 2;
				o.inJustDecodeBounds = false;
			}
			Bitmap bmp = BitmapFactory.decodeFile(path, o);
			if (bmp == null || w <= 0 || h <= 0 || (bmp.getWidth() <= w && bmp.getHeight() <= h))
				return bmp;
			Bitmap res = ResizeImageProportional(bmp, w, h);
			bmp.recycle();
			return res;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static void SaveBitmap2JPGFile(Bitmap bmp, String path, int quality) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes already encoded JPEG data; comment is not read.
	 */
	public static void SaveJPGDatatoFile(byte[] jpeg, String path, String comment) {
		writeBytes(path, jpeg, false);
	}

	/**
	 * Always a new bitmap, even when bmp already has the fitted size, so the caller may recycle it.
	 */
	public static Bitmap ResizeImageProportional(Bitmap bmp, int maxW, int maxH) {
		float s = Math.min((float) maxW / bmp.getWidth(), (float) maxH / bmp.getHeight());
		int w = Math.max(1, Math.round(bmp.getWidth() * s));
		int h = Math.max(1, Math.round(bmp.getHeight() * s));
		Bitmap res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(res).drawBitmap(bmp, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
		return res;
	}

	/**
	 * Shows the new picture at once and fades it in.
	 */
	public static void ImageViewAnimatedChange(Context c, ImageView v, Bitmap bmp) {
		v.setImageBitmap(bmp);
		v.startAnimation(AnimationUtils.loadAnimation(c, android.R.anim.fade_in));
	}

	/**
	 * Rules are {verb} or {verb, anchor id}. The last two arguments are not read.
	 */
	public static void AddView(RelativeLayout parent, View child, int w, int h, int[][] rules, int x, int y) {
		parent.addView(child, makeParams(w, h, rules));
	}

	public static void UpdateView(RelativeLayout parent, View child, int w, int h, int[][] rules, int x, int y) {
		child.setLayoutParams(makeParams(w, h, rules));
	}

	private static RelativeLayout.LayoutParams makeParams(int w, int h, int[][] rules) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		for (int[] r : rules) {
			if (r.length == 1)
				lp.addRule(r[0]);
			else
				lp.addRule(r[0], r[1]);
		}
		return lp;
	}

	public static void GUISetTextProps(TextView tv, String text, int size) {
		tv.setText(text);
		tv.setTextSize(size);
		tv.setTextColor(Color.BLACK);
		tv.setTypeface(AppContext.m_Typeface);
	}

	public static void GUISetTextProps(TextView tv, int resid, int size) {
		GUISetTextProps(tv, tv.getContext().getString(resid), size);
	}

	public static void CustomMessageBox(Activity act, String message) {
		final CustomDialog dia = new CustomDialog(act);
		dia.SetMessage(message);
		dia.setButton(0, android.R.string.ok, new View.OnClickListener() {
			public void onClick(View v) {
				dia.cancel();
			}
		});
		dia.show();
	}

	/**
	 * Offers to share the text, with the file at path attached when path is not null.
	 */
	public static void initShareItent(Activity act, String path, String subject, String text) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, text);
		if (path != null) {
			if (path.endsWith(".pdf"))
				i.setType("application/pdf");
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		}
		act.startActivity(Intent.createChooser(i, subject));
	}

	public static void writeToFile(String path, String text, boolean append) {
		writeBytes(path, text.getBytes(StandardCharsets.UTF_8), append);
	}

	private static void writeBytes(String path, byte[] data, boolean append) {
		try (FileOutputStream out = new FileOutputStream(path, append)) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The whole file as text; "" when it can't be read.
	 */
	public static String readTextFile(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	public static void Delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Copies an asset to destPath, unpacking it on the way when gz is set.
	 */
	public static void AssetFileCopy(Context ctx, String destPath, String assetName, boolean gz) {
		try {
			InputStream in = ctx.getAssets().open(assetName);
			copyToFile(gz ? new GZIPInputStream(in) : in, destPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void copyToFile(InputStream in, String path) throws IOException {
		try (InputStream src = in) {
			Files.copy(src, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
