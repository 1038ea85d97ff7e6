/*
 * Keeps one badge counter per kind in a SQLite table named after the badges class, and passes the
 * sum of all kinds to PhoneIDTools.setBadge. changeBadg does the work: it reads the kind's row or
 * creates it, stores the new value, then sums the whole table.
 */
package com.cylanex.manager.views.badger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylanex.manager.db.DbInspector;
import com.cylanex.manager.services.annotation.badges;
import com.cylanex.tools.PhoneIDTools;

public class badgMannager {
    public static final String TABLE_BADGER =
    badges.class.getSimpleName();
	public static enum Operation {
		add,
		set,
	}
	
	
	public static void introduceKind(Context c,String kind) {
	}
	/**
	 * add adds value to the stored count and set replaces it. The result is clamped at 0, so a
	 * stored 3 with add -5 stores and returns 0. A missing kind is first inserted with 0. A
	 * failure in setBadge is ignored, but database errors propagate.
	 */
	public static int changeBadg(int value, Context c,String kind,Operation op) {
		
		final SQLiteDatabase db=DbInspector.getDb(c);
		Cursor cursor=db.rawQuery("select `value` from "+TABLE_BADGER+" where kind=?", new String[]{kind});
		int oldValue=0;
		if(cursor.moveToFirst()){
			oldValue=cursor.getInt(0);
		}else{
			ContentValues cv=new ContentValues();
			cv.put("value", 0);
			cv.put("kind", kind);
    		db.insert(TABLE_BADGER,null, cv);
		}
		cursor.close();
		
		
		if(op==Operation.add){
			value+=oldValue;
		}
		if(value<0)value=0;
		
		ContentValues cv=new ContentValues();
		cv.put("value", value);
		db.update(TABLE_BADGER, cv, " kind=?", new String[]{kind});
		
		
		
		
		int totNum=0;
		cursor=db.rawQuery("select sum(`value`) as s from "+TABLE_BADGER+" ", new String[]{});
		if(cursor.moveToFirst()){
			totNum=cursor.getInt(0);
			try{
			PhoneIDTools.setBadge(totNum, c);
			}catch(Exception e){}
		}
		cursor.close();
		
		return value;
	}
}
