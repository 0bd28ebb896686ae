/*
 * Broadcast receiver whose onReceive ignores every broadcast, using neither context nor intent.
 */
package com.example.mobilealarm1.gui.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
