/*
 * Stores bitmaps in a timed database cache: writes compress each bitmap to bytes, and reads decode
 * the bytes from the first cursor column. The compression format and quality are set per instance.
 */
package jp.talvalin.android.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class TimedDBBitmapCache extends BaseTimedDBCache<Bitmap> {

	private CompressFormat mFormat = CompressFormat.JPEG;
	/**
	 * The defaults give JPEG at full quality; Bitmap.compress takes quality in the range 0 to 100.
	 */
	private int mQuality = 100;

	public TimedDBBitmapCache(Context context, String dbname, long expiresIn) {
		super(context, dbname, expiresIn);
	}

	public TimedDBBitmapCache(SQLiteDatabase db, String tableName,
			String keyFieldName, String valueFieldName, String storedAtFieldName, long expiresIn) {
		super(db, tableName, keyFieldName, valueFieldName, storedAtFieldName, expiresIn);
	}

	@Override
	protected Bitmap decode(Cursor cur) {
		Bitmap bmp = null;
		try{
			byte[] arr = cur.getBlob(0);
			bmp = BitmapFactory.decodeByteArray(arr, 0, arr.length);
		}
		catch(OutOfMemoryError e){
			Log.e(getClass().getSimpleName(), "decode: Failed.", e);
		}
		return bmp;
	}

	@Override
	protected byte[] encode(Bitmap object) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		object.compress(mFormat, mQuality, out);
		return out.toByteArray();
	}

	/**
	 * Affects only entries encoded after this call; entries already stored keep their old format.
	 */
	public void setStoreFormat(CompressFormat format, int quality) {
		mFormat = format;
		mQuality = quality;
	}
}
