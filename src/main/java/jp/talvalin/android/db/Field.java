/*
 * Describes one table column: its name, default value, SQL type and constraints, and how its value
 * is read from a cursor row and written into ContentValues. Each nested subclass fixes the Java
 * type and its stored form: booleans as 0/1, dates as epoch milliseconds, and arrays and JSON as
 * text. The TSelf parameter lets the chained NOT_NULL, PRIMARY and UNIQUE calls return the
 * concrete subclass. Field keeps identity equality, so a record finds a value only through the
 * same Field instance it was stored under.
 */
package jp.talvalin.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;

public abstract class Field<TValue, TSelf> {

    // Column types.
    public interface ColumnType {
        public static final java.lang.String BLOB = "blob";
        public static final java.lang.String INTEGER = "integer";
        public static final java.lang.String REAL = "real";
        public static final java.lang.String TEXT = "text";
    }

    public static class Boolean extends Field<java.lang.Boolean, Boolean> {

        public Boolean(java.lang.String colname_, boolean defaultValue_) {
            super(colname_, defaultValue_);
        }

        @Override
        public java.lang.String getColumnType() {
            return ColumnType.INTEGER;
        }

        @Override
        public java.lang.Boolean getValue(Cursor c) {
            // Any nonzero integer reads as true.
            return c.getInt(c.getColumnIndex(name)) != 0;
        }

        @Override
        public void setValueTo(ContentValues values, BaseRecord<?> record) {
            java.lang.Boolean v = record.get(this);
            // A missing value is not written, as for Date.
            if (v != null) {
                values.put(name, java.lang.Integer.valueOf(v.booleanValue() ? 1 : 0));
            }
        }
    }

    public static class Date extends Field<java.util.Date, Date> {

        public Date(java.lang.String colname_, java.util.Date defaultValue_) {
            super(colname_, defaultValue_);
        }

        @Override
        public java.lang.String getColumnType() {
            return ColumnType.INTEGER;
        }

        @Override
        public java.util.Date getValue(Cursor c) {
            // The column holds milliseconds since the epoch, as written by setValueTo below.
            return new java.util.Date(c.getLong(c.getColumnIndex(name)));
        }

        @Override
        public void setValueTo(ContentValues values, BaseRecord<?> record) {
            java.util.Date v = record.get(this);
            if (v != null) {
                values.put(name, v.getTime());
            }
        }

    }

    public static class Integer extends Field<java.lang.Integer, Integer> {

        public Integer(java.lang.String colname_, java.lang.Integer defaultValue_) {
            super(colname_, defaultValue_);
        }

        @Override
        public java.lang.String getColumnType() {
            return ColumnType.INTEGER;
        }

        @Override
        public java.lang.Integer getValue(Cursor c) {
            return c.getInt(c.getColumnIndex(name));
        }

        @Override
        public void setValueTo(ContentValues values, BaseRecord<?> record) {
            java.lang.Integer v = record.get(this);
            // Unlike Date, a null value is still put, which stores SQL NULL in the column.
            values.put(name, v);
        }
    }

    public static class IntegerArray extends Field<java.lang.Integer[], IntegerArray> {

        public IntegerArray(java.lang.String colname_, java.lang.Integer[] defaultValue_) {
            super(colname_, defaultValue_);
        }

        @Override
        public java.lang.String getColumnType() {
            return ColumnType.INTEGER;
        }

        @Override
        public java.lang.Integer[] getValue(Cursor c) {
            java.lang.String v = c.getString(c.getColumnIndex(name));
            // Stored as comma-separated text, for example "3,14,15" becomes {3, 14, 15}; an empty
            // column reads as an empty array.
            if (TextUtils.isEmpty(v)) {
                return new java.lang.Integer[0];
            }
            // Integer.valueOf throws NumberFormatException on any piece that is not a plain
            // decimal, such as " 2" in "1, 2" or the empty piece in "1,,2".
            java.lang.String[] split = v.split(",");
            java.lang.Integer[] ret = new java.lang.Integer[split.length];
            for (int ii = 0; ii < split.length; ii++) {
                ret[ii] = java.lang.Integer.valueOf(split[ii]);
            }
            return ret;
        }

