/*
 * Declares the three steps SettingsOverview implements and calls from onCreate.
 */
package com.example.mobilealarm1.gui.settings;

public interface iSettings {
	void init();
	void setFormObjectsListeners();
	void updateFormObjectsStatus();
}
