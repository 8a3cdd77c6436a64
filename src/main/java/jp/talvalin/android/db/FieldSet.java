/*
 * Keeps a model's fields in declaration order and tracks which one is the primary key. Records
 * iterate it to read and seed values, and BaseModel uses it to build the CREATE TABLE column list.
 */
package jp.talvalin.android.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FieldSet implements Iterable<Field<?, ?>> {

    private List<Field<?, ?>> mFields = new ArrayList<Field<?, ?>>();

    private Field<?, ?> mPrimaryField;

    public void add(Field<?, ?> field) {
        mFields.add(field);
        // A later primary field replaces an earlier one as the key used in queries and the PRIMARY
        // KEY clause.
        if (field.isPrimaryKey()) {
            primaryField(field);
        }
    }

    public String getDefinitionSQL() {
        StringBuilder defs = new StringBuilder();

        Field<?, ?> field;
        int count = mFields.size();
        for (int ii = 0; ii < count; ii++) {
            field = mFields.get(ii);
            defs.append(field.getDefinitionSQL());
            // Adds a separator after every column but the last.
            if (ii < (count - 1)) {
                defs.append(", ");
            }
        }

        // For example, fields id and name give "id integer, name text, PRIMARY KEY(id)".
        if (mPrimaryField != null) {
            defs.append(", PRIMARY KEY(");
            defs.append(mPrimaryField.name);
            defs.append(")");
        } else {
            throw new IllegalStateException("Primary filed not set yet.");
        }

        return defs.toString();
    }

    public Field<?, ?> getPrimaryField() {
        return mPrimaryField;
    }

    @Override
    public Iterator<Field<?, ?>> iterator() {
        return mFields.iterator();
    }

    public void primaryField(Field<?, ?> field) {
        mPrimaryField = field;
    }

    public void unique(Field<?, ?>... fields) {
        // TODO: Not implemented yet.
        throw new RuntimeException("Not implemented yet.");
    }

}
