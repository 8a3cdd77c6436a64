/*
 * Provides table-level SQLite access for one record type. A subclass declares its columns in
 * onDefinition and supplies the table name, the database and new records; in return it gets
 * counting, finding, inserting, updating and deleting keyed on the primary field. Reads build
 * records from cursor rows, reusing any record already held in a static cache of weak references,
 * and writes put the record back into that cache. Insert, update and delete run their before and
 * after hooks around the database call and then set the record's dirty flag.
 */
package jp.talvalin.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseModel<TKey, TRecord extends BaseRecord<TKey>> {

    /**
     * Maps each model's runtime class to its records keyed by the key's toString(). Entries are
     * weak references, so a record no longer held elsewhere can be collected; the cleared
     * reference is then dropped by getCache or cleanupObjectCache.
     */
    private static HashMap<Class<?>, HashMap<String, WeakReference<BaseRecord<?>>>> mRecordCache = new HashMap<Class<?>, HashMap<String, WeakReference<BaseRecord<?>>>>();

    /**
     * Filled once by onDefinition in the constructor; the primary field in it drives every
     * key-based query and cache lookup.
     */
    private final FieldSet mFields = new FieldSet();

    /**
     * Remove unreferred cache entries
     */
    public static void cleanupObjectCache() {
        // Keys are collected first and removed after the scan, because removing from a HashMap
        // while iterating its entrySet throws ConcurrentModificationException.
        ArrayList<String> removeKeys = new ArrayList<String>();
        for (HashMap<String, WeakReference<BaseRecord<?>>> records : mRecordCache.values()) {
            removeKeys.clear();
            for (Map.Entry<String, WeakReference<BaseRecord<?>>> entry : records.entrySet()) {
                if (entry.getValue().get() == null) {
                    removeKeys.add(entry.getKey());
                }
            }
            if (0 < removeKeys.size()) {
                cachelogger("CLEANUP", "--", "--");
                for (String key : removeKeys) {
                    records.remove(key);
                }
            }
        }
    }

    /**
     * Remove unreferred cache entries optionally
     * 
     * @param percent
     */
    public static void cleanupObjectCache(float percent) {
        // percent is a probability compared against Math.random(), which lies in [0, 1). For
        // example, 0.1 cleans on about one call in ten, 1 or more cleans on every call, and 0 or
        // less never does.
        if (Math.random() < percent) {
            cleanupObjectCache();
        }
    }

    /**
     * Clear all cache.
     */
    public static void cleanupObjectCacheAll() {
        mRecordCache.clear();
    }

    private static void cachelogger(String type, String klass, String key) {
    }

    /**
     * onDefinition runs while the object is still being constructed. BaseModel's own mFields
     * already exists, but a subclass's field initializers have not run yet.
     */
    public BaseModel() {
        onDefinition(mFields);
    }

    /**
     * Executes a COUNT query with the filter represented by the given parameters.
     * 
     * @param filter
     * @param filterArgs
     * @return
     */
    public int count(String filter, String[] filterArgs) {
        // Counts the key column, so a primary field must have been declared; COUNT(column) skips
        // rows where that column is NULL.
        String[] columns = {
            String.format("COUNT(%1$s)", getKeyField().name)
        };
        Cursor c = null;
        try {
            c = db().query(getTableName(), columns, filter, filterArgs, null, null, null);
            // A COUNT query yields a single row; the zero return covers a cursor that has no row.
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
            return 0;
        } finally {
            // c stays null if the query itself throws, so the close is guarded.
            if (c != null)
                c.close();
        }
    }

    /**
     * Runs onBeforeDelete, deletes the rows matching the record's key, and runs onAfterDelete with
     * whether any row was removed. It then marks the record dirty whatever the outcome.
     */
    public boolean delete(BaseRecord<?> record) {
        @SuppressWarnings("unchecked")
        TRecord typedRecord = (TRecord)record;
        onBeforeDelete(typedRecord);
        int affectedRows = delete(getIdentifierWhereClause(), typedRecord.getIDAsStringArray());
        boolean saved = affectedRows > 0;
        onAfterDelete(typedRecord, saved);
        typedRecord.isDirty(true);
        return saved;
    }

    public int delete(String where, String[] args) {
        return db().delete(getTableName(), where, args);
    }

    /**
     * A record without a key value counts as absent without a query; otherwise its key is bound as
     * text into "key = ?".
     */
    public boolean exists(BaseRecord<?> record) {
        @SuppressWarnings("unchecked")
        TRecord typedRecord = (TRecord)record;
        TKey id = typedRecord.getKeyValue();
        if (id != null) {
            return count(getIdentifierWhereClause(), typedRecord.getIDAsStringArray()) > 0;
        }
        return false;
    }

    public boolean exists(TKey id) {
        if (id != null) {
            return count(getIdentifierWhereClause(), new String[] {
                String.valueOf(id)
            }) > 0;
        }
        return false;
    }

    public List<TRecord> find(final String[] columns,
            final String selection,
            final String[] selectionArgs,
            final String groupBy,
            final String having,
            final String order,
            final String limit) {

        Cursor c = null;
        try {
            c = db().query(getTableName(), columns, selection, selectionArgs, groupBy, having,
                    order, limit);
            List<TRecord> ret = newRecordCollection();
            // A row whose key is already cached refreshes that same object in place, so every
            // holder of it sees the new values. Only uncached rows get a fresh record from
            // newRecord, and each row's record is cached again afterwards.
            while (c.moveToNext()) {
                TRecord record = getCache(c);
                if (record == null) {
                    record = newRecord();
                }
                record.setData(c);
                ret.add(record);
                setCache(record);
            }
            return ret;
        } finally {
            if (c != null)
                c.close();
        }
    }

    public List<TRecord> find(final String selection,
            final String[] selectionArgs,
            final String groupBy,
            final String having,
            final String order,
            final String limit) {
        // null columns selects every column of the table.
        return find(null, selection, selectionArgs, groupBy, having, order, limit);

    }

    public TRecord findById(TKey id) {
        return findById(id, null);
    }

    /**
     * The cache is consulted before the database, so a cached record comes back without any query
     * and columns is then ignored.
     */
    public TRecord findById(TKey id, String[] columns) {
        TRecord ret = getCache(id);
        if (ret == null) {
            ret = findFirst(columns, getIdentifierWhereClause(), new String[] {
                String.valueOf(id)
            });
        }
        return ret;
    }

    /**
     * The id is not applied to a record created here; it carries only whatever newRecord sets up.
     */
    public TRecord findByIdOrNewRecord(TKey id) {
        TRecord found = findById(id);
        if (found == null) {
            found = newRecord();
        }
        return found;
    }

    public TRecord findFirst(final String[] columns,
            final String selection,
            final String[] selectionArgs) {
        TRecord ret = null;
        Cursor c = null;
        try {
            // "0, 1" is SQLite's offset, count form of LIMIT, so at most the first matching row is
            // fetched.
            c = db().query(getTableName(), columns, selection, selectionArgs,
                    null, null, null, "0, 1");
            if (c.moveToFirst()) {
                ret = getCache(c);
                if (ret == null) {
                    ret = newRecord();
                }
                ret.setData(c);
                setCache(ret);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return ret;
    }

    public TRecord findFirst(final String selection, final String[] selectionArgs) {
        return findFirst(null, selection, selectionArgs);
    }

    protected TRecord getCache(Cursor c) {
        TRecord ret = null;
        // The key is read from the current cursor row through the primary field; with no primary
        // field declared, no lookup happens and null is returned.
        Field<?, ?> key = getFields().getPrimaryField();
        if (key != null) {
            @SuppressWarnings("unchecked")
            TKey keyValue = (TKey)key.getValue(c);
            ret = getCache(keyValue);
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    protected TRecord getCache(TKey key) {
        TRecord ret = null;
        String simpleName = getClass().getSimpleName();
        if (key != null) {
            Class<?> myclazz = getClass();
            HashMap<String, WeakReference<BaseRecord<?>>> cache = mRecordCache
                    .get(myclazz);
            if (cache != null) {
                WeakReference<BaseRecord<?>> ref = cache.get(key
                        .toString());
                if (ref != null) {
                    ret = (TRecord)ref.get();
                    if (ret == null) {
                        cache.remove(key.toString());
                    }
                }
            }
            if (ret != null) {
                cachelogger("Loaded", simpleName, key.toString());
            } else {
                cachelogger("None", simpleName, key.toString());
            }
        } else {
            cachelogger("No key", simpleName, "null");
        }
        return ret;
    }

    public FieldSet getFields() {
        return mFields;
    }

    public String getIdentifierWhereClause() {
        // The Field's toString returns its column name, so a key column "id" gives "id = ?".
        return String.format("%1$s = ?", getKeyField());
    }

    public Field<?, ?> getKeyField() {
        return mFields.getPrimaryField();
    }

    public abstract String getTableName();

    /**
     * Hooks run in the order save then insert before the write, and insert then save after it.
     * SQLiteDatabase.insert returns -1 on failure, so success leaves the record clean and failure
     * leaves it dirty. The record is cached either way if it has a key.
     */
    public boolean insert(BaseRecord<?> record) {
        @SuppressWarnings("unchecked")
        TRecord typedRecord = (TRecord)record;
        onBeforeSave(typedRecord);
        onBeforeInsert(typedRecord);
        long id = db().insert(getTableName(), null, typedRecord.toContentValues());
        boolean isComp = id != -1;
        onAfterInsert(typedRecord, isComp);
        onAfterSave(typedRecord, isComp);
        typedRecord.isDirty(isComp == false);
        setCache(typedRecord);
        return isComp;
    }

    /**
     * Subclasses may override this to supply another List type; find fills whatever is returned
     * here.
     */
    public List<TRecord> newRecordCollection() {
        return new ArrayList<TRecord>();
    }

    public abstract TRecord newRecord();

    public void onAfterDelete(TRecord record, boolean status) {
    }

    public void onAfterInsert(TRecord record, boolean status) {
    }

    public void onAfterSave(TRecord record, boolean status) {
    }

    public void onAfterUpdate(TRecord record, boolean status) {
    }

    public void onBeforeDelete(TRecord record) {
    }

    public void onBeforeInsert(TRecord record) {
    }

    public void onBeforeSave(TRecord record) {
    }

    public void onBeforeUpdate(TRecord record) {
    }

    /** Derived classes should declare Fields into the given FieldSet */
    public abstract void onDefinition(FieldSet defs);

    public void onTableCreate(SQLiteDatabase db) {
        // Produces SQL such as "CREATE TABLE items (id integer NOT NULL, name text, PRIMARY
        // KEY(id));". FieldSet throws IllegalStateException when no primary field is set.
        String sql = String.format("CREATE TABLE %s (%s);",
                getTableName(),
                getFields().getDefinitionSQL());
        db.execSQL(sql);
    }

    /**
     * Does nothing by default; a subclass must override it for any schema change between versions.
     */
    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Chooses the operation by a COUNT on the key: an existing row is updated, otherwise a row is
     * inserted. A record with no key value always goes to insert.
     */
    public boolean save(BaseRecord<?> record) {
        if (exists(record)) {
            return update(record);
        }
        return insert(record);
    }

    protected void setCache(TRecord record) {
        if (record != null) {
            Class<?> myclazz = getClass();
            HashMap<String, WeakReference<BaseRecord<?>>> cache = mRecordCache
                    .get(myclazz);
            // The class's map is created on first store, even when the record turns out to have no
            // key and is not stored.
            if (cache == null) {
                cache = new HashMap<String, WeakReference<BaseRecord<?>>>();
                mRecordCache.put(myclazz, cache);
            }
            Object keyValue = record.getKeyValue();
            String key = keyValue != null ? keyValue.toString() : null;
            String simpleName = getClass().getSimpleName();
            if (key != null) {
                cache.put(key, new WeakReference<BaseRecord<?>>(record));
                cachelogger("Stored", simpleName, key);
            } else {
                cachelogger("Failed to Store", simpleName, key);
            }
        }
    }

    /**
     * Same flow as insert, with update hooks. Success means at least one row matched the record's
     * key; a record that matched nothing stays dirty.
     */
    public boolean update(BaseRecord<?> record) {
        @SuppressWarnings("unchecked")
        TRecord typedRecord = (TRecord)record;
        onBeforeSave(typedRecord);
        onBeforeUpdate(typedRecord);
        int affectedRows = db().update(getTableName(), typedRecord.toContentValues(),
                getIdentifierWhereClause(), typedRecord.getIDAsStringArray());
        boolean saved = affectedRows > 0;
        onAfterUpdate(typedRecord, saved);
        onAfterSave(typedRecord, saved);
        typedRecord.isDirty(saved == false);
        setCache(typedRecord);
        return saved;
    }

    /**
     * Every query calls this anew, so the subclass decides which database instance each operation
     * uses.
     */
    public abstract SQLiteDatabase db();
}
