/*
 * Represents a sub-category; every instance joins a global index by id when it is constructed, and
 * fromId reads that index.
 */
package jp.dradeto.dradeto.models;

import android.util.SparseArray;

public class SubCategory {
    public final int id;
    public String title;
    public String thumbUrl;
    public Category category;

    private static SparseArray<SubCategory> mValues;

    public static SparseArray<SubCategory> values() {
        if (mValues == null) mValues = new SparseArray<>();
        return mValues;
    }

    public static SubCategory fromId(int id) {
        return values().get(id, null);
    }

    public SubCategory(int id, String title, String thumbUrl, Category category) {
        this.id = id;
        this.title = title;
        this.thumbUrl = thumbUrl;
        this.category = category;
        // Registration happens as a side effect of construction, so any new SubCategory becomes
        // visible to fromId.
        values().append(id, this);
    }
}
