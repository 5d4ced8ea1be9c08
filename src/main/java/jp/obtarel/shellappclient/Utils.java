package jp.obtarel.shellappclient;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File, JSON and name helpers shared by the download, notification, storage and photo code.
 */
public final class Utils {
	private static final String TAG = "Utils";
	private static final int BUFFER_SIZE = 4096;
	private static final String[] BYTE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	private Utils() {
	}

	/**
	 * Size for people to read, in steps of 1024 with one decimal above bytes. For example,
	 * 1536 gives "1.5 KB" and 20971520 gives "20.0 MB".
	 */
	public static String formatBytes(long bytes) {
		if (bytes < 1024) {
			return bytes + " " + BYTE_UNITS[0];
		}
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < BYTE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, BYTE_UNITS[unit]);
	}

	/**
	 * Removes the element at index from array itself and returns that same array, so a caller
	 * holding the array (or an object holding it) sees the removal. An index out of range changes
	 * nothing.
	 */
	public static JSONArray removeJSONArray(JSONArray array, int index) {
		if (array != null && index >= 0 && index < array.length()) {
			array.remove(index);
		}
		return array;
	}

	/**
	 * The part after the last '/', e.g. "assets/foo/menu.png" gives "menu.png".
	 */
	public static String getFilenameFromPath(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Replaces the extension of the last path segment, or appends extension when it has none.
	 * extension includes its dot, e.g. ("/files/a.zip", ".md5") gives "/files/a.md5".
	 */
	public static String replaceExtension(String path, String extension) {
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		if (dot > slash) {
			return path.substring(0, dot) + extension;
		}
		return path + extension;
	}

	/**
	 * The whole file as UTF-8 text, or null when it can't be read.
	 */
	public static String readContents(File file) {
		try (FileInputStream input = new FileInputStream(file)) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			if (transferContents(input, output) == -1) {
				return null;
			}
			return new String(output.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.e(TAG, "readContents: " + file + ": " + e);
			return null;
		}
	}

	/**
	 * Writes contents as UTF-8, replacing what the file held.
	 */
	public static void writeContents(File file, String contents) throws IOException {
		try (FileOutputStream output = new FileOutputStream(file)) {
			output.write(contents.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The text after the last '.' of the name without the dot, or "" when there is none.
	 */
	public static String getExtensionFromFileName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot < 0 || dot < fileName.lastIndexOf('/')) {
			return "";
		}
		return fileName.substring(dot + 1);
	}

	/**
	 * The name without its extension, e.g. "voice_01.ogg" gives "voice_01". Null stays null.
	 */
	public static String stripExtensionFromFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		int dot = fileName.lastIndexOf('.');
		if (dot < 0 || dot < fileName.lastIndexOf('/')) {
			return fileName;
		}
		return fileName.substring(0, dot);
	}

	/**
	 * Deletes a file, or a directory with everything under it. Returns true when nothing is
	 * left.
	 */
	public static boolean deleteRecursively(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
		}
		return file.delete();
	}

	/**
	 * Copies input to output until the end of input. Returns the number of bytes copied, or -1
	 * when reading or writing failed. Neither stream is closed.
	 */
	public static long transferContents(InputStream input, OutputStream output) {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		try {
			for (int read; (read = input.read(buffer)) != -1; ) {
				output.write(buffer, 0, read);
				total += read;
			}
			output.flush();
		} catch (IOException e) {
			Log.e(TAG, "transferContents: " + e);
			return -1;
		}
		return total;
	}

	/**
	 * The JSON object kept in the app's private file name; an empty object when the file is
	 * missing or does not hold one.
	 */
	public static JSONObject readJson(Context context, String name) {
		try (InputStream input = context.openFileInput(name)) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			if (transferContents(input, output) != -1) {
				return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
			}
		} catch (IOException | JSONException e) {
			Log.d(TAG, "readJson: " + name + ": " + e);
		}
		return new JSONObject();
	}

	/**
	 * Stores json in the app's private file name. Returns false when it could not be written.
	 */
	public static boolean writeJson(Context context, String name, JSONObject json) {
		try (OutputStream output = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			output.write(json.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			Log.e(TAG, "writeJson: " + name + ": " + e);
			return false;
		}
	}
}
