/*
 * Runs the README's walkthrough as one test and prints each step. The app configures the SDK, logs
 * in and starts it. The phone then runs the started services, rings, hangs up and taps the big
 * banner. The printed lines show the foreground notification, the cached sessions, each banner
 * window's size and position, and the URL the tap opens.
 */
package eu.lorneza.sdk.logic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import eu.lorneza.api.entities.AdSession;
import eu.lorneza.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: an app embeds the SDK, and the phone (Robolectric) runs it through a call.
 * Run it with: mvn test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    // The app's configuration: the ad server on this machine, and its settings.
    static final String URL = "http://localhost:8080/ads";
    /**
     * BOTTOM opens the small banner at the foot of the screen; no text is set, so the notification
     * text falls back to the app's.
     */
    static final LorneZa.Settings SETTINGS = new LorneZa.Settings()
            .useLocation(false)
            .smallBanner(new LorneZa.Settings.SmallBanner()
                    .initialPosition(LorneZa.Settings.SmallBanner.InitialPosition.BOTTOM))
            .notificationProperties(new LorneZa.Settings.NotificationProperties()
                    .title("Call ads are on"));

    @Test
    public void run() throws Exception {
        // The app's part.
        LorneZa sdk = new LorneZa(URL, Phone.app(), SETTINGS);
        sdk.login("alice", "secret");
        // Under Robolectric, services started here are only recorded; runStartedServices creates
        // them later.
        ServiceManager.start(Phone.app());

        // The phone's part.
        Phone.setUp();
        // The phone state permission is granted before the services are created.
        Phone.grant(Manifest.permission.READ_PHONE_STATE);
        Phone.runStartedServices();
        // Takes the first notification posted, which carries the title from SETTINGS.
        Notification notification = shadowOf(Phone.app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        for (AdSession session : new AdListCache(Phone.app()).getSessions())
            System.out.println("cached session: " + session.getSession_id() + " " + session.getUrl());

        System.out.println("call rings");
        Phone.callState(TelephonyManager.CALL_STATE_RINGING);
        print(Phone.windows().get(0), "small banner");
        System.out.println("call ends");
        Phone.callState(TelephonyManager.CALL_STATE_IDLE);
        View big = Phone.lastWindow();
        print(big, "big banner");
        big.findViewById(R.id.addsImage).performClick();
        System.out.println("tap on the big banner opens " + shadowOf(Phone.app()).getNextStartedActivity().getDataString());
    }

    private static void print(View window, String name) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // A MATCH_PARENT height marks the full-screen big banner; the small banner prints its
        // width, height and y.
        System.out.println(name + " window: " + (params.height == WindowManager.LayoutParams.MATCH_PARENT
                ? "full screen" : params.width + " x " + params.height + " at y=" + params.y)
                + (window.getVisibility() == View.VISIBLE ? ", shown" : ", hidden"));
    }
}
