/*
 * Holds one row's values as a map from Field to value, with a dirty flag, and hands persistence to
 * the model its subclass returns. Values are read from a cursor or seeded from field defaults
 * through the model's FieldSet. On writes, only fields present in the map are sent. save and
 * delete empty the whole shared model cache around their database work.
 */
package jp.talvalin.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;

public abstract class BaseRecord<TKey> {

    private boolean mIsDirty = true;

    private HashMap<Field<?, ?>, Object> mValues;

    /**
     * model() is called during construction, so a subclass's model() must work before its own
     * constructor body has run.
     */
    public BaseRecord() {
        mValues = new HashMap<Field<?, ?>, Object>();
        setDefaultValues();
        this.isDirty(true);
    }

    public BaseRecord(Cursor c) {
        mValues = new HashMap<Field<?, ?>, Object>();
        setData(c);
        this.isDirty(false);
    }

    public boolean delete() {
        boolean ret = model().delete(this);
        // Clears the cached records of every model, not just this record's.
        BaseModel.cleanupObjectCacheAll();
        return ret;
    }

    @SuppressWarnings("unchecked")
    public <TValue, TSelf> TValue get(final Field<TValue, TSelf> field) {
        return (TValue)mValues.get(field);
    }

    /**
     * @param field
     * @param nullValue return this value in case mValues does not have any value
     * @return
     */
    @SuppressWarnings("unchecked")
    public <TValue, TSelf> TValue get(final Field<TValue, TSelf> field,
            TValue nullValue) {
        // A stored null is told apart from a missing entry: a field holding null returns null, not
        // nullValue.
        return mValues.containsKey(field)
                ? (TValue)mValues.get(field)
                : nullValue;
    }

    public TKey getID() {
        return (TKey)get(model().getKeyField());
    }

    public String[] getIDAsStringArray() {
        return new String[] {
            String.valueOf(this.getID())
        };
    }

    @SuppressWarnings("unchecked")
    public <TValue> TValue getKeyValue() {
        return (TValue)get(model().getFields().getPrimaryField());
    }
    
    public boolean has(final Field<?, ?> field) {
        return mValues.containsKey(field);
    }

    public boolean isDirty() {
        return mIsDirty;
    }

    protected void isDirty(boolean dirty_) {
        mIsDirty = dirty_;
    }

    public boolean isExists() {
        return model().exists(this);
    }

    public abstract BaseModel<?, ?> model();

    public boolean save() {
        BaseModel.cleanupObjectCacheAll();
        return model().save(this);
    }

    public <TType, TSelf> void set(final Field<TType, TSelf> field,
            TType value) {
        TType oldValue = get(field);

        // Stores only on a change by equals. Setting null over a missing entry stores nothing, so
        // has() stays false. Arrays compare by identity, so a new array with the same items still
        // counts as a change and marks the record dirty.
        if ((oldValue == null && value != null)
                || (oldValue != null && !oldValue.equals(value))) {
            mValues.put(field, value);
            this.isDirty(true);
        }
    }

    @SuppressWarnings("unchecked")
    public final void setData(Cursor c) {
        Field<?, ?> field;
        for (Iterator<?> iter = model().getFields().iterator(); iter.hasNext();) {
            field = (Field<?, ?>)iter.next();
            field.setValueTo(this, c);
        }
    }

    public void setDefaultValues() {
        Field<?, ?> field;
        for (Iterator<?> iter = model().getFields().iterator(); iter.hasNext();) {
            field = (Field<?, ?>)iter.next();
            field.setDefaultValue(this);
        }
    }

    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        toContentValues(values);
        return values;
    }

    public final void toContentValues(ContentValues values) {
        // Only fields with an entry in the map are written, so a field never set is left out of
        // the insert or update entirely.
        for (Iterator<?> iter = mValues.keySet().iterator(); iter.hasNext();) {
            Field<?, ?> key = (Field<?, ?>)iter.next();
            key.setValueTo(values, this);
        }
    }

}
