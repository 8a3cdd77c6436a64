/*
 * Reads a whole file into a String by decoding its bytes as UTF-8 through IOUtils, and closes the
 * stream even when reading fails.
 */
package jp.talvalin.java.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ファイルに関するユーティリティクラスです。
 */
public class FileUtils {
	/**
	 * ファイルの内容を UTF-8 の文字列として読み込みます。
	 * @throws IOException ファイルが読めない場合
	 */
	static public String getContentAsText(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return IOUtils.getStringFrom(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