        @Override
        public void setValueTo(ContentValues values, BaseRecord<?> record) {
            java.lang.Integer[] v = record.get(this);
            // A missing value is not written, as for Date.
            if (v == null) return;

            StringBuilder sb = new StringBuilder();
            // Each element is unboxed, so a null element throws NullPointerException.
            for (int i : v) {
                sb.append(i).append(",");
            }
            // Removes the trailing comma; an empty array is stored as empty text.
            java.lang.String result = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";

            values.put(name, result);
        }
    }

    public static class JSONArray extends Field<org.json.JSONArray, JSONArray> {

        public JSONArray(java.lang.String colname_, org.json.JSONArray defaultValue_) {
            super(colname_, defaultValue_);
        }

        @Override
        public java.lang.String getColumnType() {
            return ColumnType.TEXT;
        }

        @Override
        public org.json.JSONArray getValue(Cursor c) {
            org.json.JSONArray ret = null;
            java.lang.String v = c.getString(c.getColumnIndex(name));
            // Empty text yields null, and so does unparsable text: its JSONException is only
            // printed.
            if (TextUtils.isEmpty(v) == false) {
                try {
                    ret = new org.json.JSONArray(v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }

        @Override
        public void setValueTo(ContentValues values, BaseRecord<?> record) {
            org.json.JSONArray v = record.get(this);
            if (v != null) {
                values.put(name, v.toString());
            }
        }
    }

    public static class JSONObject extends Field<org.json.JSONObject, JSONObject> {

        public JSONObject(java.lang.String colname_, org.json.JSONObject defaultValue_) {
            super(colname_, defaultValue_);
        }

        @Override
        public java.lang.String getColumnType() {
            return ColumnType.TEXT;
        }

        @Override
        public org.json.JSONObject getValue(Cursor c) {
            org.json.JSONObject ret = null;
            java.lang.String v = c.getString(c.getColumnIndex(name));
            // Same rule as JSONArray: empty or unparsable text gives null.
            if (TextUtils.isEmpty(v) == false) {
                try {
                    ret = new org.json.JSONObject(v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }

        @Override
        public void setValueTo(ContentValues values, BaseRecord<?> record) {
            org.json.JSONObject v = record.get(this);
            if (v != null) {
                values.put(name, v.toString());
            }
        }
    }

    public static class String extends Field<java.lang.String, String> {

        public String(java.lang.String colname_, java.lang.String defaultValue_) {
            super(colname_, defaultValue_);
        }

        @Override
        public java.lang.String getColumnType() {
            return ColumnType.TEXT;
        }

        @Override
        public java.lang.String getValue(Cursor c) {
            return c.getString(c.getColumnIndex(name));
        }

        @Override
        public void setValueTo(ContentValues values, BaseRecord<?> record) {
            java.lang.String v = record.get(this);
            values.put(name, v);
        }
    }

    public static class StringArray extends Field<java.lang.String[], StringArray> {

        public StringArray(java.lang.String colname_, java.lang.String[] defaultValue_) {
            super(colname_, defaultValue_);
        }

        @Override
        public java.lang.String getColumnType() {
            return ColumnType.TEXT;
        }

        @Override
        public java.lang.String[] getValue(Cursor c) {
            java.lang.String[] ret = null;
            // Stored as JSON array text such as ["a","b"]. Unlike the JSON fields, empty or
            // unparsable text yields an empty array rather than null.
            java.lang.String v = c.getString(c.getColumnIndex(name));
            if (TextUtils.isEmpty(v) == false) {
                try {
                    org.json.JSONArray array = new org.json.JSONArray(v);
                    ret = new java.lang.String[array.length()];
                    for (int ii = 0, len = ret.length; ii < len; ii++) {
                        ret[ii] = array.getString(ii);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ret = new java.lang.String[0];
                }
            } else {
                ret = new java.lang.String[0];
            }
            return ret;
        }

        @Override
        public void setValueTo(ContentValues values, BaseRecord<?> record) {
            java.lang.String[] v = record.get(this);
            // A missing value is not written, as for Date.
            if (v == null) return;
            // Writes the array in the JSON form that getValue parses back.
            org.json.JSONArray array = new org.json.JSONArray();
            for (int ii = 0, len = v.length; ii < len; ii++) {
                array.put(v[ii]);
            }
            values.put(name, array.toString());
        }
    }

    public static class Uri extends Field<android.net.Uri, Uri> {

        public Uri(java.lang.String colname_, android.net.Uri defaultValue_) {
            super(colname_, defaultValue_);
        }

        @Override
        public java.lang.String getColumnType() {
            return ColumnType.TEXT;
        }

        @Override
        public android.net.Uri getValue(Cursor c) {
            android.net.Uri ret = null;
            java.lang.String str = c.getString(c.getColumnIndex(name));
            // Empty text yields null rather than an empty Uri.
            if (TextUtils.isEmpty(str) == false) {
                ret = android.net.Uri.parse(str);
            }
            return ret;
        }

        @Override
        public void setValueTo(ContentValues values, BaseRecord<?> record) {
            android.net.Uri v = record.get(this);
            if (v != null) {
                values.put(name, v.toString());
            }
        }
    }

    /**
     * setDefaultValue puts this same instance into each new record, so a mutable default such as a
     * JSONObject is shared by every record that took it.
     */
    public final TValue defaultValue;

    public final java.lang.String name;

    private boolean mUnique;

    private boolean mIsNotNull = false;

    private boolean mIsPrimaryKey = false;

    public Field(java.lang.String colname_, TValue defaultValue_) {
        name = colname_;
        defaultValue = defaultValue_;
    }

    public abstract java.lang.String getColumnType();

    public java.lang.String getDefinitionSQL() {
        // For example, new Field.String("name", null).NOT_NULL().UNIQUE() gives "name text NOT
        // NULL UNIQUE". The primary key is not marked here; FieldSet appends the PRIMARY KEY
        // clause.
        return java.lang.String.format("%1$s %2$s%3$s%4$s", name, getColumnType(),
                isNotNull() ? " NOT NULL" : "",
                isUnique() ? " UNIQUE" : "");
    }

    public abstract TValue getValue(Cursor c);

    public boolean isNotNull() {
        return mIsNotNull;
    }

    public boolean isPrimaryKey() {
        return mIsPrimaryKey;
    }

    public boolean isUnique() {
        return mUnique;
    }

    @SuppressWarnings("unchecked")
    public TSelf NOT_NULL() {
        // Affects only the CREATE TABLE text; set and save do not check for null.
        mIsNotNull = true;
        return (TSelf) this;
    }

    @SuppressWarnings("unchecked")
    public TSelf PRIMARY() {
        // Must be called before FieldSet.add, which checks isPrimaryKey only at that moment.
        mIsPrimaryKey = true;
        return (TSelf) this;
    }

    public void setDefaultValue(BaseRecord<?> record) {
        record.set(this, defaultValue);
    }

    public void setValueTo(BaseRecord<?> record, Cursor cursor) {
        // Goes through record.set, so a value equal to the current one leaves the dirty flag
        // untouched; BaseRecord.setData calls this for each field.
        record.set(this, getValue(cursor));
    }

    public abstract void setValueTo(ContentValues values,
            BaseRecord<?> record);

    @Override
    public java.lang.String toString() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public TSelf UNIQUE() {
        mUnique = true;
        return (TSelf) this;
    }
}
