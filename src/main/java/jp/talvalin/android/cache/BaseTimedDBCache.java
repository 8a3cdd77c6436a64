/*
 * Keeps a time-limited, string-keyed cache in an SQLite table of key, value blob and stored_at
 * milliseconds. One constructor opens its own database through DefaultOpenHelper with fixed names;
 * the other uses a caller's database and names, and both make sure the table exists. Subclasses
 * turn values into bytes in encode for put and rebuild them in decode from a cursor. Rows older
 * than getTerm() milliseconds count as expired: get and has delete such a row when they find it,
 * and cleanup deletes all of them at once.
 */
package jp.talvalin.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.talvalin.java.data.cache.TimedCache;
import jp.talvalin.java.util.TextBuilder;

public abstract class BaseTimedDBCache<TValue> extends TimedCache<String, TValue> {
	
	/**
	 * Owns the database for the Context constructor, with a fixed table at schema version 1;
	 * onUpgrade is empty, so the schema never changes.
	 */
	private static class DefaultOpenHelper extends SQLiteOpenHelper {
		public static final String TABLE_NAME = "timed_db_cache_table";

		public interface Columns {
			String Key = "_key";
			String StoredAt = "stored_at";
			String Value = "value";
		}

		private DefaultOpenHelper(Context context, String dbname) {
			// A null factory uses the default cursor factory; the schema version is 1.
			super(context, dbname, null, 1);
		}

		@Override
		public synchronized void onCreate(SQLiteDatabase db) {
			final TextBuilder sql = new TextBuilder();
			sql.add("CREATE TABLE");
			sql.add(TABLE_NAME);
			sql.add("(");
			sql.add(Columns.Key, "text primary key,");
			sql.add(Columns.Value, "blob,");
			sql.add(Columns.StoredAt, "integer");
			sql.add(");");
			db.execSQL(sql.join(" "));
		}

		@Override
		public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private SQLiteDatabase mDB;
	/**
	 * Defaults that both constructors overwrite.
	 */
	private String mTableName = "cache";
	private String mKeyFieldName = "key";
	private String mValueFieldName = "value";
	private String mStoredAtFieldName = "stored_at";
	
	public BaseTimedDBCache(Context context, String dbname, long expiresIn) {
		super(expiresIn);
		
		final DefaultOpenHelper helper = new DefaultOpenHelper(context, dbname);
		// Opens the database file, creating it if needed; onCreate runs on the first open, so the
		// check that follows normally finds the table already there.
		this.mDB = helper.getWritableDatabase();
		this.mTableName = DefaultOpenHelper.TABLE_NAME;
		this.mKeyFieldName = DefaultOpenHelper.Columns.Key;
		this.mValueFieldName = DefaultOpenHelper.Columns.Value;
		this.mStoredAtFieldName = DefaultOpenHelper.Columns.StoredAt;

		createTableIfNotExists();
	}

	/**
	 * コンストラクタ
	 * @param db
	 * @param aTableName
	 * @param keyFieldName
	 * @param valueFieldName
	 * @param storedAtFieldName
	 */
	public BaseTimedDBCache(SQLiteDatabase db, String aTableName, String keyFieldName, String valueFieldName, String storedAtFieldName, long expiresIn) {
		super(expiresIn);
		this.mDB = db;
		this.mTableName = aTableName;
		this.mKeyFieldName = keyFieldName;
		this.mValueFieldName = valueFieldName;
		this.mStoredAtFieldName = storedAtFieldName;
		createTableIfNotExists();
	}
	
	@Override
	public void cleanup() {
		// Deletes every row with stored_at older than now minus the term. With a term of 60000 at
		// now 1,000,000, rows stored before 940,000 go. isExpired uses the same test, so a row
		// exactly at the limit stays.
		this.mDB.delete(this.mTableName, this.mStoredAtFieldName + " < ?", new String[]{String.valueOf(System.currentTimeMillis() - this.getTerm())});
	}
	
