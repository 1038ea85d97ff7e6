/*
 * Maps annotated Java objects to SQLite tables by reflection, over one database handle opened
 * lazily and shared through a static field. getDb opens the database once and then runs
 * createTables, which builds each table from the Column, ColumnName and IsId annotations of a
 * fixed set of classes and records in Settings which tables now exist. save walks an object's
 * fields, including inherited ones, into ContentValues, looks for an existing row by its IsId
 * values, then updates or inserts. select runs a caller-written query and rebuilds one object per
 * row through loadFromCursor and fillField.
 */
package com.cylanex.manager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Base64;

import com.cylanex.manager.FileManager;
import com.cylanex.manager.db.annotation.Column;
import com.cylanex.manager.db.annotation.ColumnName;
import com.cylanex.manager.db.annotation.EncodingType;
import com.cylanex.manager.db.annotation.IsId;
import com.cylanex.manager.services.annotation.JAcKnowleg;
import com.cylanex.manager.services.annotation.JAdvInstallCheck;
import com.cylanex.manager.services.annotation.JAdvWatchInfo;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.services.annotation.JCrashs;
import com.cylanex.manager.services.annotation.JDeleteRequests;
import com.cylanex.manager.services.annotation.JOurls;
import com.cylanex.manager.services.annotation.JParts;
import com.cylanex.manager.services.annotation.badges;
import com.cylanex.sharedPreferences.Settings;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class DbInspector {
	/**
	 * Shared handle assigned only by getDb; if opening fails it stays null and every caller
	 * receives null.
	 */
	public static SQLiteDatabase db;
	public static final String Lock = "";
	public static final String DBNAME = "adveniacv5";

	/**
	 * Deletes from the table named by the class's simple name; any failure returns 0, so a result
	 * of 0 means either no matching row or an error.
	 */
	public static int Delete(Class aClass, String where, String[] vals,
			Context context) {
		try {
			return getDb(context).delete(aClass.getSimpleName(), where, vals);

		} catch (Throwable e) {
		}

		return 0;
	}

	public static boolean createTable(Context context, Class aclass) {
		Throwable tx = null;
		try {
			String qry = "CREATE TABLE " + aclass.getSimpleName() + "(";

			Class<?> tclass = aclass;
			ArrayList<String> primaryFields = new ArrayList<String>();
			boolean found = false;
			while (true) {
				for (Field f1 : tclass.getDeclaredFields()) {
					try {
						try {
							f1.setAccessible(true);

						} catch (Exception ex) {

						}
						Column cl = f1.getAnnotation(Column.class);
						if (cl != null) {
							found = true;
							String name = f1.getName();
							ColumnName columnName = f1
									.getAnnotation(ColumnName.class);
							if (columnName != null)
								name = columnName.name();
							String type = "TEXT";

							// isAssignableFrom on a primitive matches only that exact primitive,
							// so boxed types, short, byte and every other type fall back to TEXT.
							if (f1.getType().isAssignableFrom(int.class)
									|| f1.getType().isAssignableFrom(long.class))
								type = "INTEGER";
							else if (f1.getType().isAssignableFrom(float.class)
									|| f1.getType().isAssignableFrom(double.class))
								type = "REAL";
							else if (f1.getType().isAssignableFrom(boolean.class))
								type = "BOOLEAN";

							boolean isPrimary = false;
							if (f1.getAnnotation(IsId.class) != null) {
								isPrimary = true;
								primaryFields.add(name);

							}
							// Every column ends with a comma; it is followed either by the PRIMARY
							// KEY clause or cut off below.
							qry += " "
									+ name
									+ " "
									+ type
									+ (isPrimary == true ? " NOT NULL,"
											: " ,");
						}
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
				// Fields of the subclass come first, then each superclass up to Object, so
				// inherited columns are included.
				tclass = tclass.getSuperclass();
				if (tclass == null)
					break;
			}

			// With no ids the trailing comma is trimmed; with no Column fields at all the column
			// list stays empty.
			if (primaryFields.size() > 0) {
				qry += " PRIMARY KEY (";
				for (int i = 0; i < primaryFields.size(); i++) {
					qry += primaryFields.get(i);
					if (i < primaryFields.size() - 1)
						qry += ",";
				}
				qry += ")";
			} else if (found)
				qry = qry.substring(0, qry.length() - 1);
			qry += ");";
			getDb(context).execSQL(qry);
			return true;

		} catch (Throwable e) {
			tx = e;
		}

		// A table that already exists counts as success, so createTables still sets that table's
		// flag.
		if (tx instanceof SQLiteException) {
			if (tx.getMessage().contains("already exists"))
				return true;
		}

		// tx is non-null here because the successful path has already returned.
		tx.printStackTrace();

		return false;
	}

	public static void createTables(Context context) {
		// a different database was used before: drop it and forget which tables were created
		if (!Settings.getSetting(Settings.Setting.LAST_DBNAME, "advAra",
				context).equals(DBNAME)) {
			try {
				// Removes the database file named by the previously stored name; when nothing was
				// stored, the default name is used, so a first run takes this branch too.
				context.deleteDatabase(Settings.getSetting(
						Settings.Setting.LAST_DBNAME, "advAra", context));
			} catch (Throwable tx) {

			}

			try {
				Settings.deleteKey(Settings.Setting.TBL_JACKNOWLEG, context);
				Settings.deleteKey(Settings.Setting.TBL_JPARTS, context);
				Settings.deleteKey(Settings.Setting.TBL_JADVERTISE, context);
				Settings.deleteKey(Settings.Setting.TBL_FILEMANNAGERR, context);
				Settings.deleteKey(Settings.Setting.TBL_JADVWATCHINFO, context);
				Settings.deleteKey(Settings.Setting.TBL_JADVINSTALLCHECK,
						context);
				Settings.deleteKey(Settings.Setting.TBL_JOURLS, context);
				Settings.deleteKey(Settings.Setting.TBL_BADJER, context);
				Settings.deleteKey(Settings.Setting.TBL_CRASHS, context);
				Settings.deleteKey(Settings.Setting.TBL_DELETE_REQ, context);
				// The new name is stored only after all flags are cleared; if a clear throws, the
				// whole reset repeats on the next call.
				Settings.setSetting(Settings.Setting.LAST_DBNAME, DBNAME,
						context);

			} catch (Throwable tx) {

			}
		}

		// Each table is attempted only while its flag is 0, and a failed creation leaves the flag
		// at 0 so it is retried the next time the database is opened. Each block has its own try,
		// so one failure does not stop the remaining tables.
		try {
			if (Settings.getSetting(Settings.Setting.TBL_JACKNOWLEG, 0, context) == 0)
				if (createTable(context, JAcKnowleg.class))
					Settings.setSetting(Settings.Setting.TBL_JACKNOWLEG, 1,
							context);

		} catch (Throwable tx) {

		}
		try {
			if (Settings.getSetting(Settings.Setting.TBL_JPARTS, 0, context) == 0)
				if (createTable(context, JParts.class))
					Settings.setSetting(Settings.Setting.TBL_JPARTS, 1,
							context);

		} catch (Throwable tx) {

		}
		try {
			if (Settings.getSetting(Settings.Setting.TBL_DELETE_REQ, 0, context) == 0)
				if (createTable(context, JDeleteRequests.class))
					Settings.setSetting(Settings.Setting.TBL_DELETE_REQ, 1,
							context);

		} catch (Throwable tx) {

		}
		try {
			if (Settings.getSetting(Settings.Setting.TBL_JADVERTISE, 0, context) == 0)
				if (createTable(context, JAdvertise.class))
					Settings.setSetting(Settings.Setting.TBL_JADVERTISE, 1,
							context);

		} catch (Throwable tx) {

		}
		try {
			if (Settings.getSetting(Settings.Setting.TBL_FILEMANNAGERR, 0,
					context) == 0)
				if (createTable(context, FileManager.Filess.class))
					Settings.setSetting(Settings.Setting.TBL_FILEMANNAGERR, 1,
							context);

		} catch (Throwable tx) {

		}
		try {
			if (Settings.getSetting(Settings.Setting.TBL_JADVWATCHINFO, 0,
					context) == 0)
				if (createTable(context, JAdvWatchInfo.class))
					Settings.setSetting(Settings.Setting.TBL_JADVWATCHINFO, 1,
							context);

		} catch (Throwable tx) {

		}
		try {
			if (Settings.getSetting(Settings.Setting.TBL_JADVINSTALLCHECK, 0,
					context) == 0)
				if (createTable(context, JAdvInstallCheck.class))
					Settings.setSetting(Settings.Setting.TBL_JADVINSTALLCHECK,
							1, context);

		} catch (Throwable tx) {

		}
		try {
			if (Settings.getSetting(Settings.Setting.TBL_JOURLS, 0, context) == 0)
				if (createTable(context, JOurls.class))
					Settings.setSetting(Settings.Setting.TBL_JOURLS, 1, context);

		} catch (Throwable tx) {

		}
		try {
			if (Settings.getSetting(Settings.Setting.TBL_BADJER, 0, context) == 0)
				if (createTable(context, badges.class))
					Settings.setSetting(Settings.Setting.TBL_BADJER, 1, context);

		} catch (Throwable tx) {

		}
		try {
			if (Settings.getSetting(Settings.Setting.TBL_CRASHS, 0, context) == 0)
				if (createTable(context, JCrashs.class))
					Settings.setSetting(Settings.Setting.TBL_CRASHS, 1, context);

		} catch (Throwable tx) {

		}
	}

	/**
	 * Returns false on any failure, including a null database handle.
	 */
	public static boolean execute(String str, String[] values, Context context) {
		try {
			getDb(context).execSQL(str, values);
			return true;
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * Sets one field from the cursor's current row. It returns silently when the column is absent,
	 * and any read or conversion error leaves the field's previous value. Fields marked
	 * EncodingType are Base64-decoded before use, mirroring the encoding in save.
	 */
	public static void fillField(Field field, Object object, Cursor cr,
			String columnName) {
		int index = cr.getColumnIndex(columnName);
		if (index < 0)
			return;

		field.setAccessible(true);

		EncodingType encodingType = field.getAnnotation(EncodingType.class);
		try {
			Object value = null;
			// Types are compared exactly, so boxed types such as Integer reach the Gson branch and
			// are parsed from the column text.
			if (field.getType() == String.class) {
				if (encodingType == null)
					value = cr.getString(index);
				else
					value = new String(Base64.decode(cr.getString(index),
							Base64.NO_WRAP), "UTF-8");
			} else if (field.getType() == int.class)
				value = cr.getInt(index);

			else if (field.getType() == double.class)
				value = cr.getDouble(index);

			else if (field.getType() == float.class)
				value = cr.getFloat(index);

			else if (field.getType() == long.class)
				value = cr.getLong(index);

			else if (field.getType() == short.class)
				value = cr.getShort(index);
			else if (field.getType() == boolean.class)
				value = cr.getInt(index) != 0;
			else if (field.getType() == byte[].class) {
				// Blobs are assigned directly and skip the shared set below.
				field.set(object, cr.getBlob(index));
				return;
			} else {
				// Other types were stored as JSON text by save, so they are parsed back into the
				// field's declared type.
				Gson gson = new Gson();
				String temp;
				if (encodingType == null)
					temp = cr.getString(index);
				else
					temp = new String(Base64
							.decode(cr.getString(index), Base64.NO_WRAP),
							"UTF-8");
				value = gson.fromJson(temp, field.getType());
			}

			field.set(object, value);
		} catch (Exception e) {

		}
	}

	public static SQLiteDatabase getDb(Context context) {
		try {
			if (db == null) {
				// db is assigned before createTables runs, so the getDb calls made from
				// createTable get this handle back instead of opening again.
				db = context.openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
				createTables(context);
			}

		} catch (Throwable e) {
		}
		return db;
	}

	/**
	 * Reads only the row the cursor currently points at and never moves the cursor; column names
	 * resolve the same way as in createTable and save.
	 */
	public static void loadFromCursor(Context context, Object object,
			Cursor cr) {
		Throwable tx = null;
		try {
			Class<?> tclass = object.getClass();
			while (true) {
				for (Field f1 : tclass.getDeclaredFields()) {
					try {
						try {
							f1.setAccessible(true);

						} catch (Exception ex) {

						}
						Column cl = f1.getAnnotation(Column.class);
						if (cl != null) {
							String name = f1.getName();
							ColumnName columnName = f1
									.getAnnotation(ColumnName.class);
							if (columnName != null)
								name = columnName.name();
							fillField(f1, object, cr, name);
						}
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
				tclass = tclass.getSuperclass();
				if (tclass == null)
					break;
			}
		} catch (Throwable e) {
			tx = e;
		}

		if (tx != null)
			tx.printStackTrace();

	}

	/**
	 * Returns true when a row was inserted or updated, and false when a matching row exists but
	 * isUpdate is false. Names in doNotUpdates are column names, after any ColumnName rename, and
	 * apply only to updates.
	 */
	public static boolean save(Context context, Object object, boolean isUpdate,
			String... doNotUpdates) {
		Throwable tx = null;
		try {
			Class<?> tclass = object.getClass();
			ContentValues cv = new ContentValues();
			HashMap<String, String> primaryKeys = new HashMap<String, String>();

			Gson gson = new Gson();
			while (true) {
				for (Field f1 : tclass.getDeclaredFields()) {
					try {
						f1.setAccessible(true);

					} catch (Exception ex) {

					}
					try {
						EncodingType encodingType = f1
								.getAnnotation(EncodingType.class);
						Column cl = f1.getAnnotation(Column.class);
						String name = f1.getName();

						if (cl != null) {
							ColumnName columnName = f1
									.getAnnotation(ColumnName.class);
							if (columnName != null)
								name = columnName.name();

							// Each field's write has its own catch, so a field that fails to
							// convert is left out of the row instead of aborting the save.
							String val = "";
							try {
								if (f1.getType() == String.class) {
									val = (String) f1.get(object);
									if (encodingType != null)
										val = new String(Base64.encode(
												val.getBytes(), Base64.NO_WRAP));
									cv.put(name, val);
								} else if (f1.getType() == int.class)
									cv.put(name, f1.getInt(object));
								else if (f1.getType() == double.class)
									cv.put(name, f1.getDouble(object));
								else if (f1.getType() == float.class)
									cv.put(name, f1.getFloat(object));
								else if (f1.getType() == long.class)
									cv.put(name, f1.getLong(object));
								else if (f1.getType() == short.class)
									cv.put(name, f1.getShort(object));
								else if (f1.getType() == boolean.class)
									cv.put(name, f1.getBoolean(object));
								else if (f1.getType() == byte.class)
									cv.put(name, f1.getByte(object));
								else if (f1.getType() == byte[].class)
									cv.put(name, (byte[]) f1.get(object));
								else {
									val = gson.toJson(f1.get(object));
									if (encodingType != null)
										val = new String(Base64.encode(
												val.getBytes(), Base64.NO_WRAP));
									cv.put(name, val);
								}
							} catch (Exception ex) {

							}
						}
						// IsId is checked even without Column; such a field keys on its plain
						// field name.
						if (f1.getAnnotation(IsId.class) == null)
							continue;
						Class<?> type = f1.getType();
						String pr = "";
						if (type == String.class)
							pr = (String) f1.get(object);
						else if (type == int.class)
							pr = f1.getInt(object) + "";
						else if (type == double.class)
							pr = f1.getDouble(object) + "";
						else if (type == float.class)
							pr = f1.getFloat(object) + "";
						else if (type == long.class)
							pr = f1.getLong(object) + "";
						else if (type == short.class)
							pr = f1.getShort(object) + "";
						else if (type == boolean.class)
							pr = (f1.getBoolean(object) ? 1 : 0) + "";
						else if (type == byte.class)
							pr = f1.getByte(object) + "";
						else {
							pr = gson.toJson(f1.get(object));
						}
						primaryKeys.put(name, pr);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}

				}

				tclass = tclass.getSuperclass();
				if (tclass == null)
					break;
			}

			// a row with the same ids already exists: update it only when asked to
			if (primaryKeys.size() > 0) {
				// Placeholders and values are filled in the same key-set loop, so they stay
				// aligned. For ids id and type, conditions becomes "id=? and type=? and " and
				// dropping the last four characters leaves "id=? and type=? ".
				String[] primaryValues = new String[primaryKeys.size()];
				String query = "select * from "
						+ object.getClass().getSimpleName() + " where ";
				String conditions = "";

				int index = 0;
				for (String key : primaryKeys.keySet()) {
					conditions += key + "=? and ";
					primaryValues[index] = primaryKeys.get(key);
					index++;
				}
				conditions = conditions.substring(0, conditions.length()
						- 4);
				query += conditions;
				try {
					Cursor cr = getDb(context).rawQuery(query,
							primaryValues);
					// The cursor is only a presence check and is closed before writing.
					boolean exists = cr.moveToFirst();
					cr.close();
					if (exists) {
						if (isUpdate) {
							for (int i = 0; i < doNotUpdates.length; i++) {
								if (cv.containsKey(doNotUpdates[i]))
									cv.remove(doNotUpdates[i]);
							}
							// The update reuses the same where clause and arguments as the lookup.
							return getDb(context).update(
									object.getClass().getSimpleName(), cv,
									conditions, primaryValues) > 0;
						} else
							return false;

					}

				} catch (Exception ex) {

				}
			}

			// Objects without any IsId field are always inserted.
			return getDb(context).insert(object.getClass().getSimpleName(),
					null, cv) != -1;

		} catch (Throwable e) {
			tx = e;
		}

		if (tx != null)
			tx.printStackTrace();
		return false;
	}

	public static void update(Context context, JAdvertise object) {

	}

	/**
	 * Runs any caller-written query and maps each row to a new instance of cls, which needs a
	 * no-argument constructor. Rows whose instance cannot be created are skipped, and no rows
	 * gives an empty list.
	 */
	public static <T> ArrayList<T> select(String str, String[] values,
			Class<T> cls, Context context) {
		ArrayList<T> ts = new ArrayList<T>();
		Cursor cr = getDb(context).rawQuery(str, values);
		if (cr.moveToFirst()) {
			do {
				try {
					T t = cls.newInstance();
					loadFromCursor(context, t, cr);
					ts.add(t);
				} catch (Exception ex) {

				}
			} while (cr.moveToNext());
		}
		try {
			// A failure while closing is ignored and the list built so far is still returned.
			cr.close();
		} catch (Exception ex) {

		}
		return ts;
	}

}
