/*
 * File cache whose entries are the cached files themselves: encode opens the given file as an
 * input stream for the base cache, and decode returns the cached file as it is.
 */
package jp.talvalin.android.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class TimedFileFileCache extends BaseTimedFileCache<File> {

	public TimedFileFileCache(File cacheRoot, long expiresIn) {
		super(cacheRoot, expiresIn);
	}

	@Override
	protected InputStream encode(File object) throws FileNotFoundException {
		return new FileInputStream(object);
	}

	@Override
	protected File decode(File file) {
		return file;
	}
}
