/*
 * Keeps a global registry of tags keyed by id, which the JSON update replaces as a whole;
 * Post.Record.tagObjects resolves ids through fromId.
 */
package jp.dradeto.dradeto.models;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tag {
    public final int id;
    public final String title;

    private static SparseArray<Tag> mTags;

    public static void updateTagsFromJson(JSONArray tags) {
        // Clearing first means tags absent from the new array vanish. An entry missing "id" or
        // "title" is skipped, and for a repeated id the last entry is kept.
        Tag.values().clear();
        for (int i = 0; i < tags.length(); i++) {
            try {
                JSONObject c = tags.getJSONObject(i);
                final int id = c.getInt("id");
                final String title = c.getString("title");

                final Tag tag = new Tag(id, title);
                Tag.values().append(id, tag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static SparseArray<Tag> values() {
        if (mTags == null) {
            mTags = new SparseArray<>();
        }
        return mTags;
    }

    public static Tag fromId(int id) {
        // Returns null for unknown ids, and tagObjects drops those.
        return values().get(id, null);
    }

    public Tag(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
