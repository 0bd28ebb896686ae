/*
 * Builds a list of Event objects from an XML stream as a SAX handler. startElement clears the text
 * buffer and, on an event element, starts a fresh Event; characters collects text while inside an
 * element; endElement copies that text into the field of the current Event named by the closing
 * element, and appends the Event to the list when the event element closes. The three fields below
 * are shared state across these callbacks, and getItemsList is read once parsing has finished.
 */
package com.example.mobilealarm1.communication.sax.mainPage;

import com.example.mobilealarm1.common.Event;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.log.eLogType;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EventXMLHandler extends DefaultHandler {
	/**
	 * Set on every start tag and cleared on every end tag, so text between a closing tag and the
	 * next opening tag is never collected.
	 */
	Boolean currentElement = false;
	String currentValue = "";
    Event cEvent=null;    
    private ArrayList<Event> cEventsList = new ArrayList<Event>();
    
    /**
     * Returns the same list the handler fills, not a copy.
     */
    public ArrayList<Event> getItemsList(){
	  return cEventsList;
    }
    
    @Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = "";
		if (localName.equalsIgnoreCase(eXmlKey.EVENT.toString())){
		    cEvent= new Event();
		}
	
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		try{
			currentElement = false;
	        if (localName.equalsIgnoreCase(eXmlKey   .EVENT.toString())){
	        	// The Event is added as it stands; a field element seen before any event element
	        	// finds cEvent null, and the setter's exception is caught and logged below.
	        	cEventsList.add(cEvent);
	        }else if (localName.equalsIgnoreCase(eXmlKey   .ALARM_TIME.toString())){
	            cEvent.setTime(currentValue);
	        }else if (localName.equalsIgnoreCase(eXmlKey   .STAMP.toString())){
	        	// Every '.' and ',' is stripped before parsing, so "1,234.5" becomes "12345"; each
	        	// kind of strip is logged once per value.
	        	String mStampValue = currentValue;
	        	if (mStampValue.contains(".")){
	        		mStampValue = mStampValue.replace(".", "");
	        		MainActivity.getDatabaseLog().add(eLogType.Coded, "EventXMLHandler StampValue fixed (.)", false, null);
	        	}
	        	if (mStampValue.contains(",")){
	        		mStampValue = mStampValue.replace(",", "");
	        		MainActivity.getDatabaseLog().add(eLogType.Coded, "EventXMLHandler StampValue fixed (,)", false, null);
	        	}
	        	// Empty or non-digit text makes Long.valueOf throw, which is caught below and
	        	// leaves the stamp unset.
	        	cEvent.setStamp(Long.valueOf(mStampValue));
	        }
	        else if (localName.equalsIgnoreCase(eXmlKey	.NAME.toString())){
	        	cEvent.setName(currentValue);
	        }
	        else if (localName.equalsIgnoreCase(eXmlKey   .PRIORITY.toString())){
	        	cEvent.setPriority(Integer.valueOf(currentValue));
	        }
	        else if (localName.equalsIgnoreCase(eXmlKey   .RPT_COUNT.toString())){
	        	cEvent.setRptCount(Integer.valueOf(currentValue));
	        }
	        else if (localName.equalsIgnoreCase(eXmlKey   .ACK.toString())){
	        	// Boolean.valueOf gives true only for "true" in any case; any other text gives
	        	// false.
	        	cEvent.setAcknowledged(Boolean.valueOf(currentValue));
	        }
	        else if (localName.equalsIgnoreCase(eXmlKey.EVENT_TYPE.toString())){
	        	cEvent.setType(currentValue);
	        }
	        else if (localName.equalsIgnoreCase(eXmlKey.ITEM_NAME.toString())){
	        	cEvent.setItemName(currentValue);
	        }
	        else if (localName.equalsIgnoreCase(eXmlKey.ALARM_TEXT.toString())){
	        	cEvent.setAlarmText(currentValue);
	        }


		}catch(Exception e){
			// A failed field is only logged; parsing continues and the event is still added when
			// its element closes.
			MainActivity.getDatabaseLog().add(eLogType.Exception, "MainPage.EventXMLHandler.endElement" + e.getMessage(), false, e);
		}



	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (currentElement) {
			// The parser may split one element's text across several calls, so the pieces are
			// appended.
			currentValue = currentValue + new String(ch, start, length);
			}
	}



}
