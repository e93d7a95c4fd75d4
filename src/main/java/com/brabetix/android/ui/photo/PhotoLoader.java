package com.brabetix.android.ui.photo;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the picture at a URL, such as a signature kept only on the server. The result is null
 * when there is no URL or the picture cannot be fetched. A loaded picture is kept and handed out
 * again on the next start.
 */
public class PhotoLoader extends AsyncTaskLoader<Bitmap> {

	private final String mUrl;
	private Bitmap mBitmap;

	public PhotoLoader(Context context, String url) {
		super(context);
		mUrl = url;
	}

	@Override
	public Bitmap loadInBackground() {
		if (mUrl == null || mUrl.length() == 0) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public void deliverResult(Bitmap data) {
		mBitmap = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mBitmap != null) {
			deliverResult(mBitmap);
		}
		if (takeContentChanged() || mBitmap == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mBitmap = null;
	}
}
