/*
 * Android service that registers itself for network location fixes on creation, but only while the
 * coarse location permission is granted. It writes each fix's latitude and longitude to
 * MainConfig. On Android 8.0 and later it puts itself in the foreground with notification id 3,
 * from both onCreate and onStartCommand. onDestroy unregisters only if the registration happened.
 */
package eu.lorneza.sdk.logic;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Keeps the last known location for ad targeting. Updates are asked for only while the location
 * permission is granted.
 */
public class AdLocationService extends Service implements LocationListener {

    /**
     * Stays null when the permission was missing at creation, which is what onDestroy checks.
     */
    private LocationManager m_locationManager;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(3, NotificationBuilder.buildNotification(this));
        }
        if (Permissions.CheckPermission(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})) {
            m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Fixes come at most once a minute (60000 ms), and only after the device has moved 100
            // metres.
            m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(3, NotificationBuilder.buildNotification(this));
        }
        // START_STICKY asks the system to restart the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_locationManager != null) m_locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A new MainConfig is made for each fix, and the coordinates are narrowed to float before
        // they are stored.
        new MainConfig(this).setLastLocation((float) location.getLatitude(), (float) location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }
}
