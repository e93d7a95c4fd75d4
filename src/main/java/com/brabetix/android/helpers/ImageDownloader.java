package com.brabetix.android.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.brabetix.android.helpers.view.CircleTransform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows pictures from URLs in ImageViews, downloading them in the background. Downloaded files are
 * kept in the app's cache folder, and decoded pictures in a memory cache shared by all instances.
 * width and height, when set, decode a picture sampled down to about that size. When a view is
 * given a new URL before an older download ends, the older picture is not shown.
 */
public class ImageDownloader {

	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	/**
	 * An eighth of the app's memory, counted in kilobytes.
	 */
	private static final LruCache<String, Bitmap> sMemoryCache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount() / 1024;
				}
			};

	public int width;
	public int height;

	/**
	 * The URL each view waits for; only that download may set its picture.
	 */
	private final Map<ImageView, String> mPending = new WeakHashMap<ImageView, String>();

	/**
	 * Shows the picture at url in imageView, at once when it is cached. Otherwise fallback is shown
	 * until the download ends, and stays when it fails. round crops the picture to a circle, as
	 * for avatars.
	 */
	public void download(String url, ImageView imageView, Context context, Bitmap fallback, boolean round) {
		if (url == null || imageView == null) {
			return;
		}
		Bitmap cached = sMemoryCache.get(memoryKey(url, round));
		if (cached != null) {
			mPending.remove(imageView);
			imageView.setImageBitmap(cached);
			return;
		}

		mPending.put(imageView, url);
		if (fallback != null) {
			imageView.setImageBitmap(fallback);
		}
		new DownloadTask(context.getApplicationContext(), url, imageView, round, width, height)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The download that imageView waits for no longer sets its picture.
	 */
	public void cancel(ImageView imageView) {
		mPending.remove(imageView);
	}

	/**
	 * The picture at url from the memory or the file cache, without downloading; null when it was
	 * never downloaded.
	 */
	public Bitmap getBitmapFromCache(Context context, String url) {
		if (url == null) {
			return null;
		}
		String key = memoryKey(url, false);
		Bitmap bitmap = sMemoryCache.get(key);
		if (bitmap == null) {
			File file = getCacheFile(context, url);
			if (file.exists()) {
				bitmap = decode(file, width, height);
				if (bitmap != null) {
					sMemoryCache.put(key, bitmap);
				}
			}
		}
		return bitmap;
	}

	private String memoryKey(String url, boolean round) {
		return (round ? "round:" : "") + width + "x" + height + ":" + url;
	}

	private static File getCacheFile(Context context, String url) {
		File dir = new File(context.getCacheDir(), "images");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, hash(url));
	}

	private static String hash(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return Integer.toHexString(url.hashCode());
		}
	}

	/**
	 * Decodes the file sampled down by powers of two while it stays at least width by height;
	 * 0 for either means the full size.
	 */
	private static Bitmap decode(File file, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (width > 0 && height > 0) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getPath(), options);
				int sample = 1;
				while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
					sample *= 2;
				}
				options.inSampleSize = sample;
				options.inJustDecodeBounds = false;
			}
			return BitmapFactory.decodeFile(file.getPath(), options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Downloads into a temporary file first, so a broken download never stands in the cache.
	 */
	private static boolean fetch(String url, File target) {
		HttpURLConnection connection = null;
		File temp = new File(target.getPath() + "." + Thread.currentThread().getId() + ".part");
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			return temp.renameTo(target);
		} catch (Exception e) {
			temp.delete();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
		private final Context mContext;
		private final String mUrl;
		private final ImageView mImageView;
		private final boolean mRound;
		private final int mWidth;
		private final int mHeight;
		private final String mKey;

		DownloadTask(Context context, String url, ImageView imageView, boolean round, int width, int height) {
			mContext = context;
			mUrl = url;
			mImageView = imageView;
			mRound = round;
			mWidth = width;
			mHeight = height;
			mKey = memoryKey(url, round);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			File file = getCacheFile(mContext, mUrl);
			if (!file.exists() && !fetch(mUrl, file)) {
				return null;
			}
			Bitmap bitmap = decode(file, mWidth, mHeight);
			if (bitmap != null && mRound) {
				bitmap = new CircleTransform().transform(bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				sMemoryCache.put(mKey, bitmap);
			}
			if (mUrl.equals(mPending.get(mImageView))) {
				mPending.remove(mImageView);
				if (bitmap != null) {
					mImageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
