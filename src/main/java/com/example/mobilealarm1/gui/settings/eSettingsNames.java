/*
 * Lists six setting names; no behaviour is attached to them.
 */
package com.example.mobilealarm1.gui.settings;

public enum eSettingsNames {

	Notification,
	Overview,
	Filter,
	Location,
	Log,
	Login
}
