package jp.talvalin.java.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports the size of every read, and the end of the stream once, to itself and to the listener
 * set with setStreamMonitor. Subclasses may override the two callbacks instead.
 */
public class MonitorInputStream extends FilterInputStream implements MonitorInputStreamListener {

	private MonitorInputStreamListener mMonitor;
	/**
	 * Set on the first end of stream, so onStreamEnd fires once however often a read hits the end.
	 */
	private boolean mEnded = false;

	public MonitorInputStream(InputStream in) {
		super(in);
	}

	public void setStreamMonitor(MonitorInputStreamListener listener) {
		mMonitor = listener;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// A single byte read is reported as size 1.
		reported(b < 0 ? -1 : 1);
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int size = super.read(buffer, offset, length);
		// A read of 0 bytes is not reported; bytes passed by skip() are not reported either, since
		// only the reads are overridden.
		reported(size);
		return size;
	}

	private void reported(int size) {
		if (size < 0) {
			if (!mEnded) {
				mEnded = true;
				onStreamEnd(this);
			}
		} else if (size > 0) {
			onStreamRead(size, this);
		}
	}

	public void onStreamEnd(MonitorInputStream stream) {
		if (mMonitor != null) mMonitor.onStreamEnd(stream);
	}

	public void onStreamRead(int readSize, MonitorInputStream stream) {
		if (mMonitor != null) mMonitor.onStreamRead(readSize, stream);
	}
}
