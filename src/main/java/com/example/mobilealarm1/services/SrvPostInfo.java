/*
 * Background worker that drains a static queue of Location or String items and posts each one to
 * the server's MobileAlarmInfo endpoint with the stored user name. Any thread adds items through
 * sendInfo. onHandleIntent loops on the IntentService worker thread until stop() sets the volatile
 * flag, taking items under the class monitor. Failures are collected in an error list that skips
 * consecutive repeats.
 */
package com.example.mobilealarm1.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.example.mobilealarm1.communication.Parameters;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.gui.settings.SettingsLocation;
import com.example.mobilealarm1.log.eLogType;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

/**
 * Sends info (ex. location) to server.
 */
public class SrvPostInfo extends IntentService {

    private static volatile Boolean cServiceStatus_Running   = false;
    /**
     * Reset to false on each start, so a stop() issued before the worker starts is lost.
     */
    private static volatile Boolean cStopRequest;
    /**
     * Holds mixed objects in arrival order, but only Location and String items produce form
     * fields.
     */
    private static LinkedList<Object> cInfos        = new LinkedList<Object>();

    /* Errors list */
    private static LinkedList<String> cErrors = new LinkedList<String>();

    /**
     * My service intent name.
     */
    public SrvPostInfo() {
        super("SrvLocation");
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service.
     * Processes queued infos until stopped.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            cServiceStatus_Running = true;
            cStopRequest = false;

            MainActivity.getDatabaseLog().add(eLogType.Info, "Service3 (ID: " + String.valueOf(Thread.currentThread().getId()) + ") - PostInfo: started", false, null);

            // Handles one item per pass and sleeps one second after each, so even a backlog is
            // sent at about one item per second.
            while (!cStopRequest) {

                Log.i("Service3: " + Thread.currentThread().getId() + " (PostInfo)", "in progress");

            /* Fifo queue: Get infos and process */
                if (!cInfos.isEmpty()) {

                    Object mInfo;
                    synchronized (SrvPostInfo.class) {
                        // poll takes and removes the head under the same monitor that sendInfo
                        // locks.
                        mInfo = cInfos.poll();
                    }
                    try {
                        // The client is built inside the per-item try, so any failure affects only
                        // this item, which is dropped and not re-queued.
                        HttpClient httpclient = new DefaultHttpClient();
                        httpclient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Parameters.TIMEOUT_TIME);
                        HttpPost httppost = new HttpPost("http://" + PersistentData.get(ePersistentDataKey.Settings_Login_ServerAddress, ePersistentDataType.String) + "/MobileAlarmInfo");
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                        /* Info or Location type */
                        if (mInfo instanceof Location) {

                            /* Info append for GPS location */
                            String mString = "GPS " + String.valueOf(((Location) mInfo).getLatitude()) + "/" + String.valueOf(((Location) mInfo).getLongitude());
                            nameValuePairs.add(new BasicNameValuePair("userName", (String) PersistentData.get(ePersistentDataKey.Settings_Login_UserName, ePersistentDataType.String)));
                            // The location is sent as GPS latitude/longitude, so 48.1 and 11.5
                            // become GPS 48.1/11.5.
                            nameValuePairs.add(new BasicNameValuePair("location", mString));

                            /* Store as last known location on SettingsLocation */
                            SettingsLocation.cLastLocation = (Location) mInfo;
                            // The location was stored as SettingsLocation.cLastLocation before
                            // sending, so it is kept there even if the post then fails.
                            MainActivity.getDatabaseLog().add(eLogType.Info, "Service3 (ID: " + String.valueOf(Thread.currentThread().getId()) + ") - PostInfo: preparing location info", false, null);

                        } else if (mInfo instanceof String) {

                            /* Info append for free text input */
                            nameValuePairs.add(new BasicNameValuePair("userName", (String) PersistentData.get(ePersistentDataKey.Settings_Login_UserName, ePersistentDataType.String)));
                            // Any other object type adds no fields, so an empty form is posted for
                            // it.
                            nameValuePairs.add(new BasicNameValuePair("info", (String) mInfo));
                            MainActivity.getDatabaseLog().add(eLogType.Info, "Service3 (ID: " + String.valueOf(Thread.currentThread().getId()) + ") - PostInfo: preparing general info", false, null);
                        }

                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        // The response is ignored, so any reply, whatever its status, counts as
                        // sent.
                        httpclient.execute(httppost);
                        httpclient.getConnectionManager().shutdown();
                        MainActivity.getDatabaseLog().add(eLogType.Info, "Service3 (ID: " + String.valueOf(Thread.currentThread().getId()) + ") - PostInfo: Sent !", false, null);
                        // A successful send clears all earlier errors, so the list shows only
                        // failures since the last success.
                        getErrorList().clear();
                    }
                    catch (Exception e) {
                        MainActivity.getDatabaseLog().add(eLogType.Exception, "Service3 (1):" + e.getMessage(), false, e);
                        addErrorList(e.getMessage());
                    }
                }
                // Interrupting this sleep ends the service through the outer catch.
                Thread.sleep(1000);
            }

            MainActivity.getDatabaseLog().add(eLogType.Info, "Service3 (ID: " + String.valueOf(Thread.currentThread().getId()) + ") - PostInfo: stopped", false, null);
            // Unlike the acknowledge service, this one keeps the error list after a normal stop.
            cServiceStatus_Running = false;

        } catch (Exception e) {
            // String.valueOf turns a null message into the text null.
            MainActivity.getDatabaseLog().add(eLogType.Exception, String.valueOf(e.getMessage()), false, e);
            MainActivity.getDatabaseLog().add(eLogType.Exception, "Service3 (2) (ID: " + String.valueOf(Thread.currentThread().getId()) + ") - PostInfo: stopped by exception", false, null);
            cServiceStatus_Running = false;
        }
    }

    /**
     * Puts info into FIFO queue.
     *
     * @param info Location or String to be send
     */
    public static synchronized void sendInfo(Object info) {
        // The type is not checked here; the worker decides with instanceof when it sends.
        cInfos.addLast(info);
    }

    /**
     * Service status.
     * @return True if running, false otherwise.
     */
    public static Boolean isRunning() {
        return cServiceStatus_Running;
    }

    public static synchronized LinkedList<String> getErrorList() {
        // Returns the live list. The lock covers only this call.
        return cErrors;
    }

    public static synchronized void addErrorList(String error) {
        // Appends only when the error differs from the last entry, so consecutive repeats collapse
        // into one. A null last entry counts as an empty list.
        if (getErrorList().peekLast() == null) {
            getErrorList().add(error);
        }
        else if (!getErrorList().peekLast().equals(error)) {
            getErrorList().add(error);
        }
    }

    public static void stop() {

        // The worker sees the flag at its next loop check, after its current item and sleep.
        cStopRequest = true;
    }
}
