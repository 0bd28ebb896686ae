/*
 * Element names the login handler matches, ignoring case.
 */
package com.example.mobilealarm1.communication.sax.logIn;

public enum eXmlKey {
	RESPONSE,
	LOGIN,
	USER_SESSION_KEY,
	OVERVIEW_ADDRESS,
	MESSAGE
}
