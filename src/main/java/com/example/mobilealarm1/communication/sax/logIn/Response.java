/*
 * Holds the four values parsed from a login reply. The logIn SAX handler sets each field only when
 * its element is seen, so absent elements leave null.
 */
package com.example.mobilealarm1.communication.sax.logIn;

public class Response {
	
	/**
	 * Null when no LOGIN element was parsed, and false for any text other than "true".
	 */
	Boolean cLogin;
	String cUserSessionKey;
	String cOverviewAddress;
	String cMessage;
	
	public Boolean getLogin() {
		return cLogin;
	}
	
	public void setLogin(Boolean login) {
		cLogin = login;
	}
	
	public String getUserSessionKey() {
		return cUserSessionKey;
	}
	
	public void setUserSessionKey(String userSessionKey) {
		cUserSessionKey = userSessionKey;
	}
	
	public String getOverviewAddress() {
		return cOverviewAddress;
	}
	
	public void setOverviewAddress(String overviewAddress) {
		cOverviewAddress = overviewAddress;
	}
	
	public String getMessage() {
		return cMessage;
	}
	
	public void setMessage(String message) {
		cMessage = message;
	}
	
}
