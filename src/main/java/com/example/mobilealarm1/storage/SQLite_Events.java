/*
 * Keeps events in an "events" table of a SQLite database whose file name the caller passes, so one
 * class can serve several databases. Writers insert rows built from Event getters. Readers either
 * get Cursors sorted by _id, which follows insertion order, or rebuild an Event from one row by
 * column position, so cColumns order and the setters in getEvent must stay aligned. Public methods
 * are synchronized on the instance, so calls on one helper run one at a time; callers own and must
 * close any Cursor they receive.
 */
package com.example.mobilealarm1.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.mobilealarm1.common.Event;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.log.eLogType;

import java.util.ArrayList;
import java.util.List;

public class SQLite_Events extends SQLiteOpenHelper{

	//--- db and table and columns names ---
	public static final String DSS_NAME_FORMAT = "dd-MMM-yy kk:mm:ss.SSS";
	
	private final String DATABASE_NAME; 
	private final String TABLE_NAME = "events";
	public static final String KEY_ID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_TIME = "time";
	public static final String KEY_STAMP = "stamp";
	public static final String KEY_PRIORITY = "priority";
	public static final String KEY_REPEAT = "repeatCount";
	public static final String KEY_ACKNOWLEDGE = "acknowledge";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ITEM_NAME = "itemName";
	public static final String KEY_ALARM_TEXT = "alarmText";
	
	//--- lock flag ---
	private Boolean cLock = false;
	
