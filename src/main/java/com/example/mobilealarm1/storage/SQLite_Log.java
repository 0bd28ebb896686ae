package com.example.mobilealarm1.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.log.eLogType;
import com.example.mobilealarm1.services.SrvPostInfo;

import java.util.Date;

/**
 * Holds the log table in its own fixed database file. Every storage class reports its errors
 * through add.
 */
public class SQLite_Log extends SQLiteOpenHelper {
	
	private final String TABLE_NAME = "log";
	public static final String KEY_ID = "_id";
	public static final String KEY_TIME = "time";
	public static final String KEY_TYPE = "type";
	public static final String KEY_TEXT = "text";
	
	private final String[] cColumns = {KEY_ID,KEY_TIME,KEY_TYPE,KEY_TEXT};
	private final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS log" +"(_id integer primary key autoincrement,"+
	"time TEXT," +
	"type TEXT," +
	"text TEXT" +
	")";	 
	
	//--- db version ---
	private static final String DATABASE_NAME = "FastTools3";
	/**
	 * Raising this value drops the log table with all entries.
	 */
	public static final int DATABASE_VERSION = 1;
	
	//--- object construction ---
	public SQLite_Log(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);	
		getWritableAccess().execSQL(CREATE_TABLE);	
		
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(CREATE_TABLE);
		} catch (Exception e) {
			MainActivity.getDatabaseLog().add(eLogType.Exception, "SQLite LOG (1): " + e.getMessage(), false, e);
		}		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//--- Note that SQLite upgrading is generally used to do ALTER TABLE statements in order to add new columns! ---
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
	}

	
	private synchronized SQLiteDatabase getReadableAccess(){
		return getReadableDatabase();
	}
	
	private synchronized SQLiteDatabase getWritableAccess(){
		return getWritableDatabase();
	}
	
	//--- writing out ---
	public synchronized void add(eLogType type, String text, Boolean sendToServer, Object details){	
		try {
			//--- setting time once, so that we can send to server with same timeStamp ---
			String time = String.valueOf(new Date().getTime());
		
			//--- send info to be posted to server if required or exception taken place ---
			if (sendToServer || type.equals(eLogType.Exception)){
				// The time is taken once, so the text sent to the server and the stored row carry
				// the same millisecond value. Exceptions are always sent, whatever sendToServer
				// says.
				SrvPostInfo.sendInfo(time + "/" + type.toString() + "/" + text);
			}
			
			//--- check whether logging is enabled ---
			if ((Boolean) PersistentData.get(ePersistentDataKey.Settings_Log_Enabled, ePersistentDataType.Boolean)){	
			
				// Only these three types are stored. Other types, such as Info and Coded, are
				// dropped even when logging is enabled.
				if (type.equals(eLogType.Exception) || type.equals(eLogType.UserAction) || type.equals(eLogType.UserActionAcknowledge)){
					
					ContentValues mContentValues = new ContentValues();
					// Milliseconds since the epoch, as text; deleteRecordsOlderThan compares
					// against this.
					mContentValues.put(KEY_TIME, time);
					mContentValues.put(KEY_TYPE, type.toString());
					mContentValues.put(KEY_TEXT, text);
					getWritableAccess().insert(TABLE_NAME, null, mContentValues);
					
					//--- push the new log message to the device log ---
					Log.i(type.toString(),text);
		
				}						
			} 
		} catch (Exception e){
			Log.e(eLogType.Exception.toString(), "SQLite LOG (2): " + e.getMessage(), e);
		}
	}
	
	//--- deleting all ---
	public synchronized void deleteAll(){
		getWritableAccess().delete(TABLE_NAME, null, null);
	}	

	
	//--- fetching all log entries --- 	
	public synchronized Cursor fetchAll(Boolean desc) {
		Cursor mCursor = null;

		//--- query ---
     try {
		if (desc==false){
			mCursor =  getReadableAccess().query
					(TABLE_NAME, cColumns, null, null, null, null, KEY_ID + " ASC");
		} else {
			mCursor =  getReadableAccess().query
					(TABLE_NAME, cColumns, null, null, null, null, KEY_ID + " DESC");					
		}		
	  } catch (Exception e){
		  MainActivity.getDatabaseLog().add(eLogType.Exception, "SQLite LOG (3): " + e.getMessage(), false, e);
	  }
		return mCursor;
	}

	//--- deleting the oldest records so that only 'nrOfRecords' remain ---
	//--- example: 30 records, keep 10, will delete the 20 oldest entries ---
	public synchronized Boolean keepLatest(Integer nrOfRecords){
		
		// Same rule as in the events store. For example, 30 rows with 10 kept deletes the 20
		// lowest ids.
		Cursor mCursor = fetchAll(false);
		if (mCursor == null) return false;
		Integer mDeleteFirstRecords = mCursor.getCount() - nrOfRecords;
		mCursor.close();
		if(mDeleteFirstRecords > 0){
			String mString = "DELETE FROM " + TABLE_NAME +" WHERE " + KEY_ID + " IN " +
			"(SELECT " + KEY_ID + " FROM " + TABLE_NAME + " ORDER BY " + KEY_ID + " ASC LIMIT " + mDeleteFirstRecords + ")";
			getWritableAccess().execSQL(mString);				
		}		
		return true;
	}
	

	//--- deleting records that are too old ---
	//--- expectation: 'date' is of same format as we store onto the database ---
	public synchronized void deleteRecordsOlderThan(long date){		
		// The column is TEXT, so SQLite compares the date as text. This orders correctly only
		// while both values have the same number of digits, as current millisecond times do.
		getWritableAccess().delete(TABLE_NAME, KEY_TIME + "<" + date , null);		
	}
	
	
//end:class	
}
