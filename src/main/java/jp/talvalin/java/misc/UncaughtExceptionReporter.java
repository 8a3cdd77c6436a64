/*
 * Handler for uncaught exceptions that writes the stack trace to a private file and then passes
 * the exception on to the default handler captured at construction. On a later run, the report can
 * be checked, read and deleted. It must be constructed before it is installed as the default
 * handler, so that the handler it captures is the previous one.
 */
package jp.talvalin.java.misc;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import jp.talvalin.java.util.FileUtils;

public class UncaughtExceptionReporter implements Thread.UncaughtExceptionHandler {

	private Context mContext;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	public UncaughtExceptionReporter(Context context) {
		mContext = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void deleteReport() {
		File f = getReportFile();
		f.delete();
	}

	public boolean existsReport() {
		return getReportFile().exists();
	}

	public String getReportContent() throws IOException {
		String ret = FileUtils.getContentAsText(getReportFile());
		return ret;
	}

	/**
	 * The file is deleted even when reading fails, in which case null is returned.
	 */
	public String getReportContentAndDelete() {
		String report = null;
		try {
			report = getReportContent();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			deleteReport();
		}
		return report;
	}

	public File getReportFile() {
		File f = mContext.getFileStreamPath("_uncaught_exception_report_.txt");
		return f;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		PrintWriter pw = null;
		try {
            // FileOutputStream truncates the file, so only the latest crash is kept.
            pw = new PrintWriter(new FileOutputStream(getReportFile()));
			e.printStackTrace(pw);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally {
			if (pw != null)
				pw.close();
		}

		mDefaultHandler.uncaughtException(t, e);
	}
}
