/*
 * Provides a per-install identifier: a random UUID is written once to an INSTALLATION file in the
 * app's files directory, then read back and cached in a static field so later calls skip the disk.
 */
package com.dradetia.hot97summerjam.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

	private static String cachedInstallationId = null;

	/**
	 * Synchronized so that concurrent first calls in this process create the file only once; any
	 * I/O failure is rethrown unchecked.
	 */
	public synchronized static String getInstallationId(Context context) {
		if (cachedInstallationId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists())
					writeIdFile(installation);
				cachedInstallationId = readIdFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return cachedInstallationId;
	}

	private static String readIdFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeIdFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}
}
