/*
 * Turns the system's close-system-dialogs broadcast into Home and Recents callbacks. The
 * constructor builds a filter for that single action, and register() and unregister() attach and
 * detach this receiver on the stored context. onReceive reads the broadcast's "reason" extra and
 * calls the listener for "homekey" or "recentapps".
 */
package com.gartevo.player3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HardwareReceiver extends BroadcastReceiver {

    private static final String KEY_REASON = "reason";
    private static final String REASON_HOME = "homekey";
    private static final String REASON_RECENTS = "recentapps";

    private Context context;
    private IntentFilter filter;
    private HardwareListener listener;

    public HardwareReceiver(Context context) {
        this.context = context;
        this.filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setListener(HardwareListener listener) {
        this.listener = listener;
    }

    public void register() {
        context.registerReceiver(this, filter);
    }

    public void unregister() {
        // Context.unregisterReceiver throws IllegalArgumentException when this receiver is not
        // registered, so call this only after register().
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, or with any other reason value, the broadcast is ignored.
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()) && listener != null) {
            String reason = intent.getStringExtra(KEY_REASON);
            if (REASON_HOME.equals(reason)) {
                listener.onHomePressed();
            } else if (REASON_RECENTS.equals(reason)) {
                listener.onRecentsPressed();
            }
        }
    }

    public interface HardwareListener {
        void onHomePressed();

        void onRecentsPressed();
    }
}
