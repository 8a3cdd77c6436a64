/*
 * Keeps a global registry of regions keyed by id, which the JSON update replaces as a whole and
 * fromId queries.
 */
package jp.dradeto.dradeto.models;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region {
    public final int id;
    public final String title;

    private static SparseArray<Region> mRegions;

    public static void updateRegionsFromJson(JSONArray regions) {
        // The old entries are dropped before parsing, so regions missing from the new array
        // disappear. An entry without "id" or "title" is skipped, and for a repeated id the last
        // entry is kept.
        Region.values().clear();
        for (int i = 0; i < regions.length(); i++) {
            try {
                JSONObject c = regions.getJSONObject(i);
                final int id = c.getInt("id");
                final String title = c.getString("title");

                final Region region = new Region(id, title);
                Region.values().append(id, region);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static SparseArray<Region> values() {
        if (mRegions == null) {
            mRegions = new SparseArray<>();
        }
        return mRegions;
    }

    public static Region fromId(int id) {
        // Returns null for any id not loaded, including before the first update.
        return values().get(id, null);
    }

    public Region(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
