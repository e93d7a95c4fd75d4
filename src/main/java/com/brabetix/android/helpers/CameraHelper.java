package com.brabetix.android.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.entity.ExifData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera and picture files: where the camera writes a new photo, shrinking and turning it upright
 * afterwards, sampled loading for display, and storing a drawn bitmap. Files go to the app's own
 * pictures folder on external storage (FileHelper.getPrivateOutputFile).
 */
public class CameraHelper {

	private static final int MEDIA_TYPE_IMAGE = 1;

	public static boolean HasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public static boolean isSdPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A file Uri of a new, empty picture file, named by the time; callers use its getPath() as the
	 * file path. Null when no file could be made, or for a type other than MEDIA_TYPE_IMAGE.
	 */
	public static Uri getOutputMediaFileUri(int type, Context context) {
		if (type != MEDIA_TYPE_IMAGE) {
			return null;
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		try {
			File file = FileHelper.getPrivateOutputFile(context, "IMG_" + timeStamp + ".jpg");
			return Uri.fromFile(file);
		} catch (FileHelper.FileException e) {
			return null;
		}
	}

	/**
	 * Shrinks the camera's picture in place and turns it upright. The size limit is the
	 * configured megapixels (ConfigHelper.getPhotoMegaPixelsSize) when set, else maxSide pixels on
	 * the longer side. The EXIF data is carried over, with the orientation set to normal. A
	 * picture already small enough and upright is left as it is. Returns false when the file is
	 * not a readable picture.
	 */
	public static boolean resizeCameraImage(Context context, Uri uri, int maxSide) throws IOException {
		String path = uri.getPath();

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int width = bounds.outWidth;
		int height = bounds.outHeight;
		if (width <= 0 || height <= 0) {
			return false;
		}

		ExifInterface exif = new ExifInterface(path);
		ExifData exifData = new ExifData(exif);
		int degrees = getRotationDegrees(exif);

		float megaPixels = ConfigHelper.getPhotoMegaPixelsSize();
		float scale;
		if (megaPixels > 0) {
			scale = (float) Math.sqrt(megaPixels * 1000000f / ((float) width * height));
		} else {
			scale = (float) maxSide / Math.max(width, height);
		}
		if (scale >= 1f && degrees == 0) {
			return true;
		}
		scale = Math.min(scale, 1f);

		int targetWidth = Math.max(1, Math.round(width * scale));
		int targetHeight = Math.max(1, Math.round(height * scale));

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = calculateInSampleSize(width, height, targetWidth, targetHeight);
		Bitmap sampled = BitmapFactory.decodeFile(path, options);
		if (sampled == null) {
			return false;
		}

		Matrix matrix = new Matrix();
		float sampledScale = (float) targetWidth / sampled.getWidth();
		matrix.postScale(sampledScale, sampledScale);
		matrix.postRotate(degrees);
		Bitmap result = Bitmap.createBitmap(sampled, 0, 0, sampled.getWidth(), sampled.getHeight(), matrix, true);
		if (result != sampled) {
			sampled.recycle();
		}

		FileOutputStream out = new FileOutputStream(path);
		try {
			result.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} finally {
			out.close();
		}

		exifData.Orientation = ExifInterface.ORIENTATION_NORMAL;
		exifData.ImageWidth = result.getWidth();
		exifData.ImageLength = result.getHeight();
		result.recycle();
		exifData.saveExif(new ExifInterface(path));

		return true;
	}

	/**
	 * Decodes the picture at path, sampled down to about width by height. Null when it cannot be
	 * read.
	 */
	public static Bitmap loadBitmapFromUri(String path, int width, int height) {
		if (path == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, width, height);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static int getScreenPixelWidth(WindowManager windowManager) {
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static int getScreenPixelHeight(WindowManager windowManager) {
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	/**
	 * Stores the bitmap as a PNG, which keeps its transparency, in a new file and returns that
	 * file's path.
	 */
	public static String saveImageToSDCard(Bitmap bitmap) throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		File file;
		try {
			file = FileHelper.getPrivateOutputFile(BrabetixApplication.getInstance(), "SIG_" + timeStamp + ".png");
		} catch (FileHelper.FileException e) {
			throw new IOException(e.getMessage(), e);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Turns the bitmap upright by its EXIF orientation; an upright one is returned as it is.
	 */
	public static Bitmap rotateImage(Bitmap bitmap, ExifInterface exif) {
		int degrees = getRotationDegrees(exif);
		if (bitmap == null || degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private static int getRotationDegrees(ExifInterface exif) {
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
		}
	}

	/**
	 * The largest power of two that keeps the decoded picture at least the requested size.
	 */
	private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		while ((width / (inSampleSize * 2)) >= reqWidth && (height / (inSampleSize * 2)) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
