package jp.dradeto.dradeto;

import android.database.sqlite.SQLiteDatabase;

import jp.talvalin.android.db.BaseModel;

/**
 * Base of the app's models; they live in App's database.
 */
public abstract class AppModel<TKey, TRecord extends AppRecord<TKey>> extends BaseModel<TKey, TRecord> {
	@Override
	public SQLiteDatabase db() {
		// All models share App's one helper, which keeps the opened database.
		return App.DB().getWritableDatabase();
	}
}
