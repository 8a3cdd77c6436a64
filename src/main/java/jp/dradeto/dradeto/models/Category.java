/*
 * Holds a fixed set of seven categories, each with a numeric id, a slug and string and drawable
 * resources, and looks them up by id or slug. updateCategoriesFromJson matches server entries to
 * these constants by id, rewrites their slug and rebuilds each one's sub-categories. The
 * SubCategory constructor adds each new sub-category to a global index, so the refresh clears that
 * index first.
 */
package jp.dradeto.dradeto.models;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;

import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {
    public static final Category Collect = new Category(16, "collect", R.string.cat_collect, R.drawable.ic_cat_collect);
    public static final Category Explore = new Category(10, "explore", R.string.cat_explore, R.drawable.ic_cat_explore);
    public static final Category Eat = new Category(11, "eat", R.string.cat_eat, R.drawable.ic_cat_eat);
    public static final Category Buy = new Category(14, "buy", R.string.cat_buy, R.drawable.ic_cat_buy);
    public static final Category Travel = new Category(12, "travel", R.string.cat_travel, R.drawable.ic_cat_travel);
    public static final Category Discover = new Category(15, "discover", R.string.cat_discover, R.drawable.ic_cat_discover);
    public static final Category GoodDeal = new Category(13, "good-deal", R.string.cat_gooddeal, R.drawable.ic_cat_gooddeal);

    /**
     * Built lazily by values() in the declaration order below; fromId and fromSlug search it in
     * that order.
     */
    private static ArrayList<Category> mValues;

    public String slug;
    public SparseArray<SubCategory> subCategories;
    public int iconResId;
    public int titleResId;
    public final int id;

    public static final Collection<Category> values() {
        if (mValues == null) {
            mValues = new ArrayList<>(7);
            mValues.add(Collect);
            mValues.add(Explore);
            mValues.add(Eat);
            mValues.add(Buy);
            mValues.add(Travel);
            mValues.add(Discover);
            mValues.add(GoodDeal);
        }
        return mValues;
    }

    public static Category fromId(int id) {
        Category category;
        // values() is called in the loop condition, so mValues is built before the first
        // mValues.get even if values() was never called. Returns null when no constant has the id,
        // e.g. fromId(99).
        for (int i = 0; i < values().size(); i++) {
            category = mValues.get(i);
            if (category.id == id) return category;
        }
        return null;
    }

    public static Category fromSlug(String slug) {
        Category category;
        for (int i = 0; i < values().size(); i++) {
            category = mValues.get(i);
            // Matches against the current slug, which a JSON refresh may have replaced.
            if (category.slug.equals(slug)) return category;
        }
        return null;
    }

    public static void updateCategoriesFromJson(JSONArray categories) {
        // The global sub-category index is emptied first because each SubCategory constructor
        // below appends itself to it.
        SubCategory.values().clear();
        for (int i = 0; i < categories.length(); i++) {
            try {
                JSONObject c = categories.getJSONObject(i);
                final int catId = c.getInt("id");
                final Category category = fromId(catId);
                // Entries whose id matches none of the seven constants are skipped, so this method
                // can't add categories.
                if (category == null) continue;

                category.slug = c.getString("slug");
                // The slug is written and the list cleared before "sub_categories" is read. An
                // entry lacking that array therefore keeps its new slug and ends up with no
                // sub-categories.
                category.subCategories.clear();
                JSONArray subCategories = c.getJSONArray("sub_categories");
                for (int j = 0; j < subCategories.length(); j++) {
                    try {
                        JSONObject sc = subCategories.getJSONObject(j);
                        final int scid = sc.getInt("id");
                        String title = sc.getString("title");
                        String thumbUrl = sc.getString("thumb_url");

                        SubCategory subCategory = new SubCategory(scid, title, thumbUrl, category);
                        // SparseArray.append replaces an earlier entry with the same key, so the
                        // last duplicate sub-category id wins. A malformed sub-category skips only
                        // itself.
                        category.subCategories.append(scid, subCategory);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Category(int id, String slug, int titleResId, int iconResId) {
        this.id = id;
        this.slug = slug;
        this.subCategories = new SparseArray<>();
        this.titleResId = titleResId;
        this.iconResId = iconResId;
    }

    /**
     * Looked up through the app context on every call, so it follows the current locale's
     * resources.
     */
    public String title() {
        return App.getContext().getString(titleResId);
    }
}