	//--- sql queries ---
	private final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS events" +"(_id integer primary key autoincrement,"+
			"name TEXT,"+
			"time TEXT,"+
			"stamp TEXT,"+
			"priority INTEGER,"+
			"repeatCount INTEGER,"+
			"acknowledge TEXT,"+
			"type TEXT,"+
			"itemName TEXT,"+
			"alarmText TEXT"+
	         ")"; 

	//--- db version ---
	private final static int DATABASE_VERSION = 9;
	/**
	 * Query projection; result positions 0 to 9 follow this order, and getEvent reads columns by
	 * these indexes, so reordering here breaks it.
	 */
	private final String[] cColumns = {KEY_ID,KEY_NAME,KEY_TIME,KEY_STAMP,KEY_PRIORITY,KEY_REPEAT,KEY_ACKNOWLEDGE,KEY_TYPE,KEY_ITEM_NAME,KEY_ALARM_TEXT};
	
	//--- object construction ---
	public SQLite_Events(Context context, String dbName) {
		// Each dbName is its own file. The table is also created right after opening, so an
		// existing file that lacks the table still gets it; raising DATABASE_VERSION instead
		// triggers onUpgrade, which drops every stored event.
		super(context, dbName, null, DATABASE_VERSION);
		//--- make sure the table exists ---
		getWritableAccess().execSQL(CREATE_TABLE);	
		DATABASE_NAME = dbName;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(CREATE_TABLE);
		} catch (Exception e) {
			MainActivity.getDatabaseLog().add(eLogType.Exception, "SQLite Events (1) " + DATABASE_NAME  + ":" + e.getMessage(), false, e);	
		}//end:catch
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//--- note that SQLite upgrading is generally used to do ALTER TABLE statements in order to add new columns ! ---
		MainActivity.getDatabaseLog().add(eLogType.Info, SQLite_Events.class.getName() + " Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data", false, null);	
		// Upgrades discard data: the table is dropped and recreated empty, with no column
		// migration.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
	
	
	//--- add single Event ---
	public synchronized void addEvent(Event event) {
		try
		{
			// Each Event getter maps to one column; acknowledge is later compared to "1" by
			// getEvent and matched with LIKE in fetchAll, so its stored form must contain 1 for
			// acknowledged events.
			ContentValues mContentValues = new ContentValues();
			mContentValues.put(KEY_NAME, event.getName());
			mContentValues.put(KEY_TIME, event.getTime_Long());
			mContentValues.put(KEY_STAMP, event.getStamp());
			mContentValues.put(KEY_PRIORITY, event.getPriority());
			mContentValues.put(KEY_REPEAT, event.getRptCount());
			mContentValues.put(KEY_ACKNOWLEDGE, event.getAcknowledge());
			mContentValues.put(KEY_TYPE, event.getType());
			mContentValues.put(KEY_ITEM_NAME, event.getItemName());
			mContentValues.put(KEY_ALARM_TEXT, event.getAlarmText());
	
			//--- insert a row ---
			getWritableAccess().insert(TABLE_NAME, null, mContentValues);
			
		} catch (Exception e) {
			// A failed insert is only logged; the event is lost and the caller is not told.
			MainActivity.getDatabaseLog().add(eLogType.Exception, "SQLite Events (2) " + DATABASE_NAME  + ":" + e.getMessage(), false, e);	
		}
	}
	
	
	//--- adding list of events ---
	public synchronized void addEvents(List<Event> events){		
		// Each event is a separate insert with no surrounding transaction, and addEvent catches
		// its own errors, so one bad event does not stop the rest.
		for (Event mEvent: events){
			addEvent(mEvent);
		}
	}

	//--- deleting all events ---
	public synchronized void deleteAll(){
		getWritableAccess().delete(TABLE_NAME, null, null);
	}			
				
	//--- fetching all events --- 	
	public synchronized Cursor fetchAll(Boolean desc) {
		// Stays null when the query throws, so callers must check the result before use and close
		// it otherwise.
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
		} catch (Exception e) {
			MainActivity.getDatabaseLog().add(eLogType.Exception,"SQLite Events (3) " + this.DATABASE_NAME + ":" + e.getMessage(), false, e);	
		}
		return mCursor;
	}
	
	
	//--- fetching all events, filtered ---
	public synchronized Cursor fetchAll(Boolean desc, String filterItemName, Boolean filterAcknowledge) {	
		Cursor mCursor = null;
		String mAckBoolStr;
		String mOrderBy = "";
		

     // Ordering is by _id only; ASC gives the oldest inserts first.
     try {
		//--- desc/asc ---
		if (desc == true){
			mOrderBy = " DESC";
		} else {
			mOrderBy = " ASC";
		}

		//--- filter itemName AND acknowledge" ---
		if (filterItemName!= null && filterAcknowledge != null ){
			// The flag becomes "1" or "0" and is matched as a substring, so true selects rows
			// whose acknowledge text contains 1.
			if (filterAcknowledge){
				mAckBoolStr = "1";
			} else {
				mAckBoolStr = "0";
			}
			
			// The item name is a bound argument wrapped in %, giving a substring match that SQLite
			// LIKE treats case-insensitively for ASCII; % or _ inside the name still act as
			// wildcards. Example: filterItemName "pump" with true matches itemName "Main Pump 2"
			// when acknowledge is "1".
			mCursor =  getReadableAccess().query(TABLE_NAME, cColumns,
					 KEY_ITEM_NAME + " LIKE ?" + " AND "      
				   + KEY_ACKNOWLEDGE + " LIKE " + "'%" + mAckBoolStr + "%'"
		           ,new String[] {"%" + filterItemName + "%"}, null, null, KEY_ID + mOrderBy);	
		} else {
		
			//--- filter item name only ---
			if (filterItemName!= null){
				mCursor =  getReadableAccess().query(TABLE_NAME, cColumns,
						 KEY_ITEM_NAME + " LIKE ?"
			           ,new String[] {"%" + filterItemName + "%"}, null, null, KEY_ID + mOrderBy);	
			} else {
				//--- filter acknowledge only ---
				if (filterAcknowledge != null ){
					if (filterAcknowledge){
						mAckBoolStr = "1";
					} else {
						mAckBoolStr = "0";
					}
					
					mCursor =  getReadableAccess().query(TABLE_NAME, cColumns,
							 KEY_ACKNOWLEDGE + " LIKE " + "'%" + mAckBoolStr + "%'"
				           ,null, null, null, KEY_ID + mOrderBy);						
					
				} else {
					//--- no filter ---
				}				
			}
		}
     } catch (Exception e){
		MainActivity.getDatabaseLog().add(eLogType.Exception,"SQLite Events (4) " + this.DATABASE_NAME + ":" + e.getMessage(), false, e);	
		mCursor = null;
     }
		// Null here means either a failed query or that both filters were null, since that case
		// runs no query; fetchAll(desc) gives the unfiltered list.
		return mCursor;
	}
	
	
	//--- deleting specific event raw/column ---
	public synchronized void delete_byID(Integer sqlId) {		
		// sqlId is concatenated into the clause; a null id yields "_id = null", which matches no
		// row.
		getWritableAccess().delete(TABLE_NAME, "_id = " + sqlId , null);
	}


	//--- deleting specific item RAWs/column ---
	public synchronized void delete_byItemName(String sqlItemName) {		
		// Exact, case-sensitive equality, unlike the LIKE substring match in fetchAll, so a name
		// that fetchAll finds may delete nothing here.
		getWritableAccess().delete(TABLE_NAME, "itemName = ?", new String[] {sqlItemName});
	}
	

	//--- deleting events ---	
	public synchronized void deleteKeys(List<Event> events) {
		// Every row sharing each event's item name is removed, not one per event; repeated names
		// just rerun a delete that finds nothing.
		for (Event key: events){
			delete_byItemName(key.getItemName()); 
		}	
	}	
		
