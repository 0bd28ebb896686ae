/*
 * Holds the message text parsed from an acknowledge reply.
 */
package com.example.mobilealarm1.communication.sax.acknowledge;

public class Response {
	String cMessage;
	
	public String getMessage() {
		return cMessage;
	}
	
	public void setMessage(String message) {
		cMessage = message;
	}
	
}
