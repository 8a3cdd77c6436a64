/*
 * Builds SQL fragments for IN clauses whose bound values come from record IDs. The ID array and
 * the placeholder count have to match in size.
 */
package jp.dradeto.dradeto.helpers;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import jp.talvalin.android.db.BaseRecord;

public class SQLHelper {

    public static <TKey> String[] getIDs(BaseRecord<TKey>[] records) {
        return getIDs(Arrays.asList(records));
    }
    public static <TKey> String[] getIDs(List<BaseRecord<TKey>> records) {
        String[] ids = new String[records.size()];
        for(int index=0;index<records.size();index++) {
            ids[index] = String.valueOf( records.get(index).getID());
        }
        return ids;
    }

    public static String makeINPlaceholder(String colname, int size) {
        // Example: ("id", 3) gives "id IN (?, ?, ?)"; size 0 gives "id IN ()".
        return String.format("%1$s IN (%2$s)", colname, makePlaceholder(size));
    }
    public static String makePlaceholder(int size) {
        // A negative size throws NegativeArraySizeException.
        String[] placeholder = new String[size];
        Arrays.fill(placeholder, "?");
        return TextUtils.join(", ", placeholder);
    }
}
