package com.fensabex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small static helpers for time and streams.
 */
public class MyUtil {
	private MyUtil() {
	}

	/**
	 * Current Unix time in seconds, the unit the game server uses.
	 */
	public static int time() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static long time_ms() {
		return System.currentTimeMillis();
	}

	/**
	 * Reads the stream to its end. The stream is left open for the caller to close.
	 */
	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
