/*
 * Event type names whose toString values are compared against event strings.
 */
package com.example.mobilealarm1.common;

enum eEventType {
	ALARM,
	NORMAL,
	ACKNOW,
	REPEAT
}
