/*
 * Keeps a time-limited, string-keyed cache as one file per key in a directory, using the file's
 * last-modified time as its stored time. Keys become file names by UTF-8 URL encoding. put copies
 * the stream from the subclass's encode into the file, and get hands the file to decode. get and
 * has delete an expired file when they find it; cleanup removes expired files and clear removes
 * all files, both only for names that cleanupFilter accepts.
 */
package jp.talvalin.android.cache;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.talvalin.java.data.cache.TimedCache;
import jp.talvalin.java.util.IOUtils;

public abstract class BaseTimedFileCache<TValue> extends TimedCache<String, TValue> {

	private File mDirectory;

	public BaseTimedFileCache(File directory, long expiresIn) {
		super(expiresIn);
		this.setDirectory(directory);
	}

	@Override
	public void cleanup() {
		// listFiles returns null if the directory is gone or cannot be read; nothing is deleted
		// then.
		File[] files = this.mDirectory.listFiles();
		if (files != null) {
			int i;
			File file;
			for (i = 0; i < files.length; i++) {
				file = files[i];
				if (this.isExpired(file)
						&& this.cleanupFilter(file)) {
					file.delete();
				}
			}
		}
	}

	/**
	 * cleanup や clear の際に呼ばれます。
	 * @param file
	 * @return
	 */
	protected boolean cleanupFilter(File file) {
		// Skips names that start with a dot, so hidden files in the directory survive cleanup and
		// clear; a subclass can override the rule.
		return !file.getName().startsWith(".");
	}

	@Override
	public void clear() {
		// Removes every file that passes the filter, whatever its age.
		File[] files = this.mDirectory.listFiles();
		if (files != null) {
			int i;
			File file;
			for (i = 0; i < files.length; i++) {
				file = files[i];
				if (this.cleanupFilter(file)) {
					file.delete();
				}
			}
		}
	}

	private void delete(File file) {
		file.delete();
	}

	private void delete(String key) {
		File file = this.keyToFile(key);
		this.delete(file);
	}

	/**
	 * decode is given a file that exists and has not expired; encode supplies the bytes that put
	 * writes.
	 */
	protected abstract TValue decode(File file);

	protected abstract InputStream encode(TValue value) throws FileNotFoundException;

	/** get. */
	@Override
	public TValue get(String key) {
		TValue result = null;
		File file = this.keyToFile(key);
		if (file.exists()) {
			if (!this.isExpired(file)) {
				result = this.decode(file);
			}
			else {
				// 期限切れ
				this.delete(key);
			}
		}
		return result;
	}

	/**
	 * 指定した Key の cache が存在する場合は、その Cache の Uri を返します。
	 *
	 * @param key
	 * @return
	 */
	public Uri getFileUriByKey(String key) {
		Uri result = null;
		// has deletes an expired file, so this returns null rather than a Uri to stale data.
		if (this.has(key)) {
			File file = this.keyToFile(key);
			result = Uri.fromFile(file);
		}
		return result;
	}

	@Override
	public boolean has(String key) {
		File file = this.keyToFile(key);
		if (file.exists()) {
			if (!this.isExpired(file)) {
				return true;
			}
			else {
				this.delete(key);
			}
		}
		return false;
	}

	/** キャッシュが期限切れかを確認します。 */
	protected boolean isExpired(File file) {
		// lastModified stands in for the stored time; each put rewrites the file and so restarts
		// its expiry.
		return file.lastModified() < System.currentTimeMillis() - this.getTerm();
	}

	public File keyToFile(String key) {
		String encodedFileName = keyToFileName(key);
		// Flat layout: each key becomes one file directly inside the directory.
		return new File(mDirectory.getAbsolutePath() + "/" + encodedFileName);
	}

	/**
	 * ファイル名に使用可能な文字列に変換する
	 * @param key
	 * @return
	 */
	public String keyToFileName(String key) {
		String result = null;
		try {
			// URL encoding leaves no path separator in the name: "a b/c" becomes "a+b%2Fc".
			result = URLEncoder.encode(key, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/** pop. */
	@Override
	public TValue pop(String key) {
		TValue result = this.get(key);
		if (result != null) {
			this.delete(key);
		}
		return result;
	}

	@Override
	public void put(String key, TValue value) {
		FileOutputStream out = null;
		InputStream in = null;
		File file = null;
		try {
			try {
				file = this.keyToFile(key);
				// Opening the stream creates or truncates the file before encode runs, so if
				// either step fails, the handlers below delete the partial file.
				out = new FileOutputStream(file);
				in = new BufferedInputStream(encode(value), 5120);
				IOUtils.copy(in, out);
			} catch (FileNotFoundException e) {
				// Not found.
				e.printStackTrace();
				if (file != null && file.exists()) {
					file.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (file != null && file.exists()) {
					file.delete();
				}
			}
		} finally {
			// Both streams are closed on every path, including when encode or the copy failed.
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	public void setDirectory(File directory) {
		// Rejects a path that exists but is not a directory, then creates a missing directory
		// along with its parents. Either failure throws and leaves mDirectory unchanged.
		if (directory.exists() && !directory.isDirectory()) {
			throw new RuntimeException("File is not directory. " + directory.getAbsolutePath());
		}
		if (!directory.exists()
				&& !directory.mkdirs()) {
			throw new RuntimeException(
					"Directory can not used. "
							+ directory.getAbsolutePath());
		}
		this.mDirectory = directory;
	}
}