	//--- deleting the oldest records so that only 'nrOfRecords' remain ---
	//--- example: 30 records, keep 10, will delete the 20 oldest entries ---
	public synchronized Boolean keepLatest(Integer nrOfRecords){
		
		Cursor mCursor = fetchAll(false);
		// Example: 30 rows with nrOfRecords 10 gives 20, and the subquery deletes the 20 smallest
		// _id values, i.e. the earliest inserted; with nrOfRecords 50 the result is -20 and
		// nothing runs.
		Integer mDeleteFirstRecords = mCursor.getCount() - nrOfRecords;
		mCursor.close();
		if(mDeleteFirstRecords > 0){
			String mString = "DELETE FROM " + TABLE_NAME +" WHERE " + KEY_ID + " IN " +
			"(SELECT " + KEY_ID + " FROM " + TABLE_NAME + " ORDER BY " + KEY_ID + " ASC LIMIT " + mDeleteFirstRecords + ")";
			getWritableAccess().execSQL(mString);				
		}		
		// Always true; it carries no success signal.
		return true;
	}
	
	//--- fetching one specific event ---
	public synchronized Event getEvent(String key) {
		Event mReturnEvent = null;
		
		//--- make sure we fetch a real key, but nothing else ---
		if (key!=null){	
			
			// The key is matched as a substring of the name column, so "A1" also finds "A10"; with
			// several hits only the first row, in no defined order, is used after logging.
			Cursor mCursor = getReadableAccess().query(TABLE_NAME, cColumns,
					KEY_NAME + " LIKE ?"
					,new String[] {"%" + key + "%"}, null, null, null);	
			if (mCursor != null) {
				
				//--- error checks and debugs  ---
				if (mCursor.getCount() > 1) {
					MainActivity.getDatabaseLog().add(eLogType.Coded, "SQLite_Events>getEvent(Key) - there are more events for one key !!! " , false, null);	
				}					
				// No match returns null after closing the cursor.
				if (mCursor.getCount() == 0) {
					MainActivity.getDatabaseLog().add(eLogType.Coded, "SQLite_Events>getEvent(Key) - there are no events ! " , false, null);	
					mCursor.close();
					return mReturnEvent;
				}					
				
				//--- read the event data ---
				mCursor.moveToFirst();		
				mReturnEvent = new Event();
				// Indexes follow cColumns, skipping index 0 (_id). Acknowledged is true only when
				// the stored text equals "1" exactly.
				mReturnEvent.setName(mCursor.getString(1));				
				mReturnEvent.setTime(mCursor.getString(2));
				mReturnEvent.setStamp(mCursor.getLong(3));
				mReturnEvent.setPriority(mCursor.getInt(4));
				mReturnEvent.setRptCount(mCursor.getInt(5));
				mReturnEvent.setAcknowledged(mCursor.getString(6).equals("1"));
				mReturnEvent.setType(mCursor.getString(7));
				mReturnEvent.setItemName(mCursor.getString(8));
				mReturnEvent.setAlarmText(mCursor.getString(9));
				
				//--- close cursor ---
				mCursor.close();
				
			}
		}

		//--- return object ---
     return mReturnEvent;		
	}
	
	//--- helper methods for db acquire ---
	private synchronized SQLiteDatabase getWritableAccess(){
		return getWritableDatabase();	
	}
	private synchronized SQLiteDatabase getReadableAccess(){
		return getReadableDatabase();		
	}

	//--- lock flag accessors ---
	public synchronized Boolean getLock(){
		// The flag lives only in this object; no query or write here checks it, so any locking it
		// stands for is up to callers.
		return cLock;
	}
	public synchronized void setLock(Boolean lock){
		cLock = lock;
	}

	//--- number of events whose item name matches the input key ----
	public synchronized Integer getNrOfItemsHaving(String inputKey) {
		Integer mReturn = null;
		// A null acknowledge filter counts rows whose item name contains inputKey; a null inputKey
		// makes fetchAll return null, so it must be non-null.
		Cursor mCursor = fetchAll(false,inputKey,null);
		mReturn = mCursor.getCount();
		mCursor.close();
		return mReturn;
	}
	
	
	//--- collecting sql ids of events matching the item names ---
	@SuppressWarnings("unused")
	private ArrayList<Integer> getEventsId(List<Event> events){
		
		Cursor mCursor;
		ArrayList<Integer> mSqlIdList = new ArrayList<Integer>();
		
		//--- get sql keys matching itemNames ---
		for (Event mEvent: events){		
			// Substring match per event, so overlapping item names can add the same _id more than
			// once.
			mCursor = getReadableAccess().query(TABLE_NAME, cColumns, KEY_ITEM_NAME + " LIKE ?"	,new String[] {"%" + mEvent.getItemName() + "%"}, null, null, null);
			mCursor.getCount();
			if (mCursor.moveToFirst()){
				while (mCursor.isAfterLast() == false) {
			    	mSqlIdList.add(mCursor.getInt(mCursor.getColumnIndex(KEY_ID)));
			    	mCursor.moveToNext();
			    }
			}
			mCursor.close();
		}
		return mSqlIdList;
	}
	
	
//end:class	
}
