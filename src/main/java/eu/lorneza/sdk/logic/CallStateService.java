/*
 * Keeps a service alive that watches the phone's call state and tells an OnCall object to start
 * ads when a call rings and stop them when the line goes idle. onCreate records whether
 * READ_PHONE_STATE is held and registers the inner StateListener with the TelephonyManager, and
 * onDestroy unregisters it and stops ads. On Android O and later, both onCreate and onStartCommand
 * move the service to the foreground with the notification from NotificationBuilder. The static
 * running flag lets other code ask whether an instance is live.
 */
package eu.lorneza.sdk.logic;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallStateService extends Service {

    /**
     * Static, so isRunning answers for the whole process: it is true once onCreate finishes and
     * false from onDestroy on.
     */
    private static boolean m_running = false;

    private final StateListener m_stateListener = new StateListener(this);
    private boolean hasPermission;
    private OnCall m_onCall;

    private class StateListener extends PhoneStateListener {
        private StateListener(CallStateService service) {
            super();
            m_service = service;
        }
        private final CallStateService m_service;

        @Override
        public void onCallStateChanged(final int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Permission granted after the service started: register the listener again
            if (!m_service.hasPermission) {
                if (m_service.checkPermission()) {
                    m_service.hasPermission = true;
                    m_service.startListen(PhoneStateListener.LISTEN_NONE);
                    m_service.startListen(PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
            Log.i("XXX", "CallStateService received call state change to " + state + " for " + incomingNumber + " at " + System.currentTimeMillis());
            // Only IDLE and RINGING act here, so OFFHOOK (a call answered or dialed) leaves ads in
            // whatever state ringing put them.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                System.out.println("CallStateServ stopAds");
                m_onCall.stopAds();
            } else if(state == TelephonyManager.CALL_STATE_RINGING){
                System.out.println("CallStateServ startAds");
                m_onCall.startAds();
            }
        }
    }

    public static boolean isRunning() {
        return m_running;
    }

    /**
     * event is a PhoneStateListener LISTEN_* mask, and every registration and unregistration in
     * this class goes through here with the single m_stateListener instance.
     */
    private void startListen(int event){
        this.getTelephoneService().listen(m_stateListener, event);
    }

    private TelephonyManager getTelephoneService() {
        return ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE));
    }

    private boolean checkPermission() {
        return Permissions.CheckPermission(this, new String[]{Manifest.permission.READ_PHONE_STATE});
    }

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // startForeground ties the notification to this service under id 3, and
            // NotificationBuilder relies on the channel API that exists only from Android O, hence
            // the version check.
            startForeground(3, NotificationBuilder.buildNotification(this));
        }
        // Captured once here; if it is false, the listener rechecks on each callback and registers
        // again once permission appears.
        this.hasPermission = this.checkPermission();
        // Created before the listener is registered, because registration can deliver a callback
        // with the current state right away, and that callback calls into m_onCall.
        this.m_onCall = new OnCall(this);
        this.startListen(PhoneStateListener.LISTEN_CALL_STATE);
        m_running = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.startListen(PhoneStateListener.LISTEN_NONE);
        m_running = false;
        System.out.println("CallStateServ onDestroy()");
        m_onCall.stopAds();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(3, NotificationBuilder.buildNotification(this));
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and so registers the listener again.
        return START_STICKY;
    }
}
