/*
 * Reads, writes, checks and deletes files in the app's private storage through a Context that
 * setContext must supply before any other call. writeFile replaces a file's contents and closes
 * the stream even when the write fails. readFile returns null on any IOException, and fileExists
 * reports whether the file could be opened.
 */
package platforms.Android;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileStorage {
	private static Context appContext = null;

	public static void setContext(Context context) {
		appContext = context;
	}

	public static void writeFile(String fileName, byte[] data)
			throws IOException {
		FileOutputStream out = appContext.openFileOutput(fileName,
				Context.MODE_PRIVATE);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static byte[] readFile(String fileName) {
		byte[] data;

		try {
			FileInputStream in = appContext.openFileInput(fileName);
			try {
				// The buffer is sized from available() and filled by a single read.
				data = new byte[in.available()];
				in.read(data);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			data = null;
		}

		return data;
	}

	public static void deleteFile(String fileName) {
		appContext.deleteFile(fileName);
	}

	public static boolean fileExists(String fileName) {
		boolean exists = false;

		try {
			FileInputStream in = appContext.openFileInput(fileName);
			try {
				in.close();
			} catch (IOException ex) {
			}
			exists = true;
		} catch (FileNotFoundException ex) {
		}

		return exists;
	}
}
