package eu.lorneza.sdk.logic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The phone's part, played by Robolectric: it runs what the SDK started, rings and grants. */
final class Phone {

    static final String URL = "http://localhost:8080/ads";

    /**
     * Shared by every test. tearDown must clear it, or services from one test leak into the next.
     */
    private static final List<ServiceController<? extends Service>> running = new ArrayList<>();

    /** The app's part: configures the SDK, logs a user in when asked to, and starts the SDK. */
    static void startSdk(LorneZa.Settings settings, boolean login) throws Exception {
        LorneZa sdk = new LorneZa(URL, app(), settings);
        if (login) sdk.login("alice", "secret");
        ServiceManager.start(app());
        runStartedServices();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Readies the phone: background tasks run as soon as they are started (their results arrive
     * when the phone idles), and the host app that embeds the SDK has its launcher activity and icon.
     */
    static void setUp() {
        // AsyncTask bodies run on the calling thread; their results are posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ResolveInfo launcher = new ResolveInfo();
        // The app's launcher activity and icon, which the notification takes when
        // NotificationProperties leave them unset.
        launcher.activityInfo = pm.addActivityIfNotPresent(new ComponentName(app(), "eu.example.MainActivity"));
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName()), launcher);
        pm.setApplicationIcon(app().getPackageName(), app().getDrawable(app().getApplicationInfo().icon));
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** Creates and starts each service that was started, as the system does. */
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Resolved from the intent's component, so every started intent must name its class.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand with flags 0 and startId 1, as for a first start.
            running.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
        // Runs main looper work that the new services posted.
        idle();
    }

    /** The first service of this type that runs. */
    static <T extends Service> T service(Class<T> type) {
        for (ServiceController<? extends Service> service : running)
            if (type.isInstance(service.get())) return type.cast(service.get());
        return null;
    }

    /** Destroys the services that run, as the system does when the app's process ends. */
    static void tearDown() {
        for (ServiceController<? extends Service> service : running) service.destroy();
        running.clear();
    }

    static void callState(int state) {
        // "+100" is the caller's number. Each state change then runs the main looper.
        shadowOf(app().getSystemService(TelephonyManager.class)).setCallState(state, "+100");
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlay windows on the screen, oldest first. */
    static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews();
    }

    /** The overlay window added last. */
    static View lastWindow() {
        List<View> windows = windows();
        // Throws when no window is on the screen.
        return windows.get(windows.size() - 1);
    }
}
