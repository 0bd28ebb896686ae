/*
 * Background worker that drains a static queue of event keys and posts each one to the server's
 * MobileAlarmAcknowledge endpoint with the stored user key and name. Any thread adds keys through
 * sendKey. onHandleIntent loops on the IntentService worker thread until stop() sets the shared
 * flag or the stored DSS name is HISTORICAL. A reply with status 200 is parsed as XML, and
 * failures go to an error list that skips consecutive repeats.
 */
package com.example.mobilealarm1.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.example.mobilealarm1.communication.GetFromServer;
import com.example.mobilealarm1.communication.Parameters;
import com.example.mobilealarm1.communication.sax.acknowledge.EventXMLHandler;
import com.example.mobilealarm1.communication.sax.acknowledge.Response;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.log.eLogType;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.eDss;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

/**
 * Sends acknowledge requests queued by the user to the server (FIFO - first in first out).
 * Current running thread of Service2 is available by Thread.currentThread().getId().
 * This one here is PostAcknowledge and it runs as Service2.
 */
public class SrvPostAcknowledge extends IntentService {

    private static volatile Boolean cServiceStatus_Running   = false;
    /**
     * Starts null and is reset to false on every start, so a stop() issued before onHandleIntent
     * begins is overwritten and has no effect.
     */
    private static volatile Boolean cStopRequest;
    /**
     * Pending keys in arrival order, touched only under the class monitor.
     */
    private static LinkedList<String> cEventKeys   = new LinkedList<String>();

    private static String cPass     = null;

    /* Errors list */
    private static LinkedList<String> cErrors = new LinkedList<String>();

    Response cResponse = null;

    /**
     * My service intent name.
     */
    public SrvPostAcknowledge() {
        super("SrvAcknowledgePost");
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service.
     * Processes queued event keys until stopped.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    try {

            cServiceStatus_Running = true;
            cStopRequest = false;

            MainActivity.getDatabaseLog().add(eLogType.Info, "Service2 (ID: " + String.valueOf(Thread.currentThread().getId()) + ") - PostAcknowledge: started", false, null);

            // Each pass handles at most one key, and continue skips the sleep, so a backlog drains
            // back to back while an empty queue is polled once per second.
            while (!cStopRequest) {

                Log.i("Service2: " + Thread.currentThread().getId() + " (PostAcknowledge)", "in progress");

                // A HISTORICAL DSS ends the loop like a stop request, but any keys still queued
                // are kept for a later run.
                if (PersistentData.getDssName().equals(eDss.HISTORICAL)) {
                    break;
                }

                /* Fifo queue: Get event keys from users and process */
                if (!cEventKeys.isEmpty()) {

                    /* First element without keeping in stack */
                    String mEventKey;
                    // Uses the same monitor as the static synchronized sendKey, so taking the head
                    // cannot interleave with an append.
                    synchronized (SrvPostAcknowledge.class) {
                        mEventKey = cEventKeys.getFirst();
                        cEventKeys.removeFirst();
                    }

                    // Building the client, URL and form entity happens outside the inner try, so a
                    // failure here reaches the outer catch and ends the service.
                    HttpClient httpclient = new DefaultHttpClient();
                    httpclient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Parameters.TIMEOUT_TIME);
                    HttpPost httppost = new HttpPost("http://" + PersistentData.get(ePersistentDataKey.Settings_Login_ServerAddress, ePersistentDataType.String) + "/MobileAlarmAcknowledge");

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("keyEvent", mEventKey));
                    nameValuePairs.add(new BasicNameValuePair("keyUser", (String) PersistentData.get(ePersistentDataKey.Settings_Login_UserKey, ePersistentDataType.String)));
                    nameValuePairs.add(new BasicNameValuePair("userName", (String) PersistentData.get(ePersistentDataKey.Settings_Login_UserName, ePersistentDataType.String)));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    try {

                        HttpResponse response = httpclient.execute(httppost);
                        // The key is recorded as requested as soon as execute returns, whatever
                        // the status code. If execute throws, the key is neither recorded nor put
                        // back in the queue.
                        MainActivity.getDatabaseAcknowledgeRequest().addAcknowledgeRequest(mEventKey);
                        MainActivity.getDatabaseLog().add(eLogType.Info, "Service2 (ID: " + String.valueOf(Thread.currentThread().getId()) + ") - PostAcknowledge: " + mEventKey, false, null);

                    /* Open xml */
                        if (response.getStatusLine().getStatusCode() == 200) {

                            // The whole reply is buffered in memory and converted with the
                            // platform default charset before parsing.
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            response.getEntity().writeTo(out);
                            out.close();

                            EventXMLHandler myXMLHandler = new EventXMLHandler();
                            GetFromServer.parseReply(out.toString(), myXMLHandler);

                            cResponse = myXMLHandler.getResponse();

                            /* Exception ? */
                            if (cResponse.getMessage().contains("*")) {
                                // A message containing an asterisk is treated as a server-side
                                // error: it goes to the error list and is logged as an exception,
                                // and like every reply it is also logged as Info.
                                addErrorList(cResponse.getMessage());
                                MainActivity.getDatabaseLog().add(eLogType.Exception, cResponse.getMessage(), false, null);
                            }
                            MainActivity.getDatabaseLog().add(eLogType.Info, cResponse.getMessage(), false, null);
                        }

                    } catch (Exception e) {
                        addErrorList(e.getMessage());
                    }
                    httpclient.getConnectionManager().shutdown();
                    /* Next key without waiting */
                    continue;
                }
                // An interrupt during this sleep falls to the outer catch and ends the service.
                Thread.sleep(1000);
            }

