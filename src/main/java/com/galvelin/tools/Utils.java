/*
 * Reads the stream to its end in 4096-byte chunks, closes it, then decodes all the bytes at once,
 * so a UTF-8 character split across two chunks still comes out whole.
 */
package com.galvelin.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

	/** The whole stream as UTF-8 text. */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = is.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		is.close();
		return out.toString("UTF-8");
	}
}
