/*
 * Maps server JSON onto database-backed post records with a fixed field set. The single Post
 * instance declares its fields in onDefinition and creates Record objects bound to itself.
 * Record.setData copies a JSON object into those fields, and updateOrCreate chains lookup by id,
 * setData and save. A post is treated as bookmarked when a row with its id exists in this model's
 * table. tagObjects resolves tag ids through the Tag registry, so that registry must be loaded
 * first.
 */
package jp.dradeto.dradeto.models;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.talvalin.android.db.Field;
import jp.talvalin.android.db.FieldSet;
import jp.dradeto.dradeto.AppModel;
import jp.dradeto.dradeto.AppRecord;
import jp.dradeto.dradeto.helpers.DateHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post extends AppModel<Integer, Post.Record> {
    public static final String TABLE = "posts";

    /**
     * Holder idiom: the instance is created when getInstance first loads this class, and the JVM's
     * class-initialization lock guards that step.
     */
    private static class SingletonHolder {
        private static final Post instance = new Post();
    }

    public static Post getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * This is an inner class, so each record keeps its Post model, which model() and
     * isBookmarked() use.
     */
    public class Record extends AppRecord<Integer> {
        public boolean belongsToCategory(String catSlug) {
            final Category cat = Category.fromSlug(catSlug);
            if (cat != null) {
                // Category ids are stored as strings, so the numeric id is turned into text for
                // comparison. For example, slug "eat" gives id 11, which matches the element "11".
                // An unknown slug returns false.
                for (String id : categories()) {
                    if (id.equals(cat.id + "")) return true;
                }
            }

            return false;
        }

        public String[] categories() {
            return get(Categories);
        }

        public JSONArray contents() {
            return get(Contents);
        }

        public Date createdAt() {
            return get(CreatedAt);
        }

        public String description() {
            return get(Description);
        }

        public boolean hasThumbUrl() {
            Uri uri = thumbUrl();
            // A null Uri and an empty one both count as no thumbnail.
            return uri != null && !"".equals(uri.toString());
        }

        public int id() {
            return get(ID);
        }

        public boolean isDisplayAd() {
            return get(IsDisplayAd);
        }

        public boolean isIncludingVideo() {
            return get(IsIncludingVideo);
        }

        public boolean isNew() {
            long nowTime = new Date().getTime();
            long postTime = createdAt().getTime();
            // 5 * 24 * 60 * 60 * 1000 is 432,000,000 ms (five days), which fits in an int. A post
            // is new if it was created less than five days before now.
            return nowTime - (5 * 24 * 60 * 60 * 1000) < postTime;
        }

        public boolean isBookmarked() {
            // Queried from the database on every call.
            return Post.this.isBookmarked(id());
        }

        @Override
        public AppModel<?, ?> model() {
            return Post.this;
        }

        public int numViews() {
            return get(NumViews);
        }

        /**
         * Keys are the field names. Both arrays are parsed before any set call, so a missing or
         * malformed "categories" or "tags" throws with the record unchanged. A failure in a later
         * set call leaves the fields set before it already written. The two boolean flags become
         * false when absent and contents becomes null. NumViews is not set, so it keeps the
         * record's prior value.
         */
        @Override
        public void setData(JSONObject data) throws JSONException {
            // categories
            JSONArray array = data.getJSONArray(Categories.name);
            int len = array.length();
            String[] categories = new String[len];
            for (int i = 0; i < len; ++i) {
                categories[i] = array.getString(i);
            }

            // tags
            array = data.getJSONArray(Tags.name);
            // Unlike categories, which are read as strings, tag ids are read with getInt.
            len = array.length();
            Integer[] tags = new Integer[len];
            for (int i = 0; i < len; ++i) {
                tags[i] = array.getInt(i);
            }

            set(ID, data.getInt(ID.name));
            set(PublishBegin, DateHelper.parseByISO8061_Ja(data.getString(PublishBegin.name)));
            set(PublishEnd, DateHelper.parseByISO8061_Ja(data.getString(PublishEnd.name)));
            set(Title, data.getString(Title.name));
            set(Description, data.getString(Description.name));
            set(ThumbUrl, Uri.parse(data.getString(ThumbUrl.name)));
            set(Categories, categories);
            set(Tags, tags);
            set(IsIncludingVideo, data.optBoolean(IsIncludingVideo.name, false));
            set(IsDisplayAd, data.optBoolean(IsDisplayAd.name, false));
            set(CreatedAt, DateHelper.parseByISO8061_Ja(data.getString(CreatedAt.name)));
            set(UpdatedAt, DateHelper.parseByISO8061_Ja(data.getString(UpdatedAt.name)));
            set(Contents, data.optJSONArray(Contents.name));
        }

        public Integer[] tags() {
            return get(Tags);
        }

        public Tag[] tagObjects() {
            Integer[] tagIds = tags();
            ArrayList<Tag> tags = new ArrayList<>(tagIds.length);
            for (int i = 0; i < tagIds.length; ++i) {
                // Ids missing from the Tag registry are dropped, so the result can be shorter than
                // tags(). It is empty if no tags have been loaded.
                Tag tag = Tag.fromId(tagIds[i]);
                if (tag != null) tags.add(tag);
            }
            Tag[] objs = new Tag[tags.size()];
            return tags.toArray(objs);
        }

        public Uri thumbUrl() {
            return get(ThumbUrl);
        }

        public String title() {
            return get(Title);
        }

        public Date updatedAt() {
            return get(UpdatedAt);
        }
    }

    /**
     * Builds unsaved records from the JSON array and appends them to into, or to a new list when
     * into is null, then returns that list. A malformed element is skipped, so the list can grow
     * by fewer than data.length() items.
     */
    public static List<Post.Record> parseRecordCollection(JSONArray data, List<Post.Record> into) {
        if (into == null) into = new ArrayList<>();
        int len = data.length();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject p = data.getJSONObject(i);
                Record post = Post.getInstance().newRecord();
                post.setData(p);

                into.add(post);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return into;
    }

    private Post() {
        super();
    }

    /**
     * Only the "id" key is read; the returned record is not filled from data.
     */
    public Record findByIdOrNewRecord(JSONObject data) throws JSONException {
        int id = data.getInt(ID.name);
        return findByIdOrNewRecord(id);
    }

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Record newRecord() {
        return new Record();
    }

    @Override
    public void onDefinition(FieldSet fields) {
        fields.add(ID);
        fields.add(PublishBegin);
        fields.add(PublishEnd);
        fields.add(Title);
        fields.add(Description);
        fields.add(ThumbUrl);
        fields.add(Categories);
        fields.add(Tags);
        fields.add(IsIncludingVideo);
        fields.add(IsDisplayAd);
        fields.add(NumViews);
        fields.add(CreatedAt);
        fields.add(UpdatedAt);
        fields.add(Contents);
        fields.primaryField(ID);
    }

    /**
     * Replaces the fields setData writes and saves right away. A JSONException from setData is
     * thrown before save, so nothing is written.
     */
    public Record updateOrCreate(JSONObject json) throws JSONException {
        int id = json.getInt(ID.name);
        Record post = findByIdOrNewRecord(id);
        post.setData(json);
        post.save();
        return post;
    }

    public void removeAll() {
        delete(null, null);
    }

    /**
     * A post counts as bookmarked exactly when findById finds a row with that id in this table.
     */
    public boolean isBookmarked(int postId) {
        return findById(postId) != null;
    }

    /**
     * Each field's name is also the JSON key that setData reads.
     */
    public static final Field.Integer ID = new Field.Integer("id", 0);
    public static final Field.Date PublishBegin = new Field.Date("publish_begin", new Date());
    public static final Field.Date PublishEnd = new Field.Date("publish_end", new Date());
    public static final Field.String Title = new Field.String("title", "");
    public static final Field.String Description = new Field.String("description", "");
    public static final Field.Uri ThumbUrl = new Field.Uri("thumb_url", null);
    public static final Field.StringArray Categories = new Field.StringArray("categories", null);
    public static final Field.IntegerArray Tags = new Field.IntegerArray("tags", null);
    public static final Field.Boolean IsIncludingVideo = new Field.Boolean("is_including_video", false);
    public static final Field.Boolean IsDisplayAd = new Field.Boolean("is_display_ad", true);
    public static final Field.Integer NumViews = new Field.Integer("num_views", 0);
    public static final Field.Date CreatedAt = new Field.Date("created_at", new Date());
    public static final Field.Date UpdatedAt = new Field.Date("updated_at", new Date());
    public static final Field.JSONArray Contents = new Field.JSONArray("contents", null);
}
