// Stand-in for xUtils' BitmapUtils (not on any registry): a small working image loader that
// downloads off the main thread, decodes with the set config and shows the result on the main
// thread, or the load-failed image on error.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	private int failedImageRes;
	private Bitmap failedBitmap;

	public BitmapUtils(Context context) {
	}

	public void configDefaultBitmapConfig(Bitmap.Config config) {
		bitmapConfig = config;
	}

	public void configDefaultLoadFailedImage(int resId) {
		failedImageRes = resId;
		failedBitmap = null;
	}

	public void configDefaultLoadFailedImage(Bitmap bitmap) {
		failedBitmap = bitmap;
		failedImageRes = 0;
	}

	public void display(final ImageView view, final String url) {
		final Bitmap.Config config = bitmapConfig;
		final int failedRes = failedImageRes;
		final Bitmap failed = failedBitmap;
		view.setTag(url);
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = config;
					InputStream in = conn.getInputStream();
					try {
						bitmap = BitmapFactory.decodeStream(in, null, options);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					bitmap = null;
				}
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					public void run() {
						if (url == null || !url.equals(view.getTag())) {
							return;
						}
						if (result != null) {
							view.setImageBitmap(result);
						} else if (failedRes != 0) {
							view.setImageResource(failedRes);
						} else {
							view.setImageBitmap(failed);
						}
					}
				});
			}
		}).start();
	}
}
