package com.example.mobilealarm1.storage;

//--- types of database: historical occurrences and current states ---
public enum eDss {
	/**
	 * getDssName returns this for any stored name other than CURRENT.
	 */
	HISTORICAL,
	CURRENT
}
