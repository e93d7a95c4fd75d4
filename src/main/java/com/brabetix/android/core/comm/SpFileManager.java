/*
 * Reads, writes, checks and deletes files as whole byte arrays, and maps the external storage
 * state onto a three-value enum. The media methods resolve a bare name inside the pictures
 * directory returned by the stored context, so a name written by saveMediaFile is found again by
 * readMediaFile, hasMediaFile and deleteMediaFile. The path-based methods ignore the context, and
 * the static ones need no instance. Read and write failures surface as IOException, while
 * existence and delete checks return booleans.
 */
package com.brabetix.android.core.comm;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SpFileManager {

	/**
	 * Only the media methods use this context, to locate the app-specific pictures directory.
	 */
	public Context context;

	public SpFileManager(Context context) {
		this.context = context;
	}

	public enum StorageStateEnum {
		MEDIA_MOUNTED, MEDIA_MOUNTED_READ_ONLY, UNAWAILABLE
	}

	public static StorageStateEnum getStorageState() {
		// Any state other than the two mounted ones, such as removed or shared, falls through to
		// this default.
		StorageStateEnum result = StorageStateEnum.UNAWAILABLE;

		String state = Environment.getExternalStorageState();
		if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			result = StorageStateEnum.MEDIA_MOUNTED;
		} else if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			result = StorageStateEnum.MEDIA_MOUNTED_READ_ONLY;
		}
		return result;
	}

	public boolean saveMediaFile(String mediaFileName, byte[] content)
			throws IOException {
		File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// Creates a missing directory so the stream below can create the file; its false result
		// when the directory already exists is ignored.
		path.mkdirs();
		File file = new File(path, mediaFileName);

		FileOutputStream stream;
		// A FileOutputStream on an existing name truncates that file, so saving the same name
		// twice keeps only the second content.
		stream = new FileOutputStream(file);
		try {
			stream.write(content);
		} finally {
			stream.close();
		}
		// Returns true on every normal exit; a failed write is reported by the IOException
		// instead.
		return true;
	}

	public byte[] readMediaFile(String mediaFileName) throws IOException {
		File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File file = new File(path, mediaFileName);

		FileInputStream inputStream = new FileInputStream(file);

		// The buffer is sized from the file length at this moment, so a zero-length file skips the
		// loop and returns an empty array.
		byte[] data = new byte[(int) file.length()];
		try {
		int offset = 0;
		int bytesRead = 0;
		// Loops because one read may return fewer bytes than asked: for a 10-byte file, a read of
		// 6 leaves offset 6, and the next read asks for 4. If the stream ends early, read returns
		// -1, which lowers offset by one and stops the loop.
		while (offset < data.length && bytesRead >= 0) {
			bytesRead = inputStream.read(data, offset, data.length - offset);
			offset += bytesRead;
		}

		// A file that shrank while being read leaves offset short of the buffer, which is reported
		// here rather than returning a partly filled array.
		if (offset < data.length) {
			throw new IOException("Could not completely read file "
					+ file.getName());
		}

		} finally {
		// Close the input stream and return bytes
		inputStream.close();
		}
		return data;
	}

    /**
     * Same read loop as readMediaFile, but the file is resolved against the given directory path
     * rather than the context directory.
     */
    public byte[] readFileFromPath(String filePath, String name) throws IOException {
        File file = new File(filePath, name);

        FileInputStream inputStream = new FileInputStream(file);

        byte[] data = new byte[(int) file.length()];
        try {
        int offset = 0;
        int bytesRead = 0;
        while (offset < data.length && bytesRead >= 0) {
            bytesRead = inputStream.read(data, offset, data.length - offset);
            offset += bytesRead;
        }

        if (offset < data.length) {
            throw new IOException("Could not completely read file "
                    + file.getName());
        }

        } finally {
        // Close the input stream and return bytes
        inputStream.close();
        }
        return data;
    }

    /**
     * Static variant that takes one full path, so it can be called without a context.
     */
    public static byte[] readFileFromPath(String mediaFileName) throws IOException {
        File file = new File(mediaFileName);

        FileInputStream inputStream = new FileInputStream(file);

        byte[] data = new byte[(int) file.length()];
        try {
        int offset = 0;
        int bytesRead = 0;
        while (offset < data.length && bytesRead >= 0) {
            bytesRead = inputStream.read(data, offset, data.length - offset);
            offset += bytesRead;
        }

        if (offset < data.length) {
            throw new IOException("Could not completely read file "
                    + file.getName());
        }

        // Close the input stream and return bytes
        } finally {
        inputStream.close();
        }
        return data;
    }

	public boolean hasMediaFile(String mediaFileName) {
		File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File file = new File(path, mediaFileName);
		// Looks in the same directory that saveMediaFile writes to, so names match across these
		// methods.
		return file.exists();
	}

	public boolean deleteMediaFile(String mediaFileName) {
		File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File file = new File(path, mediaFileName);
		// Returns false when the file is absent or cannot be removed, without throwing.
		return file.delete();
	}

    public boolean deleteFileFromPath(String pathToFile) {
        File file = new File(pathToFile);
        // Unlike deleteMediaFile, the path is used as given, without the pictures directory.
        return file.delete();
    }
}
