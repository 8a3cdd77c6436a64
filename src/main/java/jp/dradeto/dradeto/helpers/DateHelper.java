/*
 * Date formats and helpers. It holds shared SimpleDateFormat instances in the Japanese locale and
 * in the app's locale, a parser that reads "yyyy-MM-dd HH:mm:ss" text in the Japanese locale, and
 * a same-day check.
 */
package jp.dradeto.dradeto.helpers;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.dradeto.dradeto.App;

public class DateHelper extends DateUtils
{
    public static final DateFormat SimpleDate_Ja = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);
    /**
     * The app locale is read once, when the class is initialized, so a later language change does
     * not affect these formats.
     */
    public static final DateFormat SimpleDate_Dv = new SimpleDateFormat("yyyy.MM.dd", App.Locale().getLocale());

    public static final DateFormat ISO8601_Ja = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
    public static final DateFormat ISO8601_Dv = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", App.Locale().getLocale());

    /**
     * Returns null on unparsable input. The shared SimpleDateFormat is not thread-safe, so the
     * loaders' threads parse in turn.
     */
    public static synchronized Date parseByISO8061_Ja(String string)
    {
        Date date = null;

        try
        {
            date = ISO8601_Ja.parse(string);
        }
        catch (ParseException e)
        {
        }

        return date;
    }

    public static boolean sameDate(Date date1, Date date2)
    {
        // Compares the local-time year, month and day; a null on either side gives false. For
        // example, 23:59 and 00:01 on the next day do not match.
        return date1 != null
            && date2 != null
            && date1.getYear() == date2.getYear()
            && date1.getMonth() == date2.getMonth()
            && date1.getDate() == date2.getDate();
    }
}
