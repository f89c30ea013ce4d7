/*
 * Opens a named SQLite database at a given version without creating or migrating any schema, and
 * serializes opening through a class-wide lock.
 */
package com.wellato.binarydatamanager.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper{
	
	String database;
	
	public DatabaseHandler(Context context, String databaseName, int version){
		super(context,databaseName,null,version);
		this.database = databaseName;
	}

	/**
	 * Empty, so no tables are created here and a version bump leaves the schema untouched.
	 */
	public void onCreate(SQLiteDatabase db) {
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getWritableDatabase() {
		// Locking the class object serializes opening across every instance, not just this one.
		synchronized(DatabaseHandler.class) {
			return super.getWritableDatabase();
		}
	}

	// Readable access goes through the synchronized writable connection
	public SQLiteDatabase getReadableDatabase(){

		return getWritableDatabase();
	}

}
