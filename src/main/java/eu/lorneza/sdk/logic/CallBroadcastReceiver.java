package eu.lorneza.sdk.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Starts the SDK again on a call when its call state service is not running. ServiceManager
 * enables this receiver.
 */
public class CallBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any phone state change counts. The SDK is started only while CallStateService reports it
        // is not running, so a running SDK is not started twice.
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()) && !CallStateService.isRunning())
            ServiceManager.start(context);
    }
}
