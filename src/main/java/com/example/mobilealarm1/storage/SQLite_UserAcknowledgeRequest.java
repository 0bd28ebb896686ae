/*
 * Records acknowledge requests as text keys in an "acknowledgeRequest" table of the FastTools2
 * database and answers whether a key has one. Each public method gets the helper's database, runs
 * one statement and closes it, relying on SQLiteOpenHelper to reopen it on the next access. The
 * synchronized methods keep one instance's open and close pairs from interleaving.
 */
package com.example.mobilealarm1.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.log.eLogType;

//--- helper class ---
//--- stores user acknowledge requests by key ---
public class SQLite_UserAcknowledgeRequest extends SQLiteOpenHelper {
	
	private static final String TABLE_NAME = "acknowledgeRequest";
	public static final String KEY_ID = "_id";
	public static final String KEY_ACK_REQUEST = "ackRequested";
	
	/**
	 * _id INTEGER PRIMARY KEY aliases the rowid, so SQLite assigns it; the key column has no
	 * unique constraint, so the same key may be stored many times.
	 */
	final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS acknowledgeRequest(_id INTEGER PRIMARY KEY," +KEY_ACK_REQUEST+ " TEXT)";	


	private static final String DATABASE_NAME = "FastTools2";
	private static final int DATABASE_VERSION = 9;

	public SQLite_UserAcknowledgeRequest(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Creating the table here as well as in onCreate covers a file that already exists at this
		// version without the table.
		getWritableAccess().execSQL(CREATE_TABLE);
		getWritableAccess().close();
	}
	
	//--- functional methods ---	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(CREATE_TABLE);
		} catch (Exception e) {
			MainActivity.getDatabaseLog().add(eLogType.Exception, "SQLite UserAck (1): " + e.getMessage(), false, e);	
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//--- note that SQLite upgrading is generally used to do ALTER TABLE statements in order to add new columns ! ---
		MainActivity.getDatabaseLog().add(eLogType.Info, SQLite_Events.class.getName() + " Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data", false, null);	
		// An upgrade drops every stored request.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
	
	
	//--- storing an acknowledge request for the key ---
	public synchronized void addAcknowledgeRequest(String key){
		ContentValues values = new ContentValues();
		// Inserts without checking for an existing row; duplicates only change the row count,
		// since lookups test count > 0.
		values.put(KEY_ACK_REQUEST, key);
		
		//--- insert a row ---
		getWritableAccess().insert(TABLE_NAME, null, values);
		getWritableAccess().close();
	}
	
	
	//--- checks whether an acknowledge request exists for the key ---
	public synchronized Boolean isAcknowledgeRequested(String inputKey){
		Cursor mCursor = null;
		
		try {
			// Exact equality with a bound argument; String.valueOf turns a null key into the text
			// "null".
			String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_ACK_REQUEST + " = ?";
			mCursor = getReadableAccess().rawQuery(sql,new String[] {String.valueOf(inputKey)});		
		} catch (Exception e) {
			 MainActivity.getDatabaseLog().add(eLogType.Exception, "SQLite UserAck (2): " + e.getMessage(), false, e);	
		}
		
		// A failed query leaves the cursor null and yields false, the same answer as no stored
		// request.
		Boolean mReturn = false;
		if (mCursor != null){
			if (mCursor.getCount()>0){
				mCursor.moveToFirst();
				mReturn = true;
			} else {
				//--- no request stored for the key ---
				mReturn = false;
			}
			mCursor.close();
		} else {
			//--- no result ---
			mReturn = false;
		}
	
		getReadableAccess().close();
		
		return mReturn;	
	}
	
	public synchronized Boolean deleteAll(){
		getWritableAccess().delete(TABLE_NAME, null, null);
		getWritableAccess().close();
		return true;
	}
	
	
//--- helper methods for db acquire ---
private synchronized SQLiteDatabase getWritableAccess(){
	return getWritableDatabase();	
}
private synchronized SQLiteDatabase getReadableAccess(){
	return getReadableDatabase();		
}	

//end:class
}
