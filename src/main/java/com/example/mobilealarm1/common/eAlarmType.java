/*
 * Four alarm level codes, declared from HH down to LL.
 */
package com.example.mobilealarm1.common;

public enum eAlarmType {
	HH,
	HI,
	LO,
	LL
}
