package com.wellato.binarydatamanager.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.wellato.binarydatamanager.misc.BinaryLogger;

import java.util.HashMap;

// This class should not do any job other than forming and executing the 
// sql statements. It should not do conversion of input values such as file size,
// or meta data type.
public class SQLiteUtil {
	
	public static long executeInsert(SQLiteDatabase db, String tableName, HashMap<String,String> valuesToBeInserted) throws SQLException{
		if(db == null) {
			throw new SQLException("Null SQLiteDatabase object received.");
		}
		ContentValues values = getContentValuesFromHashMap(valuesToBeInserted);
		BinaryLogger.logDebug("SQLiteUtil.executeInsert.. inserting into " + tableName + " and " +
				"values " + values.toString());
		// Android's insert returns -1 on error instead of throwing.
		long insertID = db.insert(tableName, null, values);
		BinaryLogger.logDebug("insert id is " + insertID);
		return insertID;
	}
	
	/**
	 * A null or empty where map gives a null clause, which updates every row.
	 */
	public static int executeUpdate(SQLiteDatabase db, String tableName, HashMap<String,String> valuesToBeUpdated, HashMap<String,String> whereClause) throws SQLException{
		if(db == null) {
			throw new SQLException("Null SQLiteDatabase object received.");
		}
		ContentValues values = getContentValuesFromHashMap(valuesToBeUpdated);
		String whereClauseStatement = createWhereClause(whereClause);
		// Clause and args match by position because both walk the same map's keySet. For example,
		// {id="7", name="a"} gives "id=? and name=? " with ["7","a"].
		String[] whereArgs = createWhereArgs(whereClause);
		BinaryLogger.logDebug("SQLiteUtil.executeUpdate.. updating " + tableName + " and values " + values.toString() + " for where " + 
				whereClauseStatement);
		int numberOfRowsUpdated = db.update(tableName,values, whereClauseStatement,whereArgs);
		BinaryLogger.logDebug("Number of rows updated " + numberOfRowsUpdated);
		return numberOfRowsUpdated;
	}
	
	public static int executeDelete(SQLiteDatabase db, String tableName, HashMap<String,String> whereClause) throws SQLException{
		if(db == null) {
			throw new SQLException("Null SQLiteDatabase object received.");
		}
		// A null or empty where map gives a null clause, which deletes every row.
		String whereClauseStatement = createWhereClause(whereClause);
		String[] whereArgs = createWhereArgs(whereClause);
		BinaryLogger.logDebug("SQLiteUtil.executeDeleting.. deleting from " + tableName +
				" for where " + whereClauseStatement);
		int numberOfRowsDeleted = db.delete(tableName, whereClauseStatement,whereArgs);
		BinaryLogger.logDebug("Number of rows deleted " + numberOfRowsDeleted);
		return numberOfRowsDeleted;
	}
	
	/**
	 * Null columns selects every column. The caller owns the returned cursor and must close it.
	 */
	public static Cursor executeSelect(SQLiteDatabase db, String tableName, String[] columns, HashMap<String, String> whereClause) throws SQLException {
		if(db == null) {
			throw new SQLException("Null SQLiteDatabase object received.");
		}
		
		String whereClauseStatement = null;
		String[] args = null;
		
		// Forming the where clause
		if(whereClause != null && whereClause.size() != 0) {
			StringBuffer whereClauseStmt = new StringBuffer();
			args = new String[whereClause.size()];
			createWhereClauseAndArgs(whereClause, whereClauseStmt, args);
			// Dropping 4 characters strips the final "and ". "id=? and " becomes "id=? ", and the
			// trailing space does no harm in SQL.
			whereClauseStatement = whereClauseStmt.substring(0, whereClauseStmt.length()-4);
		}
		
		BinaryLogger.logDebug("SQLiteUtil.executeSelect from " + tableName + " where clause " + whereClauseStatement +
				" where clause args ");
		if(args != null) {
			for(int i = 0; i < args.length; i++) {
				BinaryLogger.logDebug("arg " + args[i]);
			}
		}
		
		return db.query(tableName, columns, whereClauseStatement, args, null, null, null, null);
	}
	
	private static ContentValues getContentValuesFromHashMap(HashMap<String,String> values) {
		if(values == null || values.size() == 0) {
			return null;
		}
		ContentValues cv = new ContentValues();
		for(String key : values.keySet()) {
			cv.put(key, values.get(key));
		}
		return cv;
	}
	
	// Builds "key=? and ..." with one placeholder per key; the values come from createWhereArgs.
	private static String createWhereClause(HashMap<String,String> whereClause) {
		if(whereClause == null || whereClause.size() == 0) {
			return null;
		}
		StringBuffer whereClauseStatement = new StringBuffer();
		for(String whereClausekey : whereClause.keySet()) {
			BinaryLogger.logDebug(String.format("%s - %s", whereClausekey, whereClause.get(whereClausekey)));
			whereClauseStatement.append(String.format("%s=? and ", whereClausekey));
		}
		return whereClauseStatement.substring(0, whereClauseStatement.length()-4);
	}
	
	// Values for the placeholders of createWhereClause, in the same key order.
	private static String[] createWhereArgs(HashMap<String,String> whereClause) {
		if(whereClause == null || whereClause.size() == 0) {
			return null;
		}
		String[] whereArgs = new String[whereClause.size()];
		int count = 0;
		for(String whereClausekey : whereClause.keySet()) {
			// String.valueOf turns a null value into the text "null", which is compared literally
			// rather than as IS NULL.
			whereArgs[count] = String.valueOf(whereClause.get(whereClausekey));
			count++;
		}
		return whereArgs;
	}
	
	private static void createWhereClauseAndArgs(HashMap<String, String> whereClause, StringBuffer whereClauseStmt, String[] whereArgs) {
		if(whereClause == null || whereClause.size() == 0) {
			return;
		}
		int count = 0;
		for(String whereClausekey : whereClause.keySet()) {
			BinaryLogger.logDebug(String.format("%s - %s", whereClausekey, whereClause.get(whereClausekey)));
			whereClauseStmt.append(String.format("%s=? and ", whereClausekey));
			// Unlike createWhereArgs, a null value is passed on as null here.
			whereArgs[count] = whereClause.get(whereClausekey);
			count++;
		}
	}
}
