/*
 * Lists the app's screens as constants: the main view, the log, and each settings page.
 */
package com.example.mobilealarm1.gui;

public enum eActivities {
	Main,
	Log,
	Settings_Connection,
	Settings_Filter,
	Settings_Database,
	Settings_Security,
	Settings_Location,
	Settings_Log,
	Settings_GUI,
	Settings_Alarming,
}
