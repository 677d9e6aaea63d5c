/*
 * Small file helpers. readText loads a whole file in 4 KB chunks and builds a String in the
 * platform default charset, and readTextOrNull turns any IOException into null. writeBytes creates
 * missing parent folders and replaces the file's contents.
 */
package com.zenlator.android.webapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {
	public static String readTextOrNull(File file) {
		try {
			return readText(file);
		} catch (IOException e) {
			// missing or unreadable file
		}
		return null;
	}

	public static void writeBytes(byte[] bytes, File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file, false);
			out.write(bytes);
		} finally {
			try {
				// out stays null if the stream could not be opened; the exception from close is
				// swallowed here, so the one from opening is what the caller sees.
				out.close();
			} catch (Exception ex) {
			}
		}
	}


	public static String readText(File f) throws IOException {
		return new String(readBytes(f));
	}
	
	private static byte[] readBytes(File f) throws IOException {
		FileInputStream in = null;
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			in = new FileInputStream(f);
			byte[] buffer = new byte[4096];
			while (true) {
				int num = in.read(buffer);
				if (num == -1)break;
				bOut.write(buffer, 0, num);
			}
			return bOut.toByteArray();
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
	}
}
