package jp.talvalin.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import jp.talvalin.java.util.TextBuilder;

/**
 * 簡易なKey-Value型ストレージのリファレンス実装です。
 * </p>
 * アプリケーション内で、データの永続化を行うクラスが存在し、
 * そのクラス内部で永続化状態を容易に管理可能にすることを目的とします。
 * </p>
 * Key-Value型でデータを保持可能なクラスを実装する場合、サブクラスを実装して利用してください。
 * </p>
 * primitiveな型の他、byte[], Bitmapを扱う事ができます。Bitmap型の場合JPEG圧縮されたバイト列へ自動変換されて保存されます。
 * その他のクラス型についてはSerializableの実装を前提にシリアライズして保存することを試行します。
 */
public abstract class SimpleKeyValueStore {
	/**
	 * 簡易保存ストアインスタンスを生成します。
	 */
	static public interface Factory {
		public SimpleKeyValueStore newInstance();
	}
	
	/**
	 * データベースのテーブルスキーマを表すstatic finalスタティック定数です。
	 */
	static public interface Columns {
		static public final String CLASS = "class";
		static public final String KEY = "key";
		static public final String VALUE = "value";
		static public final String CREATED_AT = "created_at";
		static public final String UPDATED_AT = "updated_at";
	}
	
	/**
	 * One store per class name, shared process-wide; getStore hands back the same instance on
	 * every later call with that name.
	 */
	static protected HashMap<String,SimpleKeyValueStore> mStores = new HashMap<String,SimpleKeyValueStore>();
	
	/**
	 * Opened by getStore and shared by every store; close() on any store closes it for all of
	 * them, and the next getStore opens it again.
	 */
	protected static SQLiteDatabase mDB;
	
	/**
	 * 簡易保存ストアインスタンスを生成・取得します。
	 * @param context アプリケーションコンテキスト
	 * @param clazz ストアを特定するクラス（各クラスごとにデータベースレコードの切り分けが実行されます。）
	 * @param factory Factoryインスタンス
	 * @return ストアインスタンス
	 */
	static synchronized protected SimpleKeyValueStore getStore(Context context, String clazz, Factory factory) {
		// データベースのオープン
		if( mDB == null || !mDB.isOpen() ) {
			OpenHelper oh = new OpenHelper(context);
			mDB = oh.getWritableDatabase();
		}
		
		// ストアの存在確認・生成
		if( mStores.containsKey(clazz) == false ) {
			// The factory runs only for a class name not yet seen, so its instance must not depend
			// on anything passed in later calls.
			SimpleKeyValueStore store = factory.newInstance();
			
			// mClass is set after construction, so a subclass constructor cannot use it.
			store.mClass = clazz;
			
			mStores.put(clazz, store);
		}
		
		SimpleKeyValueStore store = mStores.get(clazz);
		
		return store;
	}

	public enum Type {
		STRING, BLOB, SHORT, INTEGER, LONG, FLOAT, DOUBLE, 
	}
	
	static public final String DB_NAME = "simple_key_value_store_db";
	static public final String TABLE_NAME = "simple_key_value_store_table";
	static public final int DB_VERSION = 1;
	
	static public final String SELECT_CLASS = Columns.CLASS + "=?";
	static public final String SELECT_CLASS_AND_KEY = SELECT_CLASS + " AND " + Columns.KEY + "=?";
	/**
	 * Strictly older than the given second; a row updated in exactly that second is kept.
	 */
	static public final String SELECT_CLASS_AND_UNTIL_UPDATED = SELECT_CLASS + " AND " + Columns.UPDATED_AT + "<?";
	
	static private class OpenHelper extends SQLiteOpenHelper {
		private OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/* (非 Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		synchronized public void onCreate(SQLiteDatabase db) {
			TextBuilder sql = new TextBuilder();
			
			sql.add("CREATE TABLE");
			sql.add(TABLE_NAME);
			sql.add("(");
			
			sql.add(new String[]{Columns.CLASS, "text,"});
			sql.add(new String[]{Columns.KEY, "text,"});
			// The column is declared text, but SQLite stores each value with its own type, so
			// blobs and numbers put here come back through the typed getters.
			sql.add(new String[]{Columns.VALUE, "text,"});
			sql.add(new String[]{Columns.CREATED_AT, "integer,"});
			sql.add(new String[]{Columns.UPDATED_AT, "integer,"});
			
			// class, key にユニーク制約を加える
			sql.add(new String[]{"UNIQUE(", Columns.CLASS, ",", Columns.KEY, ")"});
			
			sql.add(");");
			
			db.execSQL(sql.join(" "));
		}

		/* (非 Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		synchronized public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// アップグレード処理なし
		}
		
	}

	protected String mClass;
	
	/**
	 * コンストラクタ
	 */
	protected SimpleKeyValueStore() {
	}
	
