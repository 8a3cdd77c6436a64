/*
 * Holds one currency rate in final fields and keeps a shared registry of rates in two lazily
 * created static collections: a SparseArray keyed by position in the loaded JSON array and a
 * HashMap keyed by currency code. updateKawasesFromJson rebuilds both from a JSON array; values,
 * maps and fromCurrencyCode read them.
 */
package jp.dradeto.dradeto.models.kawaseCalc;

import android.util.SparseArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kawase {
    public final String title;
    public final String currencyCode;
    public final Double rate;
    public final String thumbUrl;
    public final Date updatedAt;

    //
    // JSONから読み込み
    //
    public static void updateKawasesFromJson(JSONArray kawases) {
        SparseArray<Kawase> list = Kawase.values();
        list.clear();
        maps().clear();

        // An entry that fails JSON or date parsing is logged and skipped, leaving a gap at its
        // index; a non-numeric rate throws NumberFormatException out of the loop, keeping the
        // entries read so far.
        for (int i = 0; i < kawases.length(); i ++) {
            try {
                JSONObject c = kawases.getJSONObject(i);

                String title = c.getString("title");
                String currencyCode = c.getString("currency_code");
                Double rate = Double.parseDouble(c.getString("rate"));
                String thumbUrl = c.getString("thumb_url");
                String date = c.getString("updated_at");
                // Parsed in the device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date updatedAt = sdf.parse(date);

                Kawase kawase = new Kawase(title, currencyCode, rate, thumbUrl, updatedAt);

                list.append(i, kawase);
                // A repeated code keeps both list entries, but the map holds the later one.
                maps().put(currencyCode, kawase);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }

    //
    // static object(為替のリスト)
    //
    private static SparseArray<Kawase> mKawases;
    public static SparseArray<Kawase> values() {
        if (Kawase.mKawases == null) {
            Kawase.mKawases = new SparseArray<>();
        }
        return Kawase.mKawases;
    }

    private static HashMap<String, Kawase> mKawasesMap;
    public static HashMap<String, Kawase> maps() {
        if (Kawase.mKawasesMap == null) {
            Kawase.mKawasesMap = new HashMap<>();
        }
        return Kawase.mKawasesMap;
    }
    /**
     * Returns null for a null or unknown code.
     */
    public static Kawase fromCurrencyCode(String code) {
        if (code != null) {
            return Kawase.maps().get(code);
        } else {
            return null;
        }

    }
    public Kawase(String title, String currencyCode, Double rate, String thumbUrl, Date updatedAt) {
        this.title = title;
        this.currencyCode = currencyCode;
        this.rate = rate;
        this.thumbUrl = thumbUrl;
        this.updatedAt = updatedAt;
    }
}
