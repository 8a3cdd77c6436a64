/*
 * Resolves a per-app data directory, preferring a package-named folder on mounted external storage
 * and falling back to internal storage, creating it when absent. isReadySDCard decides which
 * branch getAppDataDirectory takes; putNoMediaFile marks a directory with an empty .nomedia file,
 * and getTempFile creates temp files in the default temp location.
 */
package jp.talvalin.android.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Ioに関するユーティリティクラスです。
 */
public class IOUtils extends jp.talvalin.java.util.IOUtils {
	/**
	 * アプリケーションで使用するデータディレクトリを取得します。
	 * @param context Android Context
	 * @return データディレクトリ
	 * @throws FileNotFoundException 
	 */
	static public File getAppDataDirectory(Context context) throws FileNotFoundException {
		File result;
		
		if( isReadySDCard() ) {
			String exteralStoragePath = Environment.getExternalStorageDirectory().getPath();
			final String pkgname = context.getPackageName();
			
			result = new File(exteralStoragePath + "/" + pkgname);
		} else {
			result = context.getFilesDir();
		}
		
		// A directory that still can't be created is reported as FileNotFoundException, so callers
		// get either an existing directory or an exception, never a missing one.
		if( result.exists() == false ) {
			boolean status = result.mkdirs();
			if( status == false ) {
				throw new FileNotFoundException("Failed to get the application data directory.");
			}
		}
		
		return result;
	}
	
	/**
	 * 電話帳やギャラリーへの写真の出現を防ぐファイルを作成します。
	 * @param targetDir 作成先ディレクトリ
	 * @return 成功結果
	 */
	static public boolean putNoMediaFile(File targetDir) {
		boolean result;
		
		File file = new File(targetDir, ".nomedia");
		// An existing marker counts as success, so repeated calls stay true without touching the
		// file.
		if( file.exists() ) {
			result = true;
		} else {
	    	try {
				result = file.createNewFile();
			} catch (IOException e) {
				Log.e(IOUtils.class.getSimpleName(), "putNoMediaFile", e);
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * 一時ファイルを取得します。
	 * 一時ファイルプレフィックスとサフィックスは、".fk.temp" および ".dat" としています。
	 * @return 一時ファイル
	 * @throws IOException ファイル生成失敗の場合
	 */
	static public File getTempFile() throws IOException {
		File result = File.createTempFile(".fk.temp", ".dat");
		
		return result;
	}
	
	/**
	 * SDカードが準備済みか否か確認します。
	 * @return true：準備済みの場合
	 */
	static public boolean isReadySDCard() {
		boolean result;
		
		String state = Environment.getExternalStorageState();
		
		// Only the fully mounted state counts; a read-only mount falls back to internal storage.
		result = state.equals(Environment.MEDIA_MOUNTED);
		
		return result;
	}
}
