/*
 * Layout choices for the overview page, picked by stored setting text.
 */
package com.example.mobilealarm1.storage;

public enum eOverviewLayout {
	Mobile,
	Tablet,
	Automatic
}
