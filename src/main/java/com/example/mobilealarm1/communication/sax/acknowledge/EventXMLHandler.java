/*
 * Collects an acknowledge reply through SAX callbacks. A RESPONSE element creates the Response,
 * characters appends text to a buffer that each start tag clears, and the end of MESSAGE copies
 * the buffer into the Response. Read getResponse after parsing ends; it stays null if no RESPONSE
 * element appeared.
 */
package com.example.mobilealarm1.communication.sax.acknowledge;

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

		// A "RESPONSE" name in any case creates the Response, as endElement ignores case.
		if (localName.equalsIgnoreCase(eXmlKey.RESPONSE.toString())) {
			cResponse = new Response();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {

		try {
			currentElement = false;

			if (localName.equalsIgnoreCase(eXmlKey.RESPONSE.toString())) {

			} else if (localName.equalsIgnoreCase(eXmlKey.MESSAGE.toString())) {
				// A MESSAGE closed before any RESPONSE opened leaves cResponse null. The resulting
				// exception is caught below and logged instead of stopping the parse.
				cResponse.setMessage(currentValue);
			}
		} catch (Exception ex) {
			MainActivity.getDatabaseLog()
				.add(eLogType.Exception,
						"Acknowledge.EventXMLHandler.endElement: " + ex.getMessage(),
						false,
						ex);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text is kept only between a start tag and the next end tag. Text in a parent after a
		// child element closes is dropped.
		if (currentElement) {
			currentValue = currentValue + new String(ch, start, length);
		}
	}
	
}
