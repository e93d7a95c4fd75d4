/*
 * Creates files on external storage and reads or writes their contents. Both directory getters
 * first require mounted external storage. They then pick a directory by API level (the app's
 * private pictures folder, or a public Pictures, Movies or Downloads folder with an app-named
 * subfolder), create it if needed and hand off to createFile. Problems surface as the nested
 * checked FileException. Separate utilities copy a stream into a file, test or delete paths, and
 * read a raw resource into a String.
 */
package com.brabetix.android.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.brabetix.android.R;
import com.brabetix.android.core.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper {
	
	/**
	 * File type codes used only to choose the public directory in getPublicOutputFile.
	 */
	private static final int FILE_TYPE_IMAGE = 1;
	private static final int FILE_TYPE_VIDEO = 2;
	private static final int FILE_TYPE_OTHER = 3;
	
	/**
	 * Storage counts as writable only when the state is exactly MEDIA_MOUNTED; read-only mounts
	 * and removed media both give false.
	 */
	public static boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public static File getPrivateOutputFile(Context context, String fileName) throws FileException {
        if (!isExternalStorageWritable()) {
        	throw new FileException("No storage present.");
        }

        File mediaStorageDir;
        // SDK 8 and later ask the platform for the app's external Pictures folder, while older
        // releases build the equivalent path under the storage root by hand.
        if (Build.VERSION.SDK_INT > 7)
        	mediaStorageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        else
        	mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.brabetix.android/files/");
              
        // mkdirs is tried only when the folder is absent, and its failure is reported as a
        // FileException.
        if (!mediaStorageDir.exists())
	        if (!mediaStorageDir.mkdirs())
	        	throw new FileException("Can not create directory to store file."); 

        return createFile(mediaStorageDir, fileName);	   
	 }
	
	public static File getPublicOutputUnspecefiedFile(Context context, String fileName) throws FileException {
		return getPublicOutputFile(context, fileName, FILE_TYPE_OTHER);
	}
	
	public static File getPublicOutputImageFile(Context context, String fileName) throws FileException {
		return getPublicOutputFile(context, fileName, FILE_TYPE_IMAGE);
	}
	
	public static File getPublicOutputVideoFile(Context context, String fileName) throws FileException {
		return getPublicOutputFile(context, fileName, FILE_TYPE_VIDEO);
	}
	
	public static void writeStreamToFile(File f, InputStream zipStream) throws FileException
	{
		// Copies in 2048-byte chunks until read returns -1. The finally block closes both the
		// output and the input stream, so the caller must not reuse zipStream afterwards. Any
		// exception, including one from close, is wrapped in FileException with the cause kept.
		byte[] buf = new byte[2048];
		
		try {
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f), 2048);  

			try {
				int cnt;

				while ((cnt = zipStream.read(buf)) != -1) {
					out.write(buf, 0, cnt);      
				}
				out.flush();  
			} finally {
				if (out != null) {
					out.close();
				}

				if (zipStream != null) {
					zipStream.close();
				}
			}
		} catch (Exception e) {
			throw new FileException("Can not write to file.", e);
		}			
	}

	private static File createFile(File fileDir, String fileName) throws FileException {
        // createNewFile returns false without error when the file already exists, so an existing
        // file with that name is returned as is; only an IOException fails.
        File mediaFile = new File(fileDir.getPath(), fileName);		
        try 
        {
			mediaFile.createNewFile();
		}
        catch (IOException e)
        {
        	throw new FileException("Could not create file."); 
		}
				
		return mediaFile;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	private static File getPublicOutputFile(Context context, String fileName, int fileType) throws FileException {
		if (!isExternalStorageWritable()) {
			throw new FileException("No storage present.");
		}

        File mediaStorageDir = null;
        // Public files go into a subfolder named after the app_name string, for example Pictures
        // plus that subfolder for images. Pre-SDK-8 devices use plain Pictures, Movies or
        // Downloads under the storage root.
        if (Build.VERSION.SDK_INT > 7) {
        	if (fileType == FILE_TYPE_IMAGE)
        		mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 
        			context.getString(R.string.app_name));
        	else if (fileType == FILE_TYPE_VIDEO)
        		mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), 
            			context.getString(R.string.app_name));
        	else if (fileType == FILE_TYPE_OTHER)
        		mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), 
            			context.getString(R.string.app_name));
        } else {
        	 if (fileType == FILE_TYPE_IMAGE)
        		 mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        	 else if (fileType == FILE_TYPE_VIDEO)
        		 mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Movies");
        	 else if (fileType == FILE_TYPE_OTHER)
         		mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Downloads");
        }  
        
        // Only a fileType outside the three codes leaves the directory null.
        if (mediaStorageDir == null)
        	throw new FileException("No public directory in storage.");
        
            // mkdirs returns false both on failure and when the folder already exists, so the
            // isDirectory check keeps an existing folder from being treated as an error.
            if(!mediaStorageDir.mkdirs())
                if(!mediaStorageDir.isDirectory())
                    throw new FileException("Can not create directory."); 

        return createFile(mediaStorageDir, fileName);
	}
	
	public static boolean isFileAvailable(String path)
	{
		boolean fileAvailable = false;
		
		// Returns true only for a non-empty path naming something that exists; a null or empty
		// path, or one whose File cannot be built, gives false.
		if (!StringUtil.isNullOrEmpty(path))
		{
			//probaj napraviti file
			File file = null;
			
			try 
			{
				file = new File(path);
			}			
			catch (Exception e)
			{
				return fileAvailable;
			}
			
			//ako uspije i ako postoji
			if (file.exists())
				fileAvailable = true;
		}
		
		return fileAvailable;
	}
	
	public static void deleteFile(Uri file)
	{
		if (file != null)
			deleteFile(file.getPath());
	}
	
	public static void deleteFile(String fileName)
	{
		if (fileName != null) {
			// The result of delete is not checked, so a failed deletion passes silently.
			File file = new File(fileName);
			
			if (file != null && file.exists())
				file.delete();
		}
	}
	
	/**
	 * Reads the whole raw resource into memory and decodes it with the platform default charset;
	 * any failure is printed and yields null.
	 */
	public static String getStringFromFileResource(Context ctx, int id) {
		InputStream in = null;
		String out = null;
		
		try {
			in = ctx.getResources().openRawResource(id);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int cnt;
			
			while ((cnt = in.read(buffer)) != -1)
				bytes.write(buffer, 0, cnt);
			
			out = new String(bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return out;
	}
	
	public static class FileException extends Exception {
		private static final long serialVersionUID = 4622276683999791840L;

		public FileException() {
			super();
		}

		public FileException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);		
		}

		public FileException(String detailMessage) {
			super(detailMessage);		
		}

		public FileException(Throwable throwable) {
			super(throwable);
		}

	}
}
