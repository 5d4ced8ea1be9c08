package jp.obtarel.shellappclient;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Extracts downloaded resource archives.
 */
public final class ZipUtil {
	private static final String TAG = "ZipUtil";

	private ZipUtil() {
	}

	/**
	 * Extracts every entry of zipFile under directory, keeping the entries' folders, and returns
	 * the entry names in archive order. An entry whose path would land outside directory (such as
	 * "../x" or an absolute path) stops the extraction with a ZipException; entries written
	 * before it stay. The context is the caller's and is not needed for files.
	 */
	public static List<String> extract(Context context, File zipFile, File directory) throws IOException {
		List<String> names = new ArrayList<String>();
		String base = directory.getCanonicalPath() + File.separator;

		try (ZipInputStream input = new ZipInputStream(new FileInputStream(zipFile))) {
			for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
				String name = entry.getName();
				File target = new File(directory, name);
				if (!target.getCanonicalPath().startsWith(base)) {
					throw new ZipException("Entry outside the target directory: " + name);
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					File parent = target.getParentFile();
					if (parent != null) {
						parent.mkdirs();
					}
					try (OutputStream output = new FileOutputStream(target)) {
						if (Utils.transferContents(input, output) == -1) {
							throw new IOException("Cannot extract " + name);
						}
					}
				}
				Log.d(TAG, "extracted " + name);
				names.add(name);
				input.closeEntry();
			}
		}
		return names;
	}
}
