/*
 * Wraps the app's default SharedPreferences in typed getters and setters for a device id, the
 * user's locale and currency, the last information-request time, a notification switch, and a
 * cached JSON metadata blob. Every read goes through reader(), and every write goes through a
 * fresh editor() that is committed synchronously, so a setter's values are stored when it returns.
 * Keys come from Fields. putMetadata writes the metadata string and its timestamp together, and
 * clearMetadata removes them together.
 */
package jp.dradeto.dradeto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import jp.dradeto.dradeto.helpers.DateHelper;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreference {
	private Context mContext;

	public AppPreference(Context context){
		mContext = context;
	}

	public void clearAllPreference(){
		// Only the metadata string is removed. Its LastUpdatedMetadata timestamp and every other
		// key stay, unlike in clearMetadata.
		editor().remove(Fields.Metadata).commit();
	}

	/**
	 * Each call returns a new Editor, so edits must be chained or held in one variable and then
	 * committed; edits that are never committed are lost.
	 */
	public SharedPreferences.Editor editor(){
		return PreferenceManager.getDefaultSharedPreferences(mContext).edit();
	}

	public String getDeviceId(){
		SharedPreferences reader = reader();
		String deviceId = reader.getString(Fields.DeviceId, null);
		// The first call creates a random UUID and persists it, so later calls return the same id
		// for as long as the key stays stored.
		if(deviceId == null){
			String key = UUID.randomUUID().toString();
			editor().putString(Fields.DeviceId, key).commit();
			return key;
		}
		return deviceId;
	}
	public Locale getUserLocale(){
		SharedPreferences reader = reader();
		String language = reader.getString(Fields.UserLocaleLanguage, null);
		String country = reader.getString(Fields.UserLocaleCountry, null);

		// A stored language and country give, for example, ja_JP, and a language alone gives ja. A
		// missing language returns null even when a country is stored.
		if(!StringUtils.isEmpty(language) && !StringUtils.isEmpty(country)){
			return new Locale(language, country);
		}else if (!StringUtils.isEmpty(language)){
			return new Locale(language);
		}

		return null;
	}
	public void setUserLocale(Locale locale){
		// locale must be non-null. A locale with no country stores an empty country string, which
		// getUserLocale treats as absent.
		String language = locale.getLanguage();
		String country = locale.getCountry();

		SharedPreferences.Editor editor = editor();
		editor.putString(Fields.UserLocaleLanguage, language);
		editor.putString(Fields.UserLocaleCountry, country);
		editor.commit();
	}

	public String getUserSelectedCurrencyCode(){
		String code = reader().getString(Fields.UserSelectedCurrencyCode, null);

		// An empty stored code is reported as null, the same as no code at all.
		if(!StringUtils.isEmpty(code)){
			return code;
		}

		return null;
	}
	public void setUserSelectedCurrencyCode(String code){
		SharedPreferences.Editor editor = editor();
		editor.putString(Fields.UserSelectedCurrencyCode, code);
		editor.commit();
	}

	public String getLastInformationRequestTime(){
		String time = reader().getString(Fields.LastInformationRequestTime, null);
		// With nothing stored, a time ten years after now is formatted and returned but not saved.
		if(time == null){
			Date date = new Date();
			date.setYear(date.getYear() + 10);
			time = DateHelper.ISO8601_Ja.format(date);
		}
		return time;
	}
	public long getLastUpdatedMetadata(){
		// Epoch milliseconds written by putMetadata, or 0 when metadata was never stored or has
		// been cleared by clearMetadata.
		return reader().getLong(Fields.LastUpdatedMetadata, 0);
	}
	public JSONObject getMetadata(){
		SharedPreferences reader = reader();
		String metadata_str = reader.getString(Fields.Metadata, null);
		if(metadata_str != null){
			try {
				return new JSONObject(metadata_str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	public boolean isEnabledNotification(){
		// Notifications count as enabled when the key has never been written.
		return reader().getBoolean(Fields.IsEnabledNotification, true);
	}
	public void putLastInformationRequestTime(String time){
		editor().putString(Fields.LastInformationRequestTime, time).commit();
	}
	public void putMetadata(JSONObject metadata){
		String metadata_str = null;
		if(metadata != null){
			metadata_str = metadata.toString();
		}else {
			// A null argument writes nothing and keeps any metadata already stored.
			return;
		}

		long now = System.currentTimeMillis();
		// The string and the current time go into one commit, so both are stored together.
		editor()
			.putString(Fields.Metadata, metadata_str)
			.putLong(Fields.LastUpdatedMetadata, now)
			.commit();
	}
	public void clearMetadata(){
		editor()
			.remove(Fields.Metadata)
			.remove(Fields.LastUpdatedMetadata)
			.commit();
	}
	public SharedPreferences reader(){
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	public interface Fields {
		String LastInformationRequestTime = "last_information_request_time";
		String Metadata = "metadata";
		String LastUpdatedMetadata = "last_updated_metadata";
		String IsEnabledNotification = "is_enabled_notification";
		String DeviceId = "device_id";
		String UserLocaleLanguage = "user_locale_language";
		String UserLocaleCountry = "user_locale_country";
		String UserSelectedCurrencyCode = "user_selected_currency_code";

	}
}