            MainActivity.getDatabaseLog().add(eLogType.Info, "Service2 (ID: " + String.valueOf(Thread.currentThread().getId()) + ") - PostAcknowledge: stopped", false, null);
            cServiceStatus_Running = false;
            // The error list is cleared only on a normal stop, and keeps its entries after a fatal
            // exception.
            getErrorList().clear();

    } catch (Exception e) {
        MainActivity.getDatabaseLog().add(eLogType.Exception, e.getMessage(), false, e);
        MainActivity.getDatabaseLog().add(eLogType.Exception, "Service2 (ID: " + String.valueOf(Thread.currentThread().getId()) + ") - PostAcknowledge: stopped by exception", false, null);
        addErrorList(e.getMessage());
        cServiceStatus_Running = false;
    }
    }

    /**
     * Puts event key from an user into FIFO queue.
     * @param eventKey Key to be send to server.
     * @param pass Password stored with the key.
     */
    public static synchronized void sendKey(String eventKey, String pass) {
        MainActivity.getDatabaseLog().add(eLogType.UserActionAcknowledge, eventKey, true, null);
        cEventKeys.addLast(eventKey);
        cPass = pass;
    }

    /**
     * Service status.
     * @return True if running, false otherwise.
     */
    public static Boolean isRunning() {
        return cServiceStatus_Running;
    }

    /**
     * Returns the live list, not a copy. The lock covers only this call.
     */
    public static synchronized LinkedList<String> getErrorList() {
        return cErrors;
    }

    /**
     * Skips an error equal to the last entry. For example, timeout, timeout, refused gives two
     * entries, and timeout, refused, timeout gives three. A null last entry counts as an empty
     * list, so null messages are appended every time.
     */
    public static synchronized void addErrorList(String error) {
        if (getErrorList().peekLast() == null) {
            getErrorList().add(error);
        }
        else if (!getErrorList().peekLast().equals(error)) {
            getErrorList().add(error);
        }
    }

    public static void stop() {

        // Only sets the flag, which the worker sees at its next loop check, after the key in
        // flight or the current one-second sleep.
        cStopRequest = true;
    }
}
