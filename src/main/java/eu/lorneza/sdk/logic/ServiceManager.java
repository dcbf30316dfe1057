/*
 * Static start and stop for the SDK's background services. start reads the settings and launches
 * the location service only when location use is enabled. It always launches the preload and
 * call-state services and enables the call broadcast receiver component. stop stops all three
 * services, whether or not they were started.
 */
package eu.lorneza.sdk.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class ServiceManager {

    public ServiceManager() {

    }

    public static void start( Context app ) {

        LorneZa.Settings settings = new MainConfig(app).getSettings();

        if( settings.useLocation ) {
            // From Android 8.0, these services are started with startForegroundService, and each
            // service must then call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                app.startForegroundService(new Intent(app, AdLocationService.class));
            else
                app.startService(new Intent(app, AdLocationService.class));
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.startForegroundService(new Intent(app, PreloadService.class));
            app.startForegroundService(new Intent(app, CallStateService.class));
        }
        else {
            app.startService(new Intent(app, PreloadService.class));
            app.startService(new Intent(app, CallStateService.class));
        }

        ComponentName receiver = new ComponentName(app, CallBroadcastReceiver.class);
        PackageManager pm = app.getPackageManager();

        // DONT_KILL_APP keeps the running app alive while the receiver's enabled state changes.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

    }

    public static void stop( Context app ) {

        app.stopService(new Intent(app, AdLocationService.class));

        app.stopService(new Intent(app, PreloadService.class));

        app.stopService(new Intent(app, CallStateService.class));

    }

}
