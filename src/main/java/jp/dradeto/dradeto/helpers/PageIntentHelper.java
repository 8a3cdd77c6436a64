/*
 * Classifies a page intent by its extras and resolves its category. Missing int extras read as 0
 * and count as absent. Home is whichever intent has none of the other markers set.
 */
package jp.dradeto.dradeto.helpers;

import android.content.Intent;

import jp.dradeto.dradeto.models.Category;
import jp.dradeto.dradeto.models.SubCategory;

public class PageIntentHelper {

    public static boolean isCategory(Intent intent) {
        return 0 < intent.getIntExtra("category", 0);
    }
    public static boolean isSubCategory(Intent intent) {
        return 0 < intent.getIntExtra("sub_category", 0);
    }
    public static boolean isTag(Intent intent) {
        return 0 < intent.getIntExtra("tag", 0);
    }
    public static boolean isSearch(Intent intent) {
        // Search is marked by a String stored under the same "tag" key that isTag reads as an int;
        // an int read of a String extra gives the default 0, so isTag is then false.
        return intent.getStringExtra("tag") != null;
    }
    public static boolean isPost(Intent intent) {
        return 0 < intent.getIntExtra("post_id", 0);
    }
    public static boolean isHome(Intent intent) {
        return !PageIntentHelper.isCategory(intent) &&
                !PageIntentHelper.isSubCategory(intent) &&
                !PageIntentHelper.isTag(intent) &&
                !PageIntentHelper.isPost(intent) &&
                !PageIntentHelper.isSearch(intent);
    }

    /**
     * A category id takes precedence over a sub category id; a sub category resolves to its
     * parent, and null comes back when neither applies or the sub category lookup returns null.
     */
    public static Category getCategory(Intent intent) {
        if(isCategory(intent)) {
            int catId = intent.getIntExtra("category",0);
            return Category.fromId(catId);
        }
        else if(isSubCategory(intent)) {
            int subCatId = intent.getIntExtra("sub_category", 0);
            SubCategory sc = SubCategory.fromId(subCatId);
            if(sc != null) {
                return sc.category;
            }
        }

        return null;
    }


}
