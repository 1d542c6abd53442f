/*
 * Exposes saveToImage to JavaScript running in the WebView, and that call starts a SaveImageThread
 * with this object. saveImage writes a bitmap as a JPEG with a random name into the public
 * Pictures directory, creating the directory if needed. It then asks the media scanner to index
 * the new file.
 */
package com.zallato.reader.view.book;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

public class QPHtmlWidgetOverlayJSInterface {

	private Context context;
	WebView webView;

	public QPHtmlWidgetOverlayJSInterface(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
	}

	final void saveImage(Bitmap finalBitmap) {

		String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
		System.out.println(root + " Root value in saveImage Function");
		File myDir = new File(root);
		if (!myDir.exists()) {
			myDir.mkdirs();
		}
		Random generator = new Random();
		int n = 10000;
		// The file name uses a random number from 0 to 9999; another is drawn while an earlier
		// image with the same name exists.
		n = generator.nextInt(n);
		String fname = "Image-" + n + ".jpg";
		File file = new File(myDir, fname);
		while (file.exists()) {
			n = generator.nextInt(10000);
			fname = "Image-" + n + ".jpg";
			file = new File(myDir, fname);
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			// The JPEG is written at quality 90 out of 100; the stream is flushed and closed
			// before the scan request is sent.
			finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			// This broadcast makes the system media scanner index the file, so it shows up in
			// gallery apps.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Page scripts can call only methods marked with this annotation.
	 */
	@JavascriptInterface
	public void saveToImage() {

		// The work runs on a new thread, so the JavaScript bridge call returns without waiting for
		// it.
		new SaveImageThread(this).start();

	}

}
