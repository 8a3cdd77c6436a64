/*
 * Abstract record base that subclasses fill from a JSON object through setData, with a helper that
 * turns a JSON string value into an android Uri field value.
 */
package jp.dradeto.dradeto;

import android.net.Uri;
import android.text.TextUtils;

import jp.talvalin.android.db.BaseRecord;
import jp.talvalin.android.db.Field;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppRecord<TKey extends Object> extends BaseRecord<TKey> {
	public abstract void setData(JSONObject data) throws JSONException;

	public void setAsUri(Field.Uri field, JSONObject data) throws JSONException{
		setAsUri(field, data, field.name);
	}
	public void setAsUri(Field.Uri field, JSONObject data, String key) throws JSONException{
		Uri uri = null;
		// A missing key, a JSON null or an empty string all store a null Uri.
		if(!data.isNull(key)){
			String value = data.getString(key);
			if(!TextUtils.isEmpty(value)){
				uri = Uri.parse(value);
			}
		}
		set(field, uri);
	}
}
