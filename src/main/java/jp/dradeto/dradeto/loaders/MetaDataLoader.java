/*
 * Attempts a metadata refresh when online and stores it in preferences, then always returns the
 * stored copy. If the fetch fails, the error is only logged and the previously stored value is
 * returned.
 */
package jp.dradeto.dradeto.loaders;

import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AsyncLoader;

import org.json.JSONObject;

public class MetaDataLoader extends AsyncLoader<JSONObject> {

    @Override
    public JSONObject loadInBackground() {
        if(App.hasNetworkConnectionNow()) {
            try {
                JSONObject data = App.API().getMetadata();
                App.Preference().putMetadata(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return App.Preference().getMetadata();
    }
}
