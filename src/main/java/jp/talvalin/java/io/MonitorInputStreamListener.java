/*
 * Listener for a MonitorInputStream, told the size of each read and when the stream ends.
 */
package jp.talvalin.java.io;

public interface MonitorInputStreamListener {
	public void onStreamEnd(MonitorInputStream stream);
	public void onStreamRead(int readSize, MonitorInputStream stream);
}
