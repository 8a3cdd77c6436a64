/*
 * Opens the SQLite file dradeto.db at version 1 and hands table creation and upgrades to the Post
 * model, which owns its schema; raising VERSION makes SQLiteOpenHelper call onUpgrade with the old
 * and new numbers.
 */
package jp.dradeto.dradeto;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.dradeto.dradeto.models.Post;

/**
 * The app's database; it holds the bookmarked posts.
 */
public class AppDB extends SQLiteOpenHelper {
	private static final String NAME = "dradeto.db";
	private static final int VERSION = 1;

	public AppDB(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Post.getInstance().onTableCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Post.getInstance().onTableUpgrade(db, oldVersion, newVersion);
	}
}
