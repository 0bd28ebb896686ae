/*
 * Holds shared helpers for the screens. They shorten strings for display, check date patterns, map
 * settings-menu items to activity intents and split strings into 1-based segments. Others parse
 * dates with a logged fallback, store edit-field text on each change and pick row background and
 * text colours from an event's type, alarm text and acknowledge flag. No state is kept, so the
 * helpers can be called in any order.
 */
package com.example.mobilealarm1.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import com.example.mobilealarm1.R;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.gui.settings.SettingsFilter;
import com.example.mobilealarm1.gui.settings.SettingsLog;
import com.example.mobilealarm1.gui.settings.SettingsLogin;
import com.example.mobilealarm1.gui.settings.SettingsNotification;
import com.example.mobilealarm1.gui.settings.SettingsOverview;
import com.example.mobilealarm1.log.eLogType;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.ePersistentDataKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StaticMethods {
	
	/**
	 * Cuts the middle out and joins the two ends with "...", so the result is exactly maxLength
	 * long. For example, a 20-character string with maxLength 10 gives iniMax 7, so the first 3
	 * and last 4 characters are kept. Strings no longer than maxLength, and any maxLength of 4 or
	 * less, are returned unchanged.
	 */
	public static String shortenString(String str, int maxLength) {
		String shortString = str;
		
		int length = str.length();
		if (length > maxLength && maxLength > 4) {
			int iniMax = maxLength -3;
			int first = iniMax/2;
			int second = iniMax - first;
			
			String first_str = str.substring(0, first);
			String second_str = str.substring(length - second) ;
			
			shortString = first_str + "..." + second_str;
		}
		
		return shortString;
	}

	/**
	 * Builds a SimpleDateFormat with the default locale only to see whether the pattern is
	 * accepted. Any exception from the constructor makes the result false.
	 */
	public static Boolean isValidFormatter(String format) {
	    Boolean valid;
		try {
	        new SimpleDateFormat(format);
	        valid = true;
	    } catch (Exception e) {
	    	valid = false;
	    }

	    return valid;
	}
	
	/**
	 * Maps a settings-menu item id to an Intent for the matching activity. An id with no case
	 * returns null, so callers must check before starting it.
	 */
	public static Intent menuSelector_Settings(Context context, MenuItem item) {
		Intent mIntent = null;
		
		switch (item.getItemId()) {
		case R.id.settings_alarming_menu_item_main:
			mIntent = new Intent(context, MainActivity.class);
			break;
		case R.id.settings_alarming_menu_item_settings_alarming:
			mIntent = new Intent(context, SettingsNotification.class);
			break;
		case R.id.settings_alarming_menu_item_settings_log:
			mIntent = new Intent(context, SettingsLog.class);
			break;
		case R.id.settings_alarming_menu_item_settings_database:
			mIntent = new Intent(context, SettingsOverview.class);
			break;
		case R.id.settings_alarming_menu_item_settings_filter:
			mIntent = new Intent(context, SettingsFilter.class);
			break;
		case R.id.settings_alarming_menu_item_settings_login:
			mIntent = new Intent(context, SettingsLogin.class);
			break;
		}
		
		return mIntent;
	}
	
	/**
	 * Stores the field's text under the key on every change, whichever keyboard typed it (an
	 * on-screen keyboard sends no key events). Trimmed when asked, else raw, without validation.
	 */
	public static void storeOnChange(EditText field, final ePersistentDataKey key, final boolean trim) {
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				PersistentData.set(key, trim ? s.toString().trim() : s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}
	
	/**
	 * Returns the 1-based segment substring_nr of the input, split on separator. For "A/B/C", nr 1
	 * gives "A" at the first separator and nr 3 gives "C" after the loop. An nr of 0, or an nr
	 * greater than the number of segments, returns null.
	 */
	public static String getSubstring(String in, int substring_nr, char separator) {
		
		String mSubstring = null;
		int lastPos = in.length();
		int mCountWord = 0;
		int mOldPos = 0;
		for (int i=0; i<lastPos; i++) {
			if (in.charAt(i) == separator) {
				mCountWord++;
				if (substring_nr == mCountWord){
					mSubstring = in.substring(mOldPos, i);
				}
				mOldPos = i+1;
			}
		}
		// The last segment has no separator after it, so it is taken here when exactly
		// substring_nr-1 separators were seen.
		if (mCountWord == substring_nr-1) {
			mSubstring = in.substring(mOldPos, lastPos);
		}
		
		return mSubstring;
	}
	
	public static Date convertStringToDate(String baseFormat, String dateToBeParsed) {

		SimpleDateFormat sdf = null;
		
		// Starts as the current time so that a failed parse still returns a Date, but callers
		// cannot tell that fallback from a real result.
		Date mDate = new Date();
		try {

			// Locale.ENGLISH keeps month and day names in the pattern parsing the same whatever
			// the device language.
			sdf = new SimpleDateFormat(baseFormat, Locale.ENGLISH);
			mDate = sdf.parse(dateToBeParsed);

		} catch (Exception ex) {
			MainActivity.getDatabaseLog()
					.add(eLogType.Exception,
							"StaticMethods.convertStringToDate: " + ex.getMessage(),
							false,
							ex);
		}

		return mDate;
	}

	/**
	 * ACKNOW rows are coloured by alarm text alone. NORMAL rows are green only when acknowledged,
	 * and ALARM rows get a severity colour only when acknowledged. Every other case, including
	 * REPEAT, returns 0, which Android reads as fully transparent.
	 */
	public static int getColor_Background(String eventType, String alarmText, Boolean acknowledge) {
		int mColor = 0;

		if(eventType.contentEquals(eEventType.ACKNOW.toString())) {
			if (alarmText.contentEquals("NORMAL")) {
				mColor = Color.rgb(153, 255, 153);
			}
			else if (alarmText.contentEquals("HIGH HIGH") || alarmText.contentEquals("LOW LOW")) {
				mColor = Color.rgb(255, 224, 224);
			}
			else if (alarmText.contentEquals("HIGH") || alarmText.contentEquals("LOW")) {
				mColor = Color.rgb(255, 255, 204);
			}
		}
		else if(eventType.contentEquals(eEventType.NORMAL.toString())) {
			if (acknowledge == true) {
				mColor = Color.rgb(153, 255, 153);
			}
		}
		else if(eventType.contentEquals(eEventType.ALARM.toString())) {
			if (acknowledge == true) {
				if (alarmText.contentEquals("HIGH HIGH") || alarmText.contentEquals("LOW LOW")) {
					mColor = Color.rgb(255, 224, 224);
				}
				else if (alarmText.contentEquals("HIGH") || alarmText.contentEquals("LOW")) {
					mColor = Color.rgb(255, 255, 204);
				}
			}
		}

		return mColor;
	}

	/**
	 * The literals match the eEventType constant names. Any unknown type, and ACKNOW, gives black
	 * text.
	 */
	public static int getColor_Text(String eventType) {
		int mColor = Color.BLACK;

		if (eventType.contentEquals("ACKNOW")) {
			mColor = Color.BLACK;
		}
		else if (eventType.contentEquals("NORMAL")) {
			mColor = Color.rgb(0, 128, 0);
		}
		else if (eventType.contentEquals("ALARM")) {
			mColor = Color.rgb(255, 0, 0);
		}
		else if (eventType.contentEquals("REPEAT")) {
			mColor = Color.MAGENTA;
		}

		return mColor;
	}
}