	/**
	 * データベースから値を取得します。
	 * @param key キー
	 * @param kind データ型
	 * @return 値
	 */
	protected Object _get(String key, Type kind) {
		// Stays null when the key is absent or the query throws; the query error is only logged,
		// never rethrown.
		Object result = null;
		Cursor c = null;
		
		try {
			c = mDB.query(TABLE_NAME, null, SELECT_CLASS_AND_KEY, new String[]{mClass, key}, null, null, null);
			if( c.moveToFirst() ) {
				int columnIndex = c.getColumnIndex(Columns.VALUE);
				switch( kind ) {
				case STRING:
					result = c.getString(columnIndex);
					break;
				case BLOB:
					result = c.getBlob(columnIndex);
					break;
				case SHORT:
					result = c.getShort(columnIndex);
					break;
				case INTEGER:
					result = c.getInt(columnIndex);
					break;
				case LONG:
					result = c.getLong(columnIndex);
					break;
				case FLOAT:
					result = c.getFloat(columnIndex);
					break;
				case DOUBLE:
					result = c.getDouble(columnIndex);
					break;
				}
			}
			
		} catch (Exception ex) {
			Log.e(SimpleKeyValueStore.class.getName(), "Getting failed.", ex);
		} finally {
			if( c != null ) {
				c.close();
			}
		}
		
		return result;
	}
	
	/**
	 * データベースへ値を格納
	 * @param key キー
	 * @param values 値
	 */
	protected synchronized void _put(String key, ContentValues values) {
		// Seconds since the epoch, cut to int; clearUntil compares against the same unit.
		int seconds = (int)(System.currentTimeMillis() / 1000);
		values.put(Columns.UPDATED_AT, seconds);
		// Check then write happens under this store's lock only; another store instance for the
		// same class name cannot exist because getStore caches it.
		if( hasKey(key) ) {
			mDB.update(TABLE_NAME, values, SELECT_CLASS_AND_KEY, new String[]{mClass, key});
		} else {
			// class, key and created_at are set only on insert, so an update keeps the original
			// created_at.
			values.put(Columns.CLASS, mClass);
			values.put(Columns.KEY, key);
			values.put(Columns.CREATED_AT, seconds);
			mDB.insert(TABLE_NAME, "", values);
		}
	}
	
