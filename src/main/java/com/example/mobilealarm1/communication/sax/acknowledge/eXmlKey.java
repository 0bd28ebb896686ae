/*
 * Element names the acknowledge handler matches, ignoring case.
 */
package com.example.mobilealarm1.communication.sax.acknowledge;

public enum eXmlKey {
	RESPONSE,
	MESSAGE
}
