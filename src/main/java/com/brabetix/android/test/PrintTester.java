package com.brabetix.android.test;

import android.content.Context;
import android.util.Log;

import com.brabetix.android.common.Application;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Print target for PrinterType.FILE: the plain text of a print job goes to print.txt in the app's
 * files folder (overwritten on every job) instead of a printer.
 */
public class PrintTester {

	public static final String FILENAME = "print.txt";

	/**
	 * Errors are logged, never thrown.
	 */
	public static void printToFile(String document) {
		FileOutputStream fos = null;
		try {
			fos = Application.getInstance().openFileOutput(FILENAME, Context.MODE_PRIVATE);
			fos.write(document.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e("PrintTester", "Error writing " + FILENAME, e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e("PrintTester", "Error closing " + FILENAME, e);
				}
			}
		}
	}
}
