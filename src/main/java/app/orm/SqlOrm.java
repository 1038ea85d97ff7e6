/*
 * Maps annotated fields of plain objects to and from rows of one app-private SQLite database by
 * reflection. save walks the model's class and its superclasses, turns FieldMarker fields into
 * ContentValues named by the field name or NamedFieldMarker, and uses FieldHint fields as a lookup
 * key to choose between update and insert, in a table named after the class's simple name.
 * queryList runs raw SQL and builds one model per row through populateFromCursor and
 * setFieldFromCursor, which reverse the same type mapping, including Base64 for FieldFlag fields
 * and Gson JSON for other types. All database access goes through getDatabase, which caches the
 * connection in a static field, while repairUtf8 is a separate byte-level string transform.
 */
package app.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import app.annotations.FieldFlag;
import app.annotations.FieldHint;
import app.annotations.FieldMarker;
import app.annotations.NamedFieldMarker;

import com.cylanex.sharedPreferences.Settings;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SqlOrm {

    /**
     * Lookup tables indexed by seqLength, the number of continuation bytes after a lead byte (1 to
     * 3); index 0 is never read, because a seqLength of 0 moves on to the next byte before any
     * table access.
     */
    public static byte leadBytes[] = { (byte)0xC0, (byte)0xC0, (byte)0xE0,
            (byte)0xF0 };
    public static byte contBytes[] = { (byte)0x80, (byte)0x80, (byte)0xA0,
            (byte)0x90 };
    public static byte fixBytes[] = { (byte)0xBF, (byte)0xBF, (byte)0xDF,
            (byte)0xEF };

    /**
     * Connection shared by every method here; getDatabase sets it once, and nothing in this class
     * closes or resets it.
     */
    public static SQLiteDatabase database;

    // Steps every character down by one code point, working directly on the UTF-8 bytes.
    public static String repairUtf8(String utf8) {
        try {
            // Works on the UTF-8 bytes in place from left to right: "b" becomes "a", and "é" (C3
            // A9) becomes "è" (C3 A8), because only the last byte of a sequence is lowered when it
            // needs no borrow.
            byte[] sb = utf8.getBytes("UTF-8");

            for (int i = 0; i < sb.length; i++) {
                // seqLength counts the continuation bytes after a lead byte, found by testing the
                // lead's high bits from widest to narrowest so that a wider pattern is not taken
                // for a shorter one.
                int seqLength = 0;
                if ((sb[i] & 0xf0) == 0xf0)
                    seqLength = 3;
                else if ((sb[i] & 0xe0) == 0xe0)
                    seqLength = 2;
                else if ((sb[i] & 0xc0) == 0xc0)
                    seqLength = 1;
                else {
                    // Single bytes (ASCII or stray continuation bytes) are lowered directly; a
                    // continuation byte at the bottom of its range, 0x80, wraps to 0xBF and
                    // borrows one from the byte before it.
                    if ((sb[i] & 0xff) == 0x80) {
                        sb[i] = (byte)(0xBF);
                        sb[i-1]--;
                    }
                    else
                        sb[i]--;
                    continue;
                }

                // f stays true only while every continuation byte visited wrapped from 0x80 to
                // 0xBF, meaning the borrow ran all the way back to the lead byte.
                boolean f = true;
                // Walks from the last continuation byte back toward the lead, like decrementing a
                // multi-digit number, and stops at the first byte that is not 0x80; the first
                // continuation byte is replaced by fixBytes instead of wrapping when it equals
                // contBytes for this length.
                for (int j = seqLength; j > 0; j--) {
                    if (j == 1 && (sb[i + j] & 0xff) == (contBytes[seqLength] & 0xff)) {
                        sb[i + j] = fixBytes[seqLength];
                    }
                    else {
                        if ((sb[i + j] & 0xff) != 0x80) {
                            f = false;
                            sb[i + j]--;
                            break;
                        }
                        sb[i + j] = (byte)(0xBF);

                    }
                }
                // Moves past the continuation bytes so that the outer loop's increment lands on
                // the next sequence; i now points at the last continuation byte, which is why the
                // lines below use i - seqLength.
                i = i + seqLength;

                // When the borrow reached the lead and the lead's masked high bits match leadBytes
                // for this length, the lead byte is dropped and the array shrinks by one; i steps
                // back by one to stay aligned with the shifted bytes.
                if ( (f && (0xf0 & sb[i - seqLength]) == (leadBytes[seqLength] & 0xff)) ) {
                    byte[] targetArray = new byte[sb.length -1];
                    int u = 0;
                    for (int k = 0; k < sb.length; k++) {
                        //skip element to remove
                        if (k != (i - seqLength)) {
                            targetArray[u++] = sb[k];
                        }
                    }
                    sb = targetArray;
                    i--;
                }
            }

            // Rebuilds the string from the changed bytes; if the encoding were unsupported, the
            // empty catch returns utf8 as it was passed in.
            utf8 = new String(sb, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
        }
        return utf8;
    }


    /**
     * Reads one column into one field and does nothing when the cursor has no column called name;
     * the cursor must already sit on a row. Any conversion or reflection error is swallowed, and
     * the field keeps its previous value.
     */
    public static void setFieldFromCursor(Field f, Object source, Cursor cursor, String name) {
        int col = cursor.getColumnIndex(name);
        if (col < 0) return;
        f.setAccessible(true);
        FieldFlag fieldFlag = f.getAnnotation(FieldFlag.class);
        try {
            Object val = null;
            // String fields and object fields marked FieldFlag hold Base64 (NO_WRAP) text of UTF-8
            // bytes, mirroring save; unflagged values are read as stored.
            if (f.getType() == String.class) {
                if (fieldFlag == null)
                    val = cursor.getString(col);
                else
                    val = new String(Base64.decode(cursor.getString(col), Base64.NO_WRAP), "UTF-8");
            } else if (f.getType() == int.class) {
                val = cursor.getInt(col);
            } else if (f.getType() == double.class) {
                val = cursor.getDouble(col);
            } else if (f.getType() == float.class) {
                val = cursor.getFloat(col);
            } else if (f.getType() == long.class) {
                val = cursor.getLong(col);
            } else if (f.getType() == short.class) {
                val = cursor.getShort(col);
            } else if (f.getType() == boolean.class) {
                // save stores a boolean as 1 or 0
                val = cursor.getInt(col) != 0;
            } else if (f.getType() == byte[].class) {
                val = cursor.getBlob(col);
                f.set(source, val);
                return;
            } else {
                // Any other field type is read as JSON text and rebuilt by Gson into the field's
                // declared type, matching the gson.toJson branch in save.
                String json = "";
                if (fieldFlag == null)
                    json = cursor.getString(col);
                else
                    json = new String(Base64.decode(cursor.getString(col), Base64.NO_WRAP), "UTF-8");
                Gson gson = new Gson();
                val = gson.fromJson(json, f.getType());
            }
            f.set(source, val);
        } catch (Exception pd) {
        }

    }

    /**
     * Opens or creates the database bname12 in mode 0 on the first call and reuses that connection
     * afterwards, so the name check runs only on that first open. Failures are swallowed, so the
     * result is null if opening fails.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        try {
            if (database == null) {
                database = context.openOrCreateDatabase("bname12", 0, null);
                checkPreferenceBookingNumber(context);
            }
        } catch (Throwable t) {
        }
        return database;
    }

    public static void checkPreferenceBookingNumber(Context context) {
        // Keeps one stored database name under the key built from
        // Settings.getMd5Hash("LAST_DBNAMEE"); when that value differs from bname12, the database
        // under the stored name is deleted and bname12 is recorded, so later runs skip the
        // deletion.
        String last_booking_code = Settings.getSetting(Settings.getMd5Hash("LAST_DBNAMEE"), "bname12", context);
        if (!last_booking_code.equals("bname12")) {
            try {
                // The delete comes before setSetting because the old name is read from the setting
                // again here; with the order swapped, the read would return bname12 and delete the
                // database just opened.
                context.deleteDatabase(Settings.getSetting(Settings.getMd5Hash("LAST_DBNAMEE"), "bname12", context));
            } catch (Throwable t) {
            }
            try {
                Settings.setSetting(Settings.getMd5Hash("LAST_DBNAMEE"), "bname12", context);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Fills the model from the cursor's current row without moving the cursor. Fields are visited
     * from the model's own class up through each superclass, and only FieldMarker fields are read,
     * by the column name from NamedFieldMarker or else the field name; a failing field is logged
     * and the others continue.
     */
    public static void populateFromCursor(Context context, Object model, Cursor cursor) {
        try {
            Class classes = model.getClass();
            ContentValues values = new ContentValues();
            do {
                Field[] stack = classes.getDeclaredFields();
                for (Field field : stack) {
                    try {
                        try {
                            field.setAccessible(true);
                        } catch (Exception e) {
                        }
                        FieldMarker annot = field.getAnnotation(FieldMarker.class);
                        if (annot == null)
                            continue;
                        String name = field.getName();
                        NamedFieldMarker namedFieldMarker = field.getAnnotation(NamedFieldMarker.class);
                        if (namedFieldMarker != null)
                        {
                            name = namedFieldMarker.name();
                        }
                        setFieldFromCursor(field, model, cursor, name);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                classes = classes.getSuperclass();
            } while (classes != null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Returns true when a row was updated or inserted. ignores lists columns dropped before an
     * update; excludes, when non-empty, names the only columns an update writes. Neither one
     * applies to an insert.
     */
    public static boolean save(Context context, Object model, boolean update, String[] ignores, String... excludes) {
        try {
            Class classes = model.getClass();
            ContentValues values = new ContentValues();
            // hintfields holds FieldHint values as strings keyed by column name; these form the
            // WHERE clause that finds an existing row.
            HashMap<String, String> hintfields = new HashMap<String, String>();
            Gson gson = new Gson();
            do {
                Field[] stack = classes.getDeclaredFields();
                for (Field field : stack) {
                    try {
                        try {
                            field.setAccessible(true);
                        } catch (Exception e) {
                        }
                        FieldFlag fieldFlag = field.getAnnotation(FieldFlag.class);
                        FieldMarker annot = field.getAnnotation(FieldMarker.class);
                        // name is replaced by NamedFieldMarker only inside the FieldMarker branch,
                        // so a FieldHint field without FieldMarker is matched by its Java field
                        // name.
                        String name = field.getName();
                        if (annot != null) {
                            NamedFieldMarker namedFieldMarker = field.getAnnotation(NamedFieldMarker.class);
                            if (namedFieldMarker != null)
                                name = namedFieldMarker.name();
                            Object val = null;
                            // A field that fails to convert is left out of values without logging,
                            // while the other fields still go in.
                            try {
                                Class classType = field.getType();
                                if (classType == String.class) {
                                    val = field.get(model);
                                    if (fieldFlag != null)
                                        val = new String(Base64.encode(((String) val).getBytes(), Base64.NO_WRAP));
                                    values.put(name, (String) val);
                                } else if (field.getType() == int.class) {
                                    values.put(name, field.getInt(model));
                                } else if (field.getType() == double.class) {
                                    values.put(name, field.getDouble(model));
                                } else if (field.getType() == float.class) {
                                    values.put(name, field.getFloat(model));
                                } else if (field.getType() == long.class) {
                                    values.put(name, field.getLong(model));
                                } else if (field.getType() == short.class) {
                                    values.put(name, field.getShort(model));
                                } else if (field.getType() == boolean.class) {
                                    values.put(name, field.getBoolean(model));
                                } else if (field.getType() == byte.class) {
                                    values.put(name, field.getByte(model));
                                } else if (field.getType() == byte[].class) {
                                    values.put(name, (byte[]) field.get(model));
                                } else {
                                    val = gson.toJson(field.get(model));
                                    if (fieldFlag != null)
                                        val = new String(Base64.encode(((String) val).getBytes(), Base64.NO_WRAP));
                                    values.put(name, (String) val);

                                }

                            } catch (Exception pd) {
                            }
                        }
                        {
                            // FieldHint is checked independently of FieldMarker, so a field can be
                            // a lookup key, a stored column, or both.
                            FieldHint fieldhint = field.getAnnotation(FieldHint.class);
                            if (fieldhint != null) {
                                String stringval = "";
                                if (field.getType() == String.class) {
                                    stringval = ((String) field.get(model));
                                } else if (field.getType() == int.class) {
                                    stringval = field.getInt(model) + "";
                                } else if (field.getType() == double.class) {
                                    stringval = field.getDouble(model) + "";
                                } else if (field.getType() == float.class) {
                                    stringval = field.getFloat(model) + "";
                                } else if (field.getType() == long.class) {
                                    stringval = field.getLong(model) + "";
                                } else if (field.getType() == short.class) {
                                    stringval = field.getShort(model) + "";
                                } else if (field.getType() == boolean.class) {
                                    stringval = field.getBoolean(model) + "";
                                } else if (field.getType() == byte.class) {
                                    stringval = field.getByte(model) + "";
                                } else {
                                    stringval = gson.toJson(field.get(model));
                                }
                                hintfields.put(name, stringval);
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                classes = classes.getSuperclass();
            } while (classes != null);
            // With no hint fields there is no lookup, and the model is always inserted.
            if (hintfields.size() > 0) {
                String[] wheres = new String[hintfields.size()];
                String sqlCriteria = "";
                String sql = "select * from " + model.getClass().getSimpleName() + " where ";
                int counter = 0;
                // The criteria text and the wheres array are filled in the same pass, so each ?
                // lines up with its value. The keys id and code give "id=? and code=? and ", and
                // the substring below cuts the final "and " to leave "id=? and code=? ".
                for (String key : hintfields.keySet()) {
                    sqlCriteria = sqlCriteria + key + "=? and ";
                    String value = hintfields.get(key);
                    wheres[counter] = value;
                    counter++;
                }
                sqlCriteria = sqlCriteria.substring(0, sqlCriteria.length() - 4);
                sql = sql + sqlCriteria;
                try {
                    Cursor curosor = getDatabase(context).rawQuery(sql, wheres);
                    boolean found = curosor.moveToFirst();
                    curosor.close();
                    // A row found while update is false returns false without writing anything;
                    // when no row is found, the code falls through to insert.
                    if (found) {
                        if (update) {
                            if (ignores != null && ignores.length > 0) {
                                for (int cou = 0; cou < ignores.length; cou++) {
                                    if (values.containsKey(ignores[cou]))
                                        values.remove(ignores[cou]);
                                }
                            }
                            // Every key not named in excludes is removed, so with excludes
                            // {"name"} only the name column is updated.
                            if (excludes != null && excludes.length > 0) {
                                Set<String> entries = values.keySet();
                                String[] array = new String[entries.size()];
                                entries.toArray(array);
                                for (int cou = 0; cou < array.length; cou++) {
                                    boolean delete = true;
                                    for (int i = 0; i < excludes.length; i++) {
                                        if (array[cou].equals(excludes[i])) {
                                            delete = false;
                                        }
                                    }
                                    if (delete) {
                                        if (values.containsKey(array[cou]))
                                            values.remove(array[cou]);
                                    }
                                }
                            }

                            // The criteria and bind values that found the row also select the rows
                            // to update; the result is true when at least one row changed.
                            int t = getDatabase(context).update(model.getClass().getSimpleName(), values, sqlCriteria, wheres);
                            return (t > 0);
                        } else {
                            return false;
                        }
                    }
                } catch (Exception exc) {
                    // A failing lookup query is logged, and the model is then inserted as if no
                    // row matched.
                    exc.printStackTrace();
                }
            }
            // SQLiteDatabase.insert returns -1 on error, so the result is false in that case.
            long t = getDatabase(context).insert(model.getClass().getSimpleName(), null, values);
            return (t != -1);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }



    /**
     * Runs the raw query and maps each row to a new instance of classMeta, which needs an
     * accessible no-argument constructor; rows whose instance cannot be created are skipped
     * silently, and a query with no rows gives an empty list.
     */
    public static <T> ArrayList<T> queryList(String sql, String[] binds, Class<T> classMeta, Context context) {
        ArrayList<T> list = new ArrayList<T>();
        Cursor cursor = getDatabase(context).rawQuery(sql, binds);
        if (cursor.moveToFirst()) {
            do {
                try {
                    T model = classMeta.newInstance();
                    populateFromCursor(context, model, cursor);
                    list.add(model);
                } catch (Exception exc) {
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed only after every row has been mapped, because populateFromCursor
        // reads from it row by row; errors from closing are ignored.
        try {
            cursor.close();
        } catch (Exception exc) {

        }
        return list;
    }


}
