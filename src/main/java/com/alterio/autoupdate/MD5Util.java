/*
 * Computes a file's MD5 by reading it in 8 KB chunks and returns 32 lowercase hex characters, two
 * per digest byte. A missing MD5 provider is rethrown as an IOException.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	/**
	 * 文件的 MD5，小写十六进制
	 */
	public static String getFileMD5String(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			md.update(buffer, 0, len);
		}
		in.close();
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			// %02x keeps the leading zero, so the byte 10 becomes "0a".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
