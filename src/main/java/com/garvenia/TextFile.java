/*
 * Static helpers that move whole-file text between a File and a String, encoded as UTF-8 both
 * ways.
 */
package com.garvenia;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Reads and writes a whole file as UTF-8 text: the saved form of cache maps and playlists.
 */
final class TextFile {

	static final Charset UTF_8 = Charset.forName("UTF-8");

	private TextFile() {
	}

	/**
	 * FileNotFoundException when there is no such file.
	 */
	static String read(File file) throws IOException {
		// The buffer is sized from file.length() and readFully fills it; an empty file gives an
		// empty string.
		final byte[] bytes = new byte[(int) file.length()];
		final DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			// Closing in finally releases the file even when the read throws.
			in.close();
		}
		return new String(bytes, UTF_8);
	}

	static void write(File file, String text) throws IOException {
		// FileOutputStream truncates existing content, so afterwards the file holds exactly the
		// encoded text.
		final OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes(UTF_8));
		} finally {
			out.close();
		}
	}
}
