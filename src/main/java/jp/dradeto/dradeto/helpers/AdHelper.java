/*
 * Fetches ad data per ad slot and hands it to AdViews. Slots are keyed by a container id and a
 * slot id in a two-level SparseArray of AdDataLoader tasks. load reuses the slot's task, or
 * creates one and enqueues it on the TaskRunner; a finished task gives its result to the view at
 * once, while an unfinished one gets a listener that does so on success. With no network, load
 * instead picks a random entry from the "offline_ads" array in the stored app metadata, or hides
 * the view. AdData holds the parsed image and link URIs and reports view and click events to
 * AppTrackingHelper.
 */
package jp.dradeto.dradeto.helpers;

import android.net.Uri;
import android.util.SparseArray;

import jp.talvalin.android.concurrent.HttpCachedImageLoader;
import jp.talvalin.java.concurrent.TaskRunner;
import jp.talvalin.java.concurrent.task.Task;
import jp.talvalin.java.concurrent.task.TaskStateObserver;
import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AppConfig;
import jp.dradeto.dradeto.widget.AdView;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdHelper
{
    /**
     * Runs the enqueued AdDataLoader tasks; results come back through task listeners.
     */
    private TaskRunner<AdData> mRunner;
    /**
     * Outer key is the container id and inner key is the slot id, so one container can hold
     * several slots.
     */
    private SparseArray<SparseArray<AdDataLoader>> mTasks;

    public AdHelper()
    {
        mRunner = new TaskRunner<AdData>();
        mTasks  = new SparseArray<SparseArray<AdDataLoader>>();
    }

    public void addLoader(int containerId, int slotId, AdDataLoader loader)
    {
        // The loader is queued before it is recorded, so every recorded loader has already been
        // handed to the runner.
        mRunner.enqueue(loader);

        SparseArray<AdDataLoader> container = mTasks.get(containerId, null);

        if (container == null)
        {
            container = new SparseArray<AdDataLoader>();
            mTasks.put(containerId, container);
        }

        container.put(slotId, loader);
    }

    public void clear(int containerId)
    {
        // Only forgets the container's loaders so the next load fetches afresh; it does not touch
        // the runner or tasks already queued.
        mTasks.delete(containerId);
    }

    public AdDataLoader getLoader(int containerId, int slotId)
    {
        SparseArray<AdDataLoader> container = mTasks.get(containerId, null);

        if (container != null)
        {
            return container.get(slotId, null);
        }

        return null;
    }

    public synchronized void load(int containerId, int slotId, Type type, int regionId, AdView view)
    {
        if (App.hasNetworkConnectionNow())
        {
            AdDataLoader loader;

            // Lookup and creation happen under one lock, so two calls for the same container and
            // slot share a single loader and a single request.
            synchronized (mTasks)
            {
                loader = getLoader(containerId, slotId);

                if (loader == null)
                {
                    loader = new AdDataLoader(type, regionId);
                    addLoader(containerId, slotId, loader);
                }
            }

            // The finished check and the listener registration are made while holding the loader's
            // monitor.
            synchronized (loader)
            {
                if (loader.isFinished())
                {
                    AdData data = loader.getResult();

                    if (view != null)
                    {
                        view.setAdData(data);
                    }

                }
                else
                {
                    // Only the success callback is overridden, so the view is updated only when
                    // the fetch succeeds.
                    loader.addTaskStateListener(new TaskStateObserver<AdData>()
                    {
                        @Override
                        public void onTaskSuccessed(AdData data, Task<AdData> task)
                        {
                            if (view != null)
                            {
                                view.setAdData(data);
                            }

                        }
                    });
                }
            }
        }
        else if (view != null)
        {
            // Offline, as online, there is nothing to show without a view.
            if (hasOfflineAd())
            {
                // A random entry is chosen on each call, so repeated offline loads can show
                // different ads.
                JSONObject addata = getOfflineAdMetadata();
                try {
                    AdData data = new AdData(addata, type);
                    view.setAdData(data);
                } catch (JSONException e) {
                    view.hide();
                    e.printStackTrace();
                }
            }
            else
            {
                view.hide();
            }
        }
    }

    public boolean hasOfflineAd()
    {
        JSONArray ads = getAllOfflineAdMetadata();
        return (ads != null && ads.length() > 0);
    }

    public JSONObject getOfflineAdMetadata()
    {
        JSONArray ads = getAllOfflineAdMetadata();
        JSONObject offlineAdMetadata = null;
        if (ads != null && ads.length() > 0)
        {
            // Math.random is in [0, 1), so with 3 ads the product lies in [0, 3) and truncates to
            // index 0, 1 or 2.
            int index = (int) (Math.random() * ads.length());
            offlineAdMetadata = getOfflineAdMetadata(index);
        }
        return offlineAdMetadata;
    }

    public JSONObject getOfflineAdMetadata(int index)
    {
        JSONArray ads = getAllOfflineAdMetadata();
        // Returns null when there is no array, when the index is past the end, or when the entry
        // is not a JSON object.
        if (ads != null && index < ads.length())
        {
            try {
                return ads.getJSONObject(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public JSONArray getAllOfflineAdMetadata()
    {
        JSONObject metadata = App.Preference().getMetadata();
        // optJSONArray yields null when the key is missing or not an array, which callers treat as
        // having no offline ads.
        return (metadata == null) ? null : metadata.optJSONArray("offline_ads");
    }

    public void bulkPreLoadOfflineAdImage()
    {
        JSONArray ads = getAllOfflineAdMetadata();
        if (ads != null)
        {
            int len = ads.length();
            // The image is requested with null callbacks, so nothing is notified when it loads.
            HttpCachedImageLoader.LoadImageCallbacks emptyCallback = null;
            for(int i = 0; i < len; i++)
            {
                JSONObject ad = getOfflineAdMetadata(i);
                if (ad != null)
                {
                    // optString returns an empty string for a missing key, and such entries are
                    // skipped.
                    String imageUriString = ad.optString("image_url");
                    if (!StringUtils.isEmpty(imageUriString))
                    {
                        Uri imageUri = Uri.parse(imageUriString);
                        App.ImageLoader().loadImage(imageUri, AppConfig.ImageResizeOptionForAd(), emptyCallback);
                    }
                }
            }
        }
    }

    private class AdDataLoader extends Task<AdData>
    {
        private Type mType;
        private int mRegionId;

        public AdDataLoader(Type type, int regionId)
        {
            super();
            mType = type;
            mRegionId = regionId;
        }

        @Override
        public AdData process() throws Exception
        {
            // Runs on the runner's thread. getJSONObject throws when the response has no "ad"
            // object, and that exception fails the task.
            JSONObject json = App.API().getAdMeta(mType, mRegionId).getJSONObject("ad");
            return new AdData(json, mType);
        }
    }

    /**
     * Each constant carries the slug that toString returns; the slug is sent to the API and
     * appears in tracking labels.
     */
    public static enum Type
    {
            DetailA("detail-a"),
            ListA("list-a"),
            ListB("list-b"),;

        String mSlug;

        Type(String slug)
        {
            this.mSlug = slug;
        }

        @Override
        public String toString()
        {
            return mSlug;
        }
    }

    public static class AdData
    {
        public final Type type;
        public final Uri imageUri;
        public final Uri linkUrl;

        /**
         * volatile so a flag set on one thread is seen by trackView calls on other threads.
         */
        private volatile boolean mIsSentImp;

        public AdData(JSONObject data, Type type) throws JSONException
        {
            // A missing or empty "image_url" or "link_url" leaves the matching URI null rather
            // than parsing an empty string.
            String uriString = data.optString("image_url");
            if (!StringUtils.isEmpty(uriString))
            {
                imageUri = Uri.parse(uriString);
            }
            else
            {
                imageUri = null;
            }

            uriString = data.optString("link_url");
            if (!StringUtils.isEmpty(uriString))
            {
                linkUrl = Uri.parse(uriString);
            }
            else
            {
                linkUrl = null;
            }

            this.type = type;

            mIsSentImp = false;
        }

        public void trackView()
        {
            if (!mIsSentImp)
            {
                // The flag is set after the event is sent, so later calls on this instance skip
                // sending.
                AppTrackingHelper.eventAdView(this);
                mIsSentImp = true;
            }
        }

        public void trackClick()
        {
            AppTrackingHelper.eventAdClick(this);
        }
    }
}
