/*
 * Wraps the app's backend calls as blocking HTTP GET requests that return JSON. Each public method
 * starts from getDefaultRequestData, which adds language, device id, the fixed OS string "android"
 * and the version code. The method then adds its own parameters, logs the full URL outside release
 * mode and hands the request to HttpUtils.get. Failures reach the caller as the declared
 * ErrorResultException, except that getAdMeta parses the body itself and returns null when that
 * parse fails.
 */
package jp.dradeto.dradeto;

import android.os.Bundle;
import android.util.Log;

import jp.talvalin.java.http2.ErrorResultException;
import jp.talvalin.java.http2.HttpUtils;
import jp.talvalin.java.http2.RequestData;
import jp.dradeto.dradeto.helpers.AdHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAPI {

    /**
     * Static, so it applies to every instance; logging still needs a non-release App mode as well
     * (see __).
     */
    private static boolean logging = true;

    /**
     * Sent as the version code parameter on every request through getDefaultRequestData.
     */
    int mVersionCode;

    public AppAPI(int version) {
        mVersionCode = version;
    }

    /**
     * Logs at error level, tagged with the class's simple name, only when the static flag is on
     * and App is not in RELEASE mode.
     */
    private void __(String message) {
        if (logging && !App.modeIs(App.Mode.RELEASE)) {
            Log.e(getClass().getSimpleName(), message);
        }
    }

    /**
     * Callback contract for running these blocking calls elsewhere: one of success or failure,
     * then finally; no method here calls it.
     */
    public static interface AsyncRequestHandler<TData> {
        public void onRequestSuccessed(TData data);
        public void onRequestFailed(Exception e);
        public void onRequestFinally();
    }

    /**
     * Constants are lowercase because toString() returns the constant name, and findPosts sends
     * that name as the orderby value.
     */
    public static enum OrderBy {
        latest,
        popular;
    }

    /**
     * Request parameter names and JSON keys shared with the backend.
     */
    public static interface Fields {

        public static final String Type                 = "type";
        public static final String Lang                 = "lang";
        public static final String VersionCode          = "version_code";
        public static final String DeviceId             = "device_id";
        public static final String DeviceOS             = "device_os";
        public static final String MoreNewerAt          = "more_newer_at";
        public static final String PostsPerPage         = "posts_per_page";
        public static final String Page                 = "page";
        public static final String Posts                = "posts";
        public static final String Post                 = "post";
        public static final String Infomraitons         = "informations";
        public static final String ID                   = "id";
        public static final String Title                = "title";
        public static final String Caption              = "caption";
        public static final String Content              = "content";
        public static final String ThumbUrl             = "thumb_url";
        public static final String ThumbHeight          = "thumb_height";
        public static final String ThumbWidth           = "thumb_width";
        public static final String ImageUrl             = "image_url";
        public static final String ImageHeight          = "image_height";
        public static final String ImageWidth           = "image_width";
        public static final String Kawases              = "kawase";
        public static final String OfflineAds           = "offline_ads";
        public static final String Ad                   = "ad";
        public static final String Url                  = "url";
        public static final String LinkUrl              = "link_url";
        public static final String Tax                  = "tax";
        public static final String Point                = "point";
        public static final String Rate                 = "rate";
        public static final String CurrencyCode         = "currency_code";
        public static final String UpdatedAt            = "updated_at";
        public static final String RequestAt            = "request_at";
        public static final String Regions              = "regions";
        public static final String Region               = "region";
        public static final String Tags                 = "tags";
        public static final String Tag                  = "tag";
        public static final String Categories           = "categories";
        public static final String SubCategories        = "sub_categories";
        public static final String Category             = "category";
        public static final String SubCategory          = "sub_category";
        public static final String Slug                 = "slug";
        public static final String Value                = "value";
        public static final String Search               = "search";
        public static final String OrderBy              = "orderby";
        public static final String PostID               = "post_id";
        public static final String NumAllPages          = "num_all_pages";

        /**
         * A date pattern for updated-at values rather than a key: slash-separated date and 24-hour
         * time.
         */
        public static final String UpdatedAtDateFormat  = "yyyy/MM/dd HH:mm:ss";

    }

    /**
     * Reads the Bundle with literal keys that match the Fields values, so callers must use those
     * same strings.
     */
    public JSONObject findPosts(Bundle params) throws ErrorResultException {

        // Page defaults to 1 and posts per page to 0; both are always sent, while the filters
        // below are sent only when positive.
        int page = params.getInt("page", 1);
        int postsPerPage = params.getInt("posts_per_page", 0);
        int region = params.getInt("region", 0);
        int category = params.getInt("category", 0);
        int subCategory = params.getInt("sub_category", 0);
        // No default is given here, so Bundle.getInt returns 0 when the key is missing and the tag
        // filter is left out.
        int tag = params.getInt("tag");
        String search = params.getString("search");
        String orderby  = params.getString("orderby");

        RequestData namedEntries = getDefaultRequestData();

        namedEntries.add(Fields.Page, page);
        namedEntries.add(Fields.PostsPerPage, postsPerPage);
        if (region > 0) namedEntries.add(Fields.Region, region);
        if (category > 0) namedEntries.add(Fields.Category, category);
        if (subCategory > 0) namedEntries.add(Fields.SubCategory, subCategory);
        if (tag > 0) namedEntries.add(Fields.Tag, tag);
        // Trims the search text and leaves it out when it is blank; for example, "  cake " is sent
        // as "cake", and "   " is not sent.
        if (search != null && !search.trim().isEmpty()) namedEntries.add(Fields.Search, search.trim());
        // A caller-supplied orderby is sent as given; without one, "latest" is sent, from
        // OrderBy.latest.toString().
        if (orderby != null) {
            namedEntries.add(Fields.OrderBy, orderby);
        } else {
            namedEntries.add(Fields.OrderBy, OrderBy.latest.toString());
        }


        String url = AppConfig.ENDPOINT_URL + "/posts.php";
        // Builds the query string only for this log line; HttpUtils.get receives the RequestData
        // itself.
        __("POSTS: " + url + "?" + namedEntries.toQueryParams());

        // JSONBuilder makes HttpUtils return the parsed JSONObject directly.
        JSONObject response = HttpUtils.get(
                url,
                namedEntries,
                HttpUtils.JSONBuilder
        );
        return response;
    }

    /**
     * Sends only the post id on top of the defaults; no check is made that the id is positive.
     */
    public JSONObject findRelatedPosts(int postId) throws ErrorResultException {

        RequestData namedEntries = getDefaultRequestData();

        namedEntries.add(Fields.PostID, postId);

        String url = AppConfig.ENDPOINT_URL + "/related_posts.php";
        __("RELATED POSTS: " + url + "?" + namedEntries.toQueryParams());

        JSONObject response = HttpUtils.get(
                url,
                namedEntries,
                HttpUtils.JSONBuilder
        );
        return response;
    }

    /**
     * Adds the timestamp string as given, with no check or formatting, so the caller must supply
     * the form the backend expects.
     */
    public JSONObject findInformations(String moreNewerAt) throws ErrorResultException {

        RequestData namedEntries = getDefaultRequestData();
        namedEntries.add(Fields.MoreNewerAt, moreNewerAt);

        String url = AppConfig.ENDPOINT_URL + "/informations.php";
        __("INFOS: " + url + "?" + namedEntries.toQueryParams());

        JSONObject response = HttpUtils.get(
                url,
                namedEntries,
                HttpUtils.JSONBuilder
        );
        return response;
    }

    /**
     * Each call creates a fresh RequestData, so parameters added by one request method never carry
     * over into another.
     */
    private RequestData getDefaultRequestData() {
        RequestData params = new RequestData();
        // Reads the App locale and preference singletons, so App must be set up before any request
        // is made.
        params.add(Fields.Lang, App.Locale().getLanguageCode());
        params.add(Fields.DeviceId, App.Preference().getDeviceId());
        params.add(Fields.DeviceOS, "android");
        params.add(Fields.VersionCode, mVersionCode);
        return params;
    }

    /**
     * Sends only the default parameters.
     */
    public JSONObject getMetadata() throws ErrorResultException {

        RequestData namedEntries = getDefaultRequestData();

        String url = AppConfig.ENDPOINT_URL + "/metadata.php";
        __("META: " + url + "?" + namedEntries.toQueryParams());

        JSONObject response = HttpUtils.get(
                url,
                namedEntries,
                HttpUtils.JSONBuilder
        );
        return response;
    }

    /**
     * Same parameters as findRelatedPosts, sent to a different path.
     */
    public JSONObject getPost(int postId) throws ErrorResultException {

        RequestData namedEntries = getDefaultRequestData();

        namedEntries.add(Fields.PostID, postId);

        String url = AppConfig.ENDPOINT_URL + "/post.php";
        __("POST: " + url + "?" + namedEntries.toQueryParams());

        JSONObject response = HttpUtils.get(
                url,
                namedEntries,
                HttpUtils.JSONBuilder
        );
        return response;
    }

    public JSONObject getAdMeta(AdHelper.Type type, int regionId) throws ErrorResultException {

        RequestData namedEntries = getDefaultRequestData();

        // The ad type is added as the enum value itself; how it appears in the query depends on
        // RequestData.
        namedEntries.add(Fields.Type, type);
        // Region is sent only for positive ids, so 0 or a negative id requests ads with no region.
        if (regionId > 0) {
            namedEntries.add(Fields.Region, regionId);
        }

        String url = AppConfig.ENDPOINT_URL + "/ad.php";
        __("AD META: " + url + "?" + namedEntries.toQueryParams());

        // Fetches the raw body as a String, unlike the other methods, so this method does its own
        // JSON parsing.
        String response = HttpUtils.get(
                url,
                namedEntries,
                HttpUtils.StringBuilder
        );
        JSONObject json = null;
        // A body that is not valid JSON only prints the stack trace and returns null, so callers
        // must handle a null result as well as ErrorResultException.
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
