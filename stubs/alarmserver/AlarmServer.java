/*
 * Stand-in for the plant-control alarm server the app signs in to; that system can't be had here.
 * Plain Java on the JDK's HttpServer, no canned answers: users come from a users file
 * ("user;password" a line), alarm events from an alarms file read at start and from standard input
 * while it runs, one line each: "ITEM;ALARM_TEXT;PRIORITY;GRAPHIC" (ALARM_TEXT is HIGH HIGH, HIGH,
 * LOW, LOW LOW or NORMAL; the graphic may be left out after the item's first line).
 *
 * Run: java stubs/alarmserver/AlarmServer.java PORT stubs/alarmserver/users.txt stubs/alarmserver/alarms.txt
 */
package alarmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class AlarmServer {

	//--- one alarm point of the plant and one event of its history ---
	static class Item { String name, text = "NORMAL", graphic; int priority, repeat; boolean acknowledged = true; Event last; }
	static class Event { long stamp, time; String name, type, item, text; int priority, repeat; boolean ack; }

	private final HttpServer cServer;
	private final Map<String, String> cUsers = new HashMap<String, String>();
	private final Map<String, String> cSessions = new HashMap<String, String>();
	private final Map<String, Item> cItems = new LinkedHashMap<String, Item>();
	private final List<Event> cEvents = new ArrayList<Event>();
	/** Infos and locations posted to /MobileAlarmInfo, as "user: text". */
	public final List<String> cInfos = Collections.synchronizedList(new ArrayList<String>());
	private long cStamp = 0;

	public AlarmServer(int port, Path users, Path alarms) throws IOException {
		for (String mLine : Files.readAllLines(users, StandardCharsets.UTF_8)) {
			String[] mParts = mLine.split(";");
			if (mParts.length == 2 && !mLine.startsWith("#")) cUsers.put(mParts[0].trim(), mParts[1].trim());
		}
		for (String mLine : Files.readAllLines(alarms, StandardCharsets.UTF_8)) addAlarm(mLine);

		cServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		cServer.createContext("/", this::handle);
		cServer.start();
	}

	public int getPort() {
		return cServer.getAddress().getPort();
	}

	public void stop() {
		cServer.stop(0);
	}

	//--- "ITEM;ALARM_TEXT;PRIORITY;GRAPHIC": a change of state, or a repeat of the same alarm ---
	public synchronized void addAlarm(String line) {
		String[] mParts = line.split(";");
		if (line.startsWith("#") || mParts.length < 3) return;
		Item mItem = cItems.get(mParts[0].trim());
		if (mItem == null) {
			mItem = new Item();
			mItem.name = mParts[0].trim();
			cItems.put(mItem.name, mItem);
		}
		if (mParts.length > 3) mItem.graphic = mParts[3].trim();
		String mText = mParts[1].trim();
		mItem.priority = Integer.parseInt(mParts[2].trim());

		if (mText.equals("NORMAL")) {
			if (mItem.text.equals("NORMAL")) return;
			mItem.text = mText;
			addEvent(mItem, "NORMAL", false);
		} else if (mText.equals(mItem.text)) {
			mItem.repeat++;
			addEvent(mItem, "REPEAT", mItem.acknowledged);
		} else {
			mItem.text = mText;
			mItem.repeat = 0;
			mItem.acknowledged = false;
			addEvent(mItem, "ALARM", false);
		}
		System.out.println("event " + mItem.last.name + " " + mItem.last.type + " " + mText);
	}

	private void addEvent(Item item, String type, boolean ack) {
		Event mEvent = new Event();
		mEvent.stamp = ++cStamp;
		mEvent.time = System.currentTimeMillis();
		mEvent.type = type;
		mEvent.item = item.name;
		mEvent.text = item.text;
		mEvent.priority = item.priority;
		mEvent.repeat = item.repeat;
		mEvent.ack = ack;
		// The name is the key: event time, stamp and item, unique for every event
		mEvent.name = new SimpleDateFormat("dd-MMM-yy kk:mm:ss.SSS", Locale.ENGLISH).format(new Date(mEvent.time)) + "/" + mEvent.stamp + "/" + item.name;
		cEvents.add(mEvent);
		item.last = mEvent;
	}

	//--- one handler for every path: the form is read, the answer computed from the data ---
	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> mForm = new HashMap<String, String>();
		String mBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String mPair : mBody.split("&")) {
			int mEq = mPair.indexOf('=');
			if (mEq > 0) mForm.put(URLDecoder.decode(mPair.substring(0, mEq), "UTF-8"), URLDecoder.decode(mPair.substring(mEq + 1), "UTF-8"));
		}
		String mPath = exchange.getRequestURI().getPath();
		String mUser = cSessions.get(mForm.get("keyUser"));
		int mStatus = 200;
		String mReply;

		if (mPath.equals("/MobileAlarmLogin")) {
			String mPassword = cUsers.get(mForm.get("userName"));
			if (mPassword == null) {
				mReply = response("<LOGIN>false</LOGIN><MESSAGE>Unknown user</MESSAGE>");
			} else if (!mPassword.equals(mForm.get("password"))) {
				mReply = response("<LOGIN>false</LOGIN><MESSAGE>Wrong password</MESSAGE>");
			} else {
				String mKey = UUID.randomUUID().toString();
				cSessions.put(mKey, mForm.get("userName"));
				mReply = response("<LOGIN>true</LOGIN><USER_SESSION_KEY>" + mKey + "</USER_SESSION_KEY><OVERVIEW_ADDRESS>http://"
						+ escape(exchange.getRequestHeaders().getFirst("Host")) + "/MobileAlarmOverview</OVERVIEW_ADDRESS>");
			}
		} else if (mPath.equals("/MobileAlarmInfo")) {
			String mInfo = mForm.containsKey("location") ? mForm.get("location") : mForm.get("info");
			cInfos.add(mForm.get("userName") + ": " + mInfo);
			System.out.println("info " + mForm.get("userName") + ": " + mInfo);
			mReply = response("<MESSAGE>Recorded</MESSAGE>");
		} else if (mUser == null) {
			mStatus = 403;
			mReply = response("<MESSAGE>*Unknown user key</MESSAGE>");
		} else if (mPath.equals("/MobileAlarmAcknowledge")) {
			Item mItem = cItems.get(mForm.get("keyEvent"));
			if (mItem == null) {
				mReply = response("<MESSAGE>*Unknown item: " + escape(mForm.get("keyEvent")) + "</MESSAGE>");
			} else if (mItem.acknowledged) {
				mReply = response("<MESSAGE>Already acknowledged: " + escape(mItem.name) + "</MESSAGE>");
			} else {
				mItem.acknowledged = true;
				addEvent(mItem, "ACKNOW", true);
				System.out.println("acknowledged " + mItem.name + " by " + mUser);
				mReply = response("<MESSAGE>Acknowledged: " + escape(mItem.name) + "</MESSAGE>");
			}
		} else if (mPath.equals("/MobileAlarmEvents")) {
			StringBuilder mEvents = new StringBuilder("<EVENTS>");
			if ("Current".equals(mForm.get("dss"))) {
				// Alarms still in alarm or not yet acknowledged, each with its latest event
				for (Item mItem : cItems.values()) {
					if (mItem.last != null && (!mItem.text.equals("NORMAL") || !mItem.acknowledged)) mEvents.append(event(mItem.last, mItem.acknowledged));
				}
			} else {
				long mAfter = Long.parseLong(mForm.get("stamp"));
				int mMax = Integer.parseInt(mForm.get("max"));
				for (Event mEvent : cEvents) {
					if (mEvent.stamp > mAfter && mMax-- > 0) mEvents.append(event(mEvent, mEvent.ack));
				}
			}
			mReply = mEvents.append("</EVENTS>").toString();
		} else if (mPath.equals("/MobileAlarmRelatedGraphic")) {
			Item mItem = cItems.get(mForm.get("itemName"));
			if (mItem == null || mItem.graphic == null) {
				mStatus = 404;
				mReply = "Unknown item";
			} else {
				mReply = mItem.graphic;
			}
		} else {
			mStatus = 404;
			mReply = "Unknown path";
		}

		byte[] mBytes = mReply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", mReply.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(mStatus, mBytes.length);
		OutputStream mOut = exchange.getResponseBody();
		mOut.write(mBytes);
		mOut.close();
	}

	private static String response(String inner) {
		return "<RESPONSE>" + inner + "</RESPONSE>";
	}

	private static String event(Event event, boolean ack) {
		return "<EVENT><NAME>" + escape(event.name) + "</NAME><ALARM_TIME>" + event.time + "</ALARM_TIME><STAMP>" + event.stamp
				+ "</STAMP><PRIORITY>" + event.priority + "</PRIORITY><RPT_COUNT>" + event.repeat + "</RPT_COUNT><ACK>" + ack
				+ "</ACK><EVENT_TYPE>" + event.type + "</EVENT_TYPE><ITEM_NAME>" + escape(event.item) + "</ITEM_NAME><ALARM_TEXT>"
				+ escape(event.text) + "</ALARM_TEXT></EVENT>";
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		AlarmServer mServer = new AlarmServer(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
		System.out.println("Alarm server on 127.0.0.1:" + mServer.getPort() + "; type alarm lines (ITEM;ALARM_TEXT;PRIORITY;GRAPHIC)");
		BufferedReader mIn = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String mLine = mIn.readLine(); mLine != null; mLine = mIn.readLine()) mServer.addAlarm(mLine);
	}
}
