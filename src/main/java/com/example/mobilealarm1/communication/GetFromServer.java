/*
 * Posts form requests to the alarm server and turns the replies into events or a graphic name.
 * Both public requests go through post, which adds the stored user key and user name and builds
 * the address from the stored server address. post throws on a network failure or on any status
 * other than 200. getLatestEvents then feeds the reply text to parseReply, which drives a SAX
 * reader into an EventXMLHandler whose list becomes the result. The class holds no state; each
 * call opens and shuts down its own HTTP client.
 */
package com.example.mobilealarm1.communication;

import com.example.mobilealarm1.common.Event;
import com.example.mobilealarm1.communication.sax.mainPage.EventXMLHandler;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads events and related graphics from the alarm server. A network failure or a refused request
 * throws, so the caller can report it.
 */
public class GetFromServer {

	//--- events of the "Current" or "Historical" dss after 'stamp', at most 'max'; null when the reply cannot be parsed ---
	public static ArrayList<Event> getLatestEvents(String dss, Long stamp, Integer max) throws Exception {
		// Every value is sent as text: String.valueOf on a null stamp or max sends the word
		// "null". For example, dss "Current", stamp 0 and max 50 give dss=Current, stamp=0 and
		// max=50, and post then appends keyUser and userName.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("dss", dss));
		nameValuePairs.add(new BasicNameValuePair("stamp", String.valueOf(stamp)));
		nameValuePairs.add(new BasicNameValuePair("max", String.valueOf(max)));
		// Network failures and refused requests propagate from here to the caller and are not
		// caught below.
		String mReply = post("/MobileAlarmEvents", nameValuePairs);

		try {
			EventXMLHandler myXMLHandler = new EventXMLHandler();
			parseReply(mReply, myXMLHandler);
			return myXMLHandler.getItemsList();
		} catch (SAXException e) {
			// Only a malformed reply maps to null. An IOException or ParserConfigurationException
			// from parseReply still propagates, so a caller must handle both null and an
			// exception.
			return null;
		}
	}

	//--- parses a server reply into the handler, element names as local names; external entities resolve to nothing ---
	public static void parseReply(String reply, DefaultHandler handler) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// With namespace awareness on, the handler receives element names as local names, so a
		// prefixed element arrives under its bare name.
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// Every external DTD or entity the reply refers to resolves to an empty input, so parsing
		// never fetches anything beyond the reply string itself.
		xr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// Only the content handler is installed. The handler's error callbacks are not registered
		// with the reader.
		xr.setContentHandler(handler);
		InputSource inStream = new InputSource();
		inStream.setCharacterStream(new StringReader(reply));
		xr.parse(inStream);
	}

	//--- name of the graphic the server relates to the item ---
	public static String getRelatedAddress(String itemName) throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("itemName", itemName));
		// trim drops the whitespace or line break around the name in the reply body.
		return post("/MobileAlarmRelatedGraphic", nameValuePairs).trim();
	}

	//--- posts the form with user key and user name, returns the reply text of a 200 answer ---
	private static String post(String path, List<NameValuePair> nameValuePairs) throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Parameters.TIMEOUT_TIME);
		HttpPost httppost = new HttpPost("http://" + PersistentData.get(ePersistentDataKey.Settings_Login_ServerAddress, ePersistentDataType.String) + path);

		// The two credentials are appended to the caller's own list after its parameters, so the
		// list passed in grows by two entries.
		nameValuePairs.add(new BasicNameValuePair("keyUser", (String) PersistentData.get(ePersistentDataKey.Settings_Login_UserKey, ePersistentDataType.String)));
		nameValuePairs.add(new BasicNameValuePair("userName", (String) PersistentData.get(ePersistentDataKey.Settings_Login_UserName, ePersistentDataType.String)));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = httpclient.execute(httppost);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The body is copied out in full before the connection manager is shut down, because the
		// shutdown closes the connection the entity would be read from.
		response.getEntity().writeTo(out);
		out.close();
		httpclient.getConnectionManager().shutdown();
		if (response.getStatusLine().getStatusCode() != 200) {
			// A refused request reports the path, the status code and the trimmed body text, for
			// example "Server /MobileAlarmEvents: 403 ..." followed by whatever the server sent.
			throw new Exception("Server " + path + ": " + response.getStatusLine().getStatusCode() + " " + out.toString().trim());
		}
		// Only a successful reply is decoded as UTF-8.
		return out.toString("UTF-8");
	}
}
