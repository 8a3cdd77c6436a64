/*
 * Works out which locale the app should run in, labels the supported locales for a picker, derives
 * a language code and currency code from that locale, and applies a locale to the app's resources.
 * getLocale is the centre: getLanguageCode, getCurrencyCode and syncAppLocaleToActualLocale all
 * start from its result. It reads the user's stored locale first and the resources' configured
 * locale second, so setAppLocale writes both to keep them in step.
 */
package jp.dradeto.dradeto.helpers;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Currency;
import java.util.Locale;

import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.R;

public class LocaleHelper {
    private Context mContext;
    /**
     * The order here sets the option indices, so getLocaleOptions and
     * getLocaleFromLocaleOptionIndex must keep reading this same array.
     */
    private Locale[] mSupportedLocales = new Locale[] {
            Locale.ENGLISH,
            Locale.TRADITIONAL_CHINESE,
            Locale.SIMPLIFIED_CHINESE
    };

    public LocaleHelper(Context context) {
        this.mContext = context;
    }

    public Locale getAppLocale() {
        Configuration config = mContext.getResources().getConfiguration();
        return config.locale;
    }

    public String getLocaleName(Locale locale) {
        // With no context, or for any locale outside the three supported ones, the name comes from
        // getDisplayName in the JVM default locale.
        if(mContext != null) {

            if(Locale.ENGLISH.equals(locale)) {
                return mContext.getString(R.string.lang_en);
            }
            else if(Locale.TRADITIONAL_CHINESE.equals(locale)) {
                return mContext.getString(R.string.lang_zh_hant);
            }
            else if(Locale.SIMPLIFIED_CHINESE.equals(locale)) {
                return mContext.getString(R.string.lang_zh_hans);
            }
        }

        return locale.getDisplayName();
    }

    public String[] getLocaleOptions() {
        String[] options = new String[mSupportedLocales.length];
        for (int i=0;i<mSupportedLocales.length;i++){
            Locale locale = mSupportedLocales[i];
            options[i] = getLocaleName(locale);
        }
        return options;
    }

    /**
     * The result never comes back null once a locale is found; any locale that matches none of the
     * supported languages or the named fallbacks ends as ENGLISH.
     */
    public Locale getLocale() {
        Locale locale = App.Preference().getUserLocale();
        if(locale == null) {
            locale = getAppLocale();
        }

        // Check in supported locales
        for (Locale lc : mSupportedLocales) {
            if(lc.equals(locale)) return locale;
        }

        // Check language equality with supported locales
        for(Locale lc : mSupportedLocales) {
            // A language-only match returns the candidate itself, not the supported entry, so
            // en_GB comes back as en_GB.
            if(lc.getLanguage().equals(locale.getLanguage())) return locale;
        }

        // Fallback: Taiwan and Japanese to traditional Chinese, otherwise english
        if(locale.equals(Locale.TAIWAN)) {
            App.Preference().setUserLocale(Locale.TRADITIONAL_CHINESE);
            return Locale.TRADITIONAL_CHINESE;
        }
        else if(locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)){
            return Locale.TRADITIONAL_CHINESE;
        }
        else {
            return Locale.ENGLISH;
        }
    }

    public String getLanguageCode() {
        Locale locale = getLocale();

        if(locale.equals(Locale.TRADITIONAL_CHINESE)) {
            return locale.getLanguage().toLowerCase();
        }
        else if(locale.equals(Locale.SIMPLIFIED_CHINESE)){
            // Traced: zh_CN gives "zh-hans", zh_TW gives "zh", en gives "en".
            return locale.getLanguage().toLowerCase() + "-hans";
        }
        else {
            return locale.getLanguage().toLowerCase();
        }
    }

    public String getCurrencyCode() {
        Locale locale = getLocale();

        // Currency.getInstance needs a locale with a country, so each bare supported locale is
        // mapped to a country locale first: ENGLISH gives USD.
        if(locale.equals(Locale.ENGLISH)) {
            return Currency.getInstance(Locale.US).getCurrencyCode();
        }
        else if(locale.equals(Locale.TRADITIONAL_CHINESE)) {
            return Currency.getInstance(Locale.TAIWAN).getCurrencyCode();
        }
        else if(locale.equals(Locale.SIMPLIFIED_CHINESE)){
            return Currency.getInstance(Locale.CHINA).getCurrencyCode();
        }
        else {
            // Other locales, such as en_GB passed through getLocale, are looked up directly,
            // giving GBP.
            return Currency.getInstance(locale).getCurrencyCode();
        }
    }

    public Locale getLocaleFromLocaleOptionIndex(int index) {
        // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return mSupportedLocales[index];
    }

    public void syncAppLocaleToActualLocale() {
        Locale appLocale = getAppLocale();
        Locale locale = getLocale();

        // Writes only on a mismatch, so an app already in the resolved locale keeps its
        // configuration untouched.
        if(!locale.equals(appLocale)) {
            setAppLocale(locale);
        }
    }

    public void setAppLocale(Locale locale) {
        // The preference is written first so that a later getLocale returns this locale before it
        // consults the configuration.
        App.Preference().setUserLocale(locale);
        Locale.setDefault(locale);

        Configuration config = mContext.getResources().getConfiguration();
        config.locale = locale;
        mContext.getResources().updateConfiguration(config,
                mContext.getResources().getDisplayMetrics());
    }
}
