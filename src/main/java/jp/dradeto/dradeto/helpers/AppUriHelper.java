/*
 * Converts between the app's navigation Intents and site paths and URLs. toPath builds
 * "/<lang>/..." from an intent's extras (a post, or region, then one of sub-category, category,
 * tag or search, then order and page), and toUrl prefixes the site host. toIntent parses a URI's
 * path segments back into the same extras, or builds an ACTION_VIEW intent for external hosts,
 * with isInternalLink deciding which. Both directions rely on the App.Locale() language code and
 * on Category and SubCategory lookups.
 */
package jp.dradeto.dradeto.helpers;

import android.content.Intent;
import android.net.Uri;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AppAPI;
import jp.dradeto.dradeto.models.Category;
import jp.dradeto.dradeto.models.SubCategory;

import org.apache.commons.lang3.StringUtils;

public class AppUriHelper
{
    public String toSimplePath(Intent intent)
    {
        // Only the post id is used: language "en" with post_id 42 gives "/en/article/42.html", and
        // without a post id the path is just "/en/".
        String path;
        String lang = App.Locale().getLanguageCode();

        if (lang == null)
        {
            path = null;
        }
        else
        {
            int postId = intent.getIntExtra("post_id", 0);

            path = String.format("/%1$s/", lang);

            if (postId > 0)
            {
                path += "article/" + postId + ".html";
            }

        }

        return path;
    }

    public String toSimpleUrl(Intent intent)
    {
        return "http://www.travel-portal.example" + toSimplePath(intent);
    }

    public String toPath(Intent intent, int page)
    {
        String path;
        String lang = App.Locale().getLanguageCode();

        if (lang == null)
        {
            path = null;
        }
        else
        {
            // Missing extras default to 0 or null, and the checks below treat those as absent.
            int regionId = intent.getIntExtra("region", 0);
            int postId = intent.getIntExtra("post_id", 0);
            int tagId = intent.getIntExtra("tag", 0);
            int categoryId = intent.getIntExtra("category", 0);
            int subCategoryId = intent.getIntExtra("sub_category", 0);
            String search = intent.getStringExtra("search");
            String orderBy = intent.getStringExtra("orderby");

            path = String.format("/%1$s/", lang);

            // A post path ignores every other extra.
            if (postId > 0)
            {
                path += "article/" + postId + ".html";
            }
            else
            {
                if (regionId > 0)
                {
                    path += "region/" + regionId + "/";
                }

                // Only one filter goes in, taken in order of priority: sub-category, then
                // category, then tag, then search. For example, sub-category 12 under slug "food"
                // gives "food/12/".
                if (subCategoryId > 0)
                {
                    SubCategory sc = SubCategory.fromId(subCategoryId);

                    if (sc != null)
                    {
                        path += sc.category.slug + "/" + sc.id + "/";
                    }

                }
                else if (categoryId > 0)
                {
                    Category c = Category.fromId(categoryId);

                    if (c != null)
                    {
                        path += (c.slug + "/");
                    }

                }
                else if (tagId > 0)
                {
                    path += "tag/" + tagId + "/";
                }
                else if (search != null)
                {
                    // Encoding keeps spaces and slashes in the query from splitting path segments;
                    // toIntent decodes it back.
                    search = URLEncoder.encode(search);
                    path += "search/" + search + "/";
                }

                // From page 2 on, the order and page are both appended: region 3, tag 7,
                // "popular", page 2 gives "/en/region/3/tag/7/popular/2/". On page 1 only the
                // popular order is written.
                if (2 <= page)
                {
                    path += orderBy + "/" + page + "/";
                }
                else
                {
                    if (AppAPI.OrderBy.popular.toString().equals(orderBy))
                    {
                        path += orderBy + "/";
                    }
                }

            }

        }

        return path;
    }

    public String toUrl(Intent intent)
    {
        return "http://www.travel-portal.example" + toPath(intent, 1);
    }

    public Intent toIntent(Uri uri)
    {
        Intent intent = new Intent();

        List<String> path = uri.getPathSegments();

        // URIs with another host become a plain view intent for the URI itself.
        if (!isInternalLink(uri))
        {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
        }
        else if (path.size() == 3 && "article".equals(path.get(1)))
        {
            // "/en/article/42.html" splits into [en, article, 42.html]; the text before the first
            // dot gives 42. A non-numeric id throws NumberFormatException.
            int postId = Integer.valueOf(path.get(2).split("\\.")[0]);

            intent.putExtra("post_id", postId);
        }
        else
        {
            // offset shifts the later indices past a "region/<id>" prefix; segment 0, the
            // language, is never read.
            int offset = 0;

            // Reads index 2 only when the path has it.
            if (3 <= path.size() && "region".equals(path.get(1)))
            {
                String regionIdString = path.get(2);
                int regionId = Integer.valueOf(regionIdString);
                intent.putExtra("region", regionId);

                offset = 2;
            }

            if (path.size() > offset + 1)
            {
                if (path.size() > offset + 2 && "tag".equals(path.get(offset + 1)))
                {
                    int tagId = Integer.valueOf(path.get(offset + 2));
                    intent.putExtra("tag", tagId);
                }
                else if (path.size() > offset + 2 && "search".equals(path.get(offset + 1)))
                {
                    String searchText = URLDecoder.decode(path.get(offset + 2));
                    intent.putExtra("search", searchText);
                }
                else
                {
                    // Anything else is read as a category slug: [en, food, 12] gives sub_category
                    // 12 when "food" is a known slug, while [en, food] gives category only.
                    String catSlug = path.get(offset + 1);
                    Category cat = Category.fromSlug(catSlug);

                    if (cat != null)
                    {
                        // A numeric segment after the category slug is read as the sub-category id;
                        // an order word such as "popular" is not.
                        if (offset + 3 <= path.size() && StringUtils.isNumeric(path.get(offset + 2)))
                        {
                            int subCatId = Integer.valueOf(path.get(offset + 2));
                            intent.putExtra("sub_category", subCatId);
                        }

                        // The category is stored only when no sub-category was found, matching
                        // toPath, where a sub-category takes precedence.
                        if (!intent.hasExtra("sub_category"))
                        {
                            intent.putExtra("category", cat.id);
                        }

                    }

                }

            }

        }

        return intent;
    }

    public boolean isInternalLink(Uri uri)
    {
        boolean isInternal;

        Uri siteUri = Uri.parse("http://www.travel-portal.example/");
        String host = uri.getHost();

        // Relative URIs with no host count as internal.
        if (StringUtils.isEmpty(host))
        {
            isInternal = true;
        }
        else
        {
            isInternal = host.equals(siteUri.getHost());
        }

        return isInternal;
    }

}
