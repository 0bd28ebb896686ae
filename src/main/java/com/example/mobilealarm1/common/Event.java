/*
 * Holds one alarm event as plain fields set one by one through setters. setName is the only setter
 * that derives a second value: it takes the first '/'-separated segment of the name and parses it
 * with SQLite_Events.DSS_NAME_FORMAT into cName_Time.
 */
package com.example.mobilealarm1.common;

import com.example.mobilealarm1.storage.SQLite_Events;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Event {

	private String cName;
	private String cTime;
	private Long cStamp;
	private Integer cPriority;
	private Integer cRptCount;
	private Boolean cAcknowledged;
	private String cType;
	private String cItemName;
	private String cAlarmText;
	
	private Date cName_Time;

	// returns
	public String getName() {
		return cName;
	}

	public String getTime_Long() {
		return cTime;
	}
	
	public Long getStamp() {
		return cStamp;
	}

	public Date getNameTime() {
		return cName_Time;
	}
	
	/**
	 * cTime must hold epoch milliseconds as decimal text, or Long.valueOf throws
	 * NumberFormatException.
	 */
	public String getTime_String(String format) {
		Date date = new Date(Long.valueOf(cTime));
		return new SimpleDateFormat(format, Locale.ENGLISH).format(date);
	}

	public Integer getPriority() {
		return cPriority;
	}

	public Integer getRptCount() {
		return cRptCount;
	}

	public Boolean getAcknowledge() {
		return cAcknowledged;
	}
	
	public String getAcknowledge_Str() {
		// Needs cAcknowledged to be set first, since unboxing a null Boolean throws
		// NullPointerException.
		return cAcknowledged ? "true" : "false";
	}

	public String getType() {
		return cType;
	}

	public String getItemName() {
		return cItemName;
	}

	public String getAlarmText() {
		return cAlarmText;
	}

	// sets
	public void setTime(String time) {
		cTime = time;
	}
	
	public void setStamp(Long time) {
		cStamp = time;
	}

	public void setPriority(Integer priority) {
		cPriority = priority;
	}

	public void setRptCount(Integer rptCount) {
		cRptCount = rptCount;
	}

	public void setAcknowledged(Boolean acknowledged) {
		cAcknowledged = acknowledged;
	}

	public void setType(String type) {
		cType = type;
	}

	public void setItemName(String itemName) {
		cItemName = itemName;
	}

	public void setAlarmText(String text) {
		cAlarmText = text;
	}

	public void setName(String name) {
		cName = name;
		
		// Segment 1 is the text before the first '/', or the whole name if it has none. If that
		// text does not parse, the parse helper logs the error and falls back to the current time.
		String subStr = StaticMethods.getSubstring(name, 1, '/');
		cName_Time = StaticMethods.convertStringToDate(SQLite_Events.DSS_NAME_FORMAT, subStr);
	}
}
