/*
 * Stores and reads app settings in the shared preferences held by MainActivity, keyed by the name
 * of an ePersistentDataKey constant. set() picks the preference type from the runtime class of the
 * value, logs the call as a user action and commits at once. get() reads back with a typed
 * default, and the getDssName and getOverviewLayout helpers turn stored strings into enum choices.
 * Readers must ask for the same type the value was written as.
 */
package com.example.mobilealarm1.storage;

import android.content.SharedPreferences;

import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.log.eLogType;

public class PersistentData {

	//--- input: what we want to store, and the value, to be the same type ---
	public static void set(ePersistentDataKey key, Object value){
		
		// The password is masked in the log text; every other key logs its value via toString, so
		// value must be non-null, because this runs before the try.
		if (key.equals(ePersistentDataKey.Settings_Login_Password)){
			MainActivity.getDatabaseLog().add(eLogType.UserAction, key.toString() + "=" + "*********", false, null);
		} else {
			MainActivity.getDatabaseLog().add(eLogType.UserAction, key.toString() + "=" + value.toString(), false, null);
		}
		
		SharedPreferences.Editor editor = MainActivity.cSharedPreferences.edit();
		ePersistentDataType mDataType = ePersistentDataType.Unknown;

		//--- figure out the data type to be stored and save data ---
		try {			
			// The simple class name chooses the case, e.g. a Boolean value gives "Boolean"; a name
			// that is no constant of ePersistentDataType makes valueOf throw, which the catch
			// below logs, leaving the editor empty.
			mDataType = ePersistentDataType.valueOf(value.getClass().getSimpleName()); 

			switch (mDataType) {
	        case Boolean:  
	             editor.putBoolean(key.toString(),Boolean.valueOf(value.toString()));
	             break; 
	        case Integer: 
	             editor.putInt(key.toString(), Integer.valueOf(value.toString()));
	             break;                 
	        case String:  
	             editor.putString(key.toString(), value.toString());
	             break;
	        case Unknown:   
	             MainActivity.getDatabaseLog().add(eLogType.Coded, "PersistentData/set" + "/switch/" + "case Unknown", false, null);
	            break;
	        default:
	        	MainActivity.getDatabaseLog().add(eLogType.Coded, "PersistentData/set" + "/switch/" + "default", false, null);
	             break;
	        }//end:switch
		} catch (Exception e) {
			MainActivity.getDatabaseLog().add(eLogType.Exception, "PersistentData:" + e.getMessage(), false, e);
		}
		
		// Commit runs even when the try failed, then writing nothing; it writes synchronously and
		// its boolean result is ignored.
		editor.commit();
		
	}

	//--- reading a stored value of the given type ---
	public static Object get(ePersistentDataKey key, ePersistentDataType type){
		Object result = null;
		// A key never written yields the default: false, 0 or an empty string. Any other type
		// leaves result null.
		switch (type) {
        case Boolean:result = MainActivity.cSharedPreferences.getBoolean(key.toString(), false);
             break; 
        case Integer:result = MainActivity.cSharedPreferences.getInt(key.toString(), 0);
             break;                 
        case String: result = MainActivity.cSharedPreferences.getString(key.toString(), "");
            break;
        default:
        	MainActivity.getDatabaseLog().add(eLogType.Coded, "PersistentData/get" + "/switch/" + "default", false, null);
             break;
        }//end:switch
		return result;
	}//end:

	//--- retrieving the chosen dss option, i.e. for retrieving events ---
	public static eDss getDssName(){
		String mDssName = (String) PersistentData.get(ePersistentDataKey.Settings_Overview_DatabaseName, ePersistentDataType.String);
		// An unset key reads as an empty string, so anything but the exact name CURRENT, including
		// nothing, selects HISTORICAL.
		if (mDssName.equals(eDss.CURRENT.toString())){
			return eDss.CURRENT;
		} else {
			return eDss.HISTORICAL;
		}
	}
	
	//--- fetching the get() value, and extracting chosen layout for overview content page ---
	public static eOverviewLayout getOverviewLayout(){
		
		eOverviewLayout mOverviewLayout = eOverviewLayout.Automatic;
		String mLayout = (String) get(ePersistentDataKey.Settings_Overview_Layout, ePersistentDataType.String);
		
		if (mLayout.contains(eOverviewLayout.Mobile.toString())){
			mOverviewLayout = eOverviewLayout.Mobile;
		}
		
		// Tablet is tested after Mobile, so a value containing both names gives Tablet; one
		// containing neither, e.g. an empty unset value, stays Automatic.
		if (mLayout.contains(eOverviewLayout.Tablet.toString())){
			mOverviewLayout = eOverviewLayout.Tablet;
		}
		
		return mOverviewLayout;
	}
	
	
}
