// Stands in for the ActiveAndroid ORM library's Model base class: a row of the subclass's table,
// saved with ContentValues and loaded from a Cursor over android.database.sqlite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {

    /** Row id, null until the row is first saved or when not loaded from the database. */
    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts a new row, or updates this object's row once it has an id.
     */
    public final void save() {
        Cache.TableInfo info = Cache.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : info.fields) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null)
                    values.putNull(name);
                else if (value instanceof String)
                    values.put(name, (String) value);
                else if (value instanceof Double)
                    values.put(name, (Double) value);
                else if (value instanceof Integer)
                    values.put(name, (Integer) value);
                else
                    values.put(name, (Long) value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (mId == null) {
            // insertOrThrow throws on a failed insert. The library's save calls insert, which
            // gives -1, and returns the id; this save returns nothing.
            mId = ActiveAndroid.getDatabase().insertOrThrow(info.getTableName(), null, values);
        } else {
            ActiveAndroid.getDatabase().update(info.getTableName(), values, "Id = ?", new String[]{mId.toString()});
        }
    }

    /**
     * Reads every row of the cursor into a new instance of the type, then closes the cursor. Used
     * by SQLiteUtils.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> load(Class<? extends Model> type, Cursor cursor) {
        Cache.TableInfo info = Cache.getTableInfo(type);
        List<T> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Model model = type.getDeclaredConstructor().newInstance();
                model.mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
                for (Field field : info.fields) {
                    // A column the row lacks throws here; the library skips such a field.
                    int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                    Class<?> fieldType = field.getType();
                    if (fieldType == String.class)
                        field.set(model, cursor.getString(index));
                    else if (fieldType == double.class)
                        field.setDouble(model, cursor.getDouble(index));
                    else if (fieldType == int.class)
                        field.setInt(model, cursor.getInt(index));
                    else
                        field.setLong(model, cursor.getLong(index));
                }
                list.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }
}
