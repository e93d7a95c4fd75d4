/*
 * Prints by handing the text to another app instead of a printer. It writes the message to the
 * private file "print.txt" and offers it through a share chooser. It can also build a multi-file
 * send intent for one path picked from an array.
 */
package com.brabetix.android.btprint;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DefaultEngine {

	public DefaultEngine() {
		super();
	}

	public void print(String msg, Context ctx) {
		saveFileAndSend(msg, ctx);
	}

	public static Intent getSendToPrinterIntent(Context ctx, String[] fileFullPaths, int xRow) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendIntent.setType("image/*");

		ArrayList<Uri> uris = new ArrayList<Uri>();

		File fileIn = new File(fileFullPaths[xRow]);
		Uri u = Uri.fromFile(fileIn);
		uris.add(u);

		sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		return sendIntent;
	}

	/**
	 * The file is overwritten on every call. If opening fails, nothing is sent. If writing or
	 * closing fails, a toast appears but the share still goes ahead, possibly with a partial file.
	 */
	public void saveFileAndSend(String msg, Context c) {
		String FILENAME = "print.txt";
		FileOutputStream fos = null;

		try {
			fos = c.openFileOutput(FILENAME, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			Toast.makeText(c, "Error creating file!", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		if (fos != null) {
			try {
				fos.write(msg.getBytes());
			} catch (IOException e) {
				Toast.makeText(c, "Error writting to file!", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			try {
				fos.close();
			} catch (IOException e) {
				Toast.makeText(c, "Error closing file!", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

			File f = new File(c.getFilesDir(), FILENAME);
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			// Other apps may read the private file only through a granted content link.
			i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(c, c.getPackageName() + ".files", f));
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			c.startActivity(Intent.createChooser(i, "Print file"));
		}
	}
}
