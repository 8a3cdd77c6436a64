/*
 * Starts a MetaDataLoader when created, with itself as the callback. Only onLoadingSuccess and
 * onLoadingFailed act, and each of them ends the activity. Data from a successful load is put in
 * memory, saved to preferences and used to preload offline ad images before the result is set.
 */
package jp.dradeto.dradeto.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AsyncLoader;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.loaders.MetaDataLoader;

import org.json.JSONObject;

/**
 * Downloads the metadata on first launch, stores it, and finishes with RESULT_OK, or
 * RESULT_CANCELED when no data came back or the load failed.
 */
public class SetupActivity extends FragmentActivity implements AsyncLoader.LoaderCallbacks<JSONObject> {

    private MetaDataLoader mMetaDataLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        // A new loader starts on every onCreate, so a recreated activity loads again.
        mMetaDataLoader = new MetaDataLoader();
        mMetaDataLoader.setLoaderCallbacks(this);
        mMetaDataLoader.start();
    }

    public void onLoadingStart() {
    }

    public void onLoadingProgress() {
    }

    @Override
    public void onLoadingSuccess(JSONObject data) {
        int resultCode = RESULT_OK;

        // Null data counts as a failure, and nothing is stored.
        if (data != null) {
            App.resetMetadata(data);
            App.Preference().putMetadata(data);
            App.AD().bulkPreLoadOfflineAdImage();
        } else {
            resultCode = RESULT_CANCELED;
        }

        // No Intent is returned, so the caller only gets the result code.
        setResult(resultCode, null);
        finish();
    }

    @Override
    public void onLoadingFailed(Exception e) {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    @Override
    public void onLoadingFinally() {
    }

    @Override
    public void onLoadingCanceled() {
    }

}