	private void createTableIfNotExists() {
		// sqlite_master lists schema objects; counting the tables with this name tells whether the
		// table exists.
		final Cursor cursor = this.mDB.query("sqlite_master", new String[]{"COUNT(name)"}, "type = ? AND name = ?", new String[]{"table", this.mTableName}, null, null, null);
		// COUNT は常に 1 行返すので、件数で存在を判定する
		if (!cursor.moveToFirst() || cursor.getInt(0) == 0) {
			final TextBuilder sql = new TextBuilder();
			sql.add("CREATE TABLE");
			sql.add(this.mTableName);
			sql.add("(");
			sql.add(this.mKeyFieldName, "text primary key,");
			sql.add(this.mValueFieldName, "blob,");
			sql.add(this.mStoredAtFieldName, "integer");
			sql.add(");");
			// Table and column names go into the SQL text as they are given, not as bound
			// arguments.
			this.mDB.execSQL(sql.join(" "));
		}
		cursor.close();
	}
	
	protected void deleteByKey(String key) {
		this.mDB.delete(this.mTableName, this.mKeyFieldName + " = ?", new String[] { key });
	}
	
	public void empty() {
		this.mDB.delete(this.mTableName, null, null);
	}

	/**
	 * decode gets a cursor on the found row with the value at index 0 and stored_at at index 1, in
	 * the order getByKey selects them.
	 */
	protected abstract TValue decode(Cursor cursor);
	
	protected abstract byte[] encode(TValue value);

	/** get. */
	@Override
	public TValue get(String key) {
		// Stays null for a missing or expired key; an expired row is deleted along the way.
		TValue result = null;
		final Cursor cursor = getByKey(key);
		if (cursor.moveToFirst()) {
			if (!this.isExpired(cursor)) {
				result = decode(cursor);
			}
			else {
				// 期限切れ
				deleteByKey(key);
			}
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Key でデータを取得します。
	 * @param key
	 * @return
	 */
	protected Cursor getByKey(String key) {
		// The column order matters: isExpired reads index 1 as stored_at.
		return this.mDB.query(this.mTableName, new String[] { this.mValueFieldName, this.mStoredAtFieldName }, this.mKeyFieldName + " = ?", new String[] { key }, null, null, null);
	}
	
	@Override
	public boolean has(String key) {
		final Cursor cursor = this.getByKey(key);
		try {
			if (cursor.moveToFirst()) {
				if (!this.isExpired(cursor)) {
					return true;
				}
				else {
					// 期限切れ
					this.deleteByKey(key);
				}
			}
			return false;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Ignores expiry, so put updates an expired row in place instead of inserting a second row
	 * under the primary key.
	 */
	protected boolean hasKey(String key) {
		final Cursor c = this.mDB.query(this.mTableName, new String[] { this.mKeyFieldName }, this.mKeyFieldName + " = ?", new String[] { key }, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}
	
	/** キャッシュが期限切れかを確認します。 */
	protected boolean isExpired(Cursor cursor) {
		long storedAt = cursor.getLong(1);	// stored_at 列
		return storedAt < System.currentTimeMillis() - this.getTerm();
	}
	
	/** pop. */
	@Override
	public TValue pop(String key) {
		// get has already deleted an expired row; this delete runs only on a live hit, so each
		// value is read once.
		final TValue result = this.get(key);
		if (result != null) {
			this.deleteByKey(key);
		}
		return result;
	}
	
	@Override
	public void put(String key, TValue value) {
		final ContentValues values = new ContentValues();
		values.put(this.mKeyFieldName, key);
		values.put(this.mValueFieldName, encode(value));
		// Each put stamps the current time, so overwriting a key restarts its expiry.
		values.put(this.mStoredAtFieldName, System.currentTimeMillis());
		if (this.hasKey(key)) {
			this.mDB.update(this.mTableName, values, this.mKeyFieldName + " = ?", new String[] { key });
		}
		else {
			this.mDB.insert(this.mTableName, null, values);
		}
	}

	@Override
	public void clear() {
		// Same effect as empty: every row goes, expired or not.
		mDB.delete(mTableName, null, null);	
	}
}
