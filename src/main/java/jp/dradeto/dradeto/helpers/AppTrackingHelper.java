/*
 * Sends screen views and events to Google Analytics through EasyTracker. Each public method builds
 * a path, either from the current language code or from an Intent through App.Uri().toPath, then
 * calls gaiView or gaiEvent. These build the hit map with MapBuilder and pass it to gaiSend, and
 * each hit is also logged whenever the app is not in RELEASE mode. Hits are dropped when App has
 * no Context.
 */
package jp.dradeto.dradeto.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Map;

import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.models.Category;

public class AppTrackingHelper
{
    private static void log(String text)
    {
        // Keeps analytics logging out of release builds.
        if (!App.modeIs(App.Mode.RELEASE))
        {
            Log.i(AppTrackingHelper.class.getSimpleName(), text);
        }
    }

    private static void gaiSend(Map<String, String> params)
    {
        Context context = App.getContext();
        if (context != null)
        {
            EasyTracker tracker = EasyTracker.getInstance(context);
            tracker.send(params);
        }
    }

    private static void gaiView(String screenName)
    {
        // "&cd" is the Analytics screen-name parameter, so the path becomes the reported screen.
        Map<String, String> params = MapBuilder.createAppView()
                .set("&cd", screenName)
                .build();

        gaiSend(params);
        log("view: " + screenName);
    }

    private static void gaiEvent(String category, String action, String label)
    {
        // Events without an explicit value are sent with value 0.
        gaiEvent(category, action, label, 0);
    }

    private static void gaiEvent(String category, String action, String label, long type)
    {
        Map<String, String> params = MapBuilder.createEvent(category, action, label, type)
                .build();

        gaiSend(params);
        log(String.format("event: %1$s | %2$s | %3$s | %4$s", category, action, label, Long.valueOf(type)));
    }

    public static void viewPage(Intent intent)
    {
        // Page 1 means toPath adds no page segment.
        viewPage(intent, 1);
    }

    public static void viewPage(Intent intent, int page)
    {
        String path = App.Uri().toPath(intent, page);
        gaiView(path);
    }

    public static void viewSubCategoryMenu(Category category)
    {
        String lang = App.Locale().getLanguageCode();
        String path = String.format("/%1$s/%2$s/sub_categories", lang, category.slug);
        gaiView(path);
    }

    public static void viewBookamrkMenu()
    {
        String lang = App.Locale().getLanguageCode();
        String path = String.format("/%1$s/bookmarks", lang);
        gaiView(path);
    }

    public static void eventBookamrkAdd(Intent pageIntent)
    {
        String path = App.Uri().toPath(pageIntent, 1);
        gaiEvent("bookmark", "add", path);
    }

    public static void eventPageShare(Intent pageIntent)
    {
        String path = App.Uri().toPath(pageIntent, 1);
        gaiEvent("share", "android", path);
    }

    public static void eventAdView(AdHelper.AdData ad)
    {
        String label = getAdLabelString(ad);
        gaiEvent("ad", "view", label);
    }

    public static void eventAdClick(AdHelper.AdData ad)
    {
        String label = getAdLabelString(ad);
        gaiEvent("ad", "click", label);
    }


    public static String getAdLabelString(AdHelper.AdData ad)
    {
        // Takes the last segment of the image path: an image path "/img/banner.png" on a ListA ad
        // gives the label "/ad/list-a/banner.png".
        String[] fragments =  ad.imageUri.getPath().split("/");
        String filename = fragments[fragments.length - 1];
        return String.format("/ad/%1$s/%2$s", ad.type.toString(), filename);
    }

    public static void viewFunctionList()
    {
        String lang = App.Locale().getLanguageCode();
        String path = String.format("/%1$s/functions", lang);
        gaiView(path);
    }

    public static void viewDentaku()
    {
        String lang = App.Locale().getLanguageCode();
        String path = String.format("/%1$s/dentaku", lang);
        gaiView(path);
    }
}
