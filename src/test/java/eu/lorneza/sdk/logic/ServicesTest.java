/*
 * Robolectric tests that check which services ServiceManager starts and stops, and whether it
 * enables the call receiver. They also cover the notification's title, text, target activity and
 * large icon, by default and from settings, and when a phone-state broadcast leads to a service
 * start. The last two tests cover whether a simulated location fix ends up in an ad session URL.
 * Each test first builds an SDK LorneZa with its settings, because that instance decides what
 * ServiceManager.start does. The started() and notification() helpers read what the shadow
 * application and NotificationManager recorded.
 */
package eu.lorneza.sdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Jobs 3, 4, 9 and 10: the services, their notification, the call receiver and the location. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @After
    public void tearDown() {
        // Runs after every test, and aCallRestartsTheSdkWhenItIsNotListening also calls it
        // mid-test, so it must cope with running twice.
        Phone.tearDown();
    }

    /**
     * Lists every start the shadow recorded, in order and with repeats kept, as short class names,
     * so a service in the app's package reads ".logic.Name".
     */
    private static List<String> started() {
        List<String> services = new ArrayList<>();
        for (Intent intent : shadowOf(Phone.app()).getAllStartedServices())
            services.add(intent.getComponent().getShortClassName());
        return services;
    }

    private static Notification notification() throws Exception {
        // Runs the started services first so they post their notification; if none was posted,
        // get(0) throws IndexOutOfBoundsException.
        Phone.runStartedServices();
        return shadowOf(Phone.app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }

    @Test
    public void startStartsTheServicesAndEnablesTheReceiverStopStopsThem() throws Exception {
        new LorneZa(Phone.URL, Phone.app(), new LorneZa.Settings());
        ComponentName receiver = new ComponentName(Phone.app(), CallBroadcastReceiver.class);
        PackageManager pm = Phone.app().getPackageManager();

        ServiceManager.start(Phone.app());

        // assertEquals compares lists, so the start order is part of what is checked, not just the
        // set of services.
        assertEquals(List.of(".logic.AdLocationService", ".logic.PreloadService", ".logic.CallStateService"), started());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        ServiceManager.stop(Phone.app());
        // Each started service is matched against the next stopped one, so stop must stop them in
        // the order they were started.
        for (String service : started())
            assertEquals(service, shadowOf(Phone.app()).getNextStoppedService().getComponent().getShortClassName());
    }

    @Test
    public void theLocationServiceStartsOnlyWhenTheSettingsAllowIt() throws Exception {
        new LorneZa(Phone.URL, Phone.app(), new LorneZa.Settings().useLocation(false));
        ServiceManager.start(Phone.app());
        // With useLocation(false), AdLocationService is left out while the other two still start
        // in the same order.
        assertEquals(List.of(".logic.PreloadService", ".logic.CallStateService"), started());
    }

    @Test
    public void theNotificationNamesTheAppAndOpensItUnlessTheSettingsSayOtherwise() throws Exception {
        new LorneZa(Phone.URL, Phone.app(), new LorneZa.Settings().useLocation(false));
        ServiceManager.start(Phone.app());
        Notification notification = notification();
        assertEquals("LorneZa", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to open LorneZa", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("eu.example.MainActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(notification.getLargeIcon());

        ApplicationInfo host = Phone.app().getApplicationInfo();
        // With labelRes 0, the app label comes from nonLocalizedLabel, so the title "Dialer"
        // proves the default title follows the host app's label.
        host.labelRes = 0;
        host.nonLocalizedLabel = "Dialer";
        assertEquals("Dialer", NotificationBuilder.buildNotification(Phone.app()).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theNotificationTakesTitleTextActivityAndIconFromTheSettings() throws Exception {
        new LorneZa(Phone.URL, Phone.app(), new LorneZa.Settings().useLocation(false)
                .notificationProperties(new LorneZa.Settings.NotificationProperties().showBigIcon(false)
                        .title("Calls").text("Ads on calls").activityClassName(ExampleApp.class.getName())));
        ServiceManager.start(Phone.app());
        Notification notification = notification();
        assertEquals("Calls", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ads on calls", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ExampleApp.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // showBigIcon(false) leaves no large icon, unlike the default case, which has one.
        assertNull(notification.getLargeIcon());
    }

    @Test
    public void aCallRestartsTheSdkWhenItIsNotListening() throws Exception {
        Phone.grant(Manifest.permission.READ_PHONE_STATE);
        Phone.startSdk(new LorneZa.Settings().useLocation(false), true);
        Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        Phone.app().sendBroadcast(call);
        Phone.idle();
        // While the SDK started by startSdk is running, the broadcast must queue no service start.
        assertNull(shadowOf(Phone.app()).peekNextStartedService());

        Phone.tearDown();
        Phone.app().sendBroadcast(call);
        Phone.idle();
        // After teardown, the same broadcast must start CallStateService again.
        assertTrue(started().contains(".logic.CallStateService"));
    }

    @Test
    public void eachLocationUpdateIsStoredAndSentWithAdRequests() throws Exception {
        Phone.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        LorneZa sdk = new LorneZa(Phone.URL, Phone.app(), new LorneZa.Settings());
        ServiceManager.start(Phone.app());
        // Services are run before the fix is simulated, so the location service is already
        // listening when it arrives.
        Phone.runStartedServices();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.25);
        shadowOf(Phone.app().getSystemService(LocationManager.class)).simulateLocation(location);

        sdk.login("alice", "secret");
        ServiceManager.start(Phone.app());
        Phone.runStartedServices();
        // The suffix comes from GeoPosition.toString: 52.5 and 13.25 are exact as floats and print
        // as "52.5" and "13.25", giving "?lat=52.5&lon=13.25".
        assertTrue(new AdListCache(Phone.app()).getNextSession().getUrl().endsWith("?lat=52.5&lon=13.25"));
    }

    @Test
    public void withoutLocationPermissionNoLocationIsStored() throws Exception {
        Phone.startSdk(new LorneZa.Settings(), false);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.5);
        shadowOf(Phone.app().getSystemService(LocationManager.class)).simulateLocation(location);
        // No location permission is granted, so the 52.5 fix must not be kept; the zero delta
        // demands exactly 0.
        assertEquals(0f, new MainConfig(Phone.app()).getLastLocationLat(), 0f);
    }
}
