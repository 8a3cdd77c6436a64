/*
 * Stream helpers built on copy, which moves bytes in chunks of 8192 until read returns -1.
 * getStringFrom copies into memory and decodes UTF-8, and saveToFile copies into a file and then
 * closes both streams. closeQuietly swallows close failures, so they never hide the copy's own
 * exception.
 */
package jp.talvalin.java.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ストリームとファイルの入出力に関するユーティリティクラスです。
 */
public class IOUtils {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * 例外を出さずにクローズします。null は無視します。
	 * @param closeable クローズ対象
	 */
	static public void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * 入力ストリームの終わりまでを出力ストリームへ書き込みます。どちらのストリームも閉じません。
	 * @return コピーしたバイト数
	 */
	static public long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			// total is a long, so a copy of more than 2 GB does not overflow the count.
			total += read;
		}
		// Flushing here makes a buffered output hold every byte before the caller closes it or
		// reads from it.
		out.flush();
		return total;
	}

	/**
	 * 入力ストリームの終わりまでを UTF-8 の文字列として読み込みます。
	 */
	static public String getStringFrom(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toString("UTF-8");
	}

	/**
	 * 入力ストリームの内容をファイルへ保存し、入力ストリームを閉じます。
	 * @return 保存先のファイル
	 */
	static public File saveToFile(InputStream in, File file) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			copy(in, out);
		} finally {
			closeQuietly(out);
			closeQuietly(in);
		}
		return file;
	}
}
