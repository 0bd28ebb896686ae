/*
 * Collects a login reply through SAX callbacks. A RESPONSE element creates the Response,
 * characters gathers text, and each end tag copies the gathered text into the matching field:
 * login flag, session key, overview address or message. Fields whose element is absent stay null.
 * Read getResponse only after parsing ends.
 */
package com.example.mobilealarm1.communication.sax.logIn;

import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.log.eLogType;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EventXMLHandler extends DefaultHandler {
	
	Boolean currentElement = false;
	String currentValue = "";
	Response cResponse = null;
	
	public Response getResponse(){
		return cResponse;
	}

	@Override
	public void startElement(String uri, String localName, String qName,	Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = "";

		if (localName.equalsIgnoreCase(eXmlKey.RESPONSE.toString())) {
			cResponse = new Response();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {

		try {
			currentElement = false;

			// Element names here are matched ignoring case, as in startElement.
			if (localName.equalsIgnoreCase(eXmlKey.RESPONSE.toString())) {

			} else if (localName.equalsIgnoreCase(eXmlKey.LOGIN.toString())) {
				// Boolean.valueOf is true only for "true" in any case. Any other text, even with
				// surrounding whitespace, becomes false.
				cResponse.setLogin(Boolean.valueOf(currentValue));
			} else if (localName.equalsIgnoreCase(eXmlKey.USER_SESSION_KEY.toString())) {
				cResponse.setUserSessionKey(currentValue);
			} else if (localName.equalsIgnoreCase(eXmlKey.OVERVIEW_ADDRESS.toString())) {
				cResponse.setOverviewAddress(currentValue);
			} else if (localName.equalsIgnoreCase(eXmlKey.MESSAGE.toString())) {
				cResponse.setMessage(currentValue);
			}

		} catch (Exception ex) {
			// Errors, such as a field element closed before RESPONSE opened, are logged here and
			// parsing carries on.
			MainActivity.getDatabaseLog().add(eLogType.Exception, "LogIn.EventXMLHandler.endElement" + ex.getMessage(), false, ex);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (currentElement) {
			// SAX may split one text node over several calls, so the chunks are joined rather than
			// replaced.
			currentValue = currentValue + new String(ch, start, length);
		}
	}
	
}