	/**
	 * すべての値をクリアします。
	 * @return 削除されたレコード数
	 */
	synchronized public int clearAll() {
		// No class condition: this deletes rows of every store, not only this one.
		return mDB.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * 指定した日時以前のデータをクリアします。
	 * @param updatedAt 日時
	 * @return 削除されたレコード数
	 */
	synchronized public int clearUntil(Date updatedAt) {
		// Milliseconds to seconds, as in _put; for example 1,500,000 ms becomes 1500.
		return clearUntil((int)(updatedAt.getTime() / 1000));
	}
	
	/**
	 * 指定した日時（UnixTime/1000）以前のデータをクリアします。
	 * @param untilSeconds UnixTime/1000
	 * @return 削除されたレコード数
	 */
	synchronized public int clearUntil(int untilSeconds) {
		return mDB.delete(TABLE_NAME, SELECT_CLASS_AND_UNTIL_UPDATED, new String[]{mClass, String.valueOf(untilSeconds)});
	}
	
	/**
	 * 指定した経過時間以前のデータをクリアします。
	 * @param periodSeconds 経過時間（秒）
	 * @return 削除されたレコード数
	 */
	synchronized public int clearUntilAgo(int periodSeconds) {
		// For example, 3600 removes rows of this class not updated within the last hour.
		return clearUntil((int)(System.currentTimeMillis() / 1000 - periodSeconds));
	}
	
	synchronized public void close() {
		if( mDB != null ) {
			mDB.close();
		}
	}
	
	/**
	 * 値を取得
	 * @param key キー
	 * @return 値
	 */
	public Bitmap getBitmap(String key) {
		Bitmap result = null;
		
		byte[] data = getBlob(key);
		if( data != null ) {
			result = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		
		return result;
	}
	
	/**
	 * 値を取得
	 * @param key キー
	 * @return 値
	 */
	public byte[] getBlob(String key) {
		// Null when the key is missing or the read failed.
		return (byte[])_get(key, Type.BLOB);
	}
	
	/**
	 * 値を取得します。
	 * @param key キー
	 * @return 値
	 */
	public double getDouble(String key) {
		// Unboxing the null from _get throws NullPointerException when the key is missing; the
		// same holds for the other primitive getters.
		return (Double)_get(key, Type.DOUBLE);
	}
	
	/**
	 * 値を取得します。
	 * @param key キー
	 * @return 値
	 */
	public float getFloat(String key) {
		return (Float)_get(key, Type.FLOAT);
	}
	
	/**
	 * 値を取得します。
	 * @param key キー
	 * @return 値
	 */
	public int getInt(String key) {
		return (Integer)_get(key, Type.INTEGER);
	}
	
	/**
	 * 値を取得します。
	 * @param key キー
	 * @return 値
	 */
	public long getLong(String key) {
		return (Long)_get(key, Type.LONG);
	}
	
	/**
	 * 値を取得します。
	 * 値クラスはデシリアライズ可能な場合に限り取得可能です。
	 * @param key キー
	 * @return 値
	 */
	public Object getSerializable(String key) throws IOException, ClassNotFoundException {
		byte[] data = getBlob(key);
		// A missing key gives null data, and the stream constructor then throws.
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
		Object value = ois.readObject();
		return value;
	}
	
	/**
	 * 値を取得します。
	 * @param key キー
	 * @return 値
	 */
	public short getShort(String key) {
		return (Short)_get(key, Type.SHORT);
	}
	
	/**
	 * 値を取得します。
	 * @param key キー
	 * @return 値
	 */
	public String getString(String key) {
		return (String)_get(key, Type.STRING);
	}
	
	/**
	 * キーが既に保持されているか否か確認します。
	 * @param key キー
	 * @return true：保持されている場合
	 */
	synchronized public boolean hasKey(String key) {
		Cursor c = null;
		try {
			c = mDB.query(TABLE_NAME, null, SELECT_CLASS_AND_KEY, new String[]{mClass, key}, null, null, null);
			
			boolean result = c.getCount() > 0;
			
			return result;
		} finally {
			if( c != null ) {
				c.close();
			}
		}
	}
	
	/**
	 * Bitmapクラスの値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void put(String key, Bitmap value) {
		putBitmap(key, value);
	}
	
	/**
	 * byte[]値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void put(String key, byte[] value) {
		putBlob(key, value);
	}
	
	/**
	 * double値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void put(String key, double value) {
		putDouble(key, value);
	}
	
	/**
	 * float値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void put(String key, float value) {
		putFloat(key, value);
	}
	
	/**
	 * int値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void put(String key, int value) {
		putInt(key, value);
	}
	
	/**
	 * long値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void put(String key, long value) {
		putLong(key, value);
	}
	
	/**
	 * 値を保存します。
	 * primitiveな型／Bitmap型の場合は対応する型で値を保存します。
	 * それ以外の場合、Serializableの実装を前提として、値をシリアライズして保存します。
	 * @param key キー
	 * @param value 値
	 * @throws IOException
	 */
	public void put(String key, Object value) throws IOException {
		// Order matters only as a type dispatch; anything not matched must be Serializable or the
		// cast throws ClassCastException, and a null value reaches putSerializable.
		if( value instanceof String ) {
			putString(key, (String)value);
		} else if( value instanceof byte[] ) {
			putBlob(key, (byte[])value);
		} else if( value instanceof Integer ) {
			putInt(key, (Integer)value);
		} else if( value instanceof Double ) {
			putDouble(key, (Double)value);
		} else if( value instanceof Float ) {
			putFloat(key, (Float)value);
		} else if( value instanceof Long ) {
			putLong(key, (Long)value);
		} else if( value instanceof Short ) {
			putShort(key, (Short)value);
		} else if( value instanceof Bitmap ) {
			putBitmap(key, (Bitmap)value);
		} else {
			putSerializable(key, (Serializable)value);
		}
	}
	
	/**
	 * short値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void put(String key, short value) {
		putShort(key, value);
	}
	
	/**
	 * String値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void put(String key, String value) {
		putString(key, value);
	}
	
	/**
	 * Bitmapクラスの値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void putBitmap(String key, Bitmap value) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Always JPEG at quality 100, so any alpha channel is lost on the way back through
		// getBitmap.
		value.compress(Bitmap.CompressFormat.JPEG, 100, os);
		putBlob(key, os.toByteArray());
	}
	
	/**
	 * byte[]値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void putBlob(String key, byte[] value) {
		ContentValues values = new ContentValues();
		values.put(Columns.VALUE, value);
		_put(key, values);
	}
	
	/**
	 * double値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void putDouble(String key, double value) {
		ContentValues values = new ContentValues();
		values.put(Columns.VALUE, value);
		_put(key, values);
	}
	
	/**
	 * float値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void putFloat(String key, float value) {
		ContentValues values = new ContentValues();
		values.put(Columns.VALUE, value);
		_put(key, values);
	}
	
	/**
	 * int値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void putInt(String key, int value) {
		ContentValues values = new ContentValues();
		values.put(Columns.VALUE, value);
		_put(key, values);
	}
	
	/**
	 * long値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void putLong(String key, long value) {
		ContentValues values = new ContentValues();
		values.put(Columns.VALUE, value);
		_put(key, values);
	}
	
	/**
	 * 値を保存します。
	 * @param key キー
	 * @param value 値
	 * @throws IOException
	 */
	public void putSerializable(String key, Serializable value) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(value);
		putBlob(key, baos.toByteArray());
	}
	
	/**
	 * short値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void putShort(String key, short value) {
		ContentValues values = new ContentValues();
		values.put(Columns.VALUE, value);
		_put(key, values);
	}
	
	/**
	 * String値を保存します。
	 * @param key キー
	 * @param value 値
	 */
	public void putString(String key, String value) {
		ContentValues values = new ContentValues();
		values.put(Columns.VALUE, value);
		_put(key, values);
	}
	
	/**
	 * 値を削除します。
	 * @param key キー
	 * @return 削除されたレコード数
	 */
	public int remove(String key) {
		// Not synchronized, unlike the other writes.
		return mDB.delete(TABLE_NAME, SELECT_CLASS_AND_KEY, new String[]{mClass, key});
	}
	
}
