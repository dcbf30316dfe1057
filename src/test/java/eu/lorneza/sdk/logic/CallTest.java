/*
 * Robolectric tests that run the whole SDK against the ad server at Phone.URL. Each test starts
 * the SDK through Phone, drives the call state from ringing to idle, and checks the overlay
 * windows, the session cache and the feedback stored for a session. Banners are told apart by the
 * colour of their image's top-left pixel: blue for the small banner and magenta for the big one.
 * Phone keeps started services in a static list, so tearDown must destroy them after each test.
 */
package eu.lorneza.sdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import eu.lorneza.api.entities.AdSession;
import eu.lorneza.api.entities.Feedback;
import eu.lorneza.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** Jobs 5 to 8 and 11: preload, the small banner while a call rings, the big one after it. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * JUnit makes a new test instance for each test, so a test that changes these settings does
     * not affect the others.
     */
    private final LorneZa.Settings settings = new LorneZa.Settings().useLocation(false);

    @Before
    public void setUp() {
        Phone.setUp();
        // Granted before every test; one test takes it back before starting the SDK.
        Phone.grant(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    private static List<AdSession> cached() {
        // A new helper opens the same database file, so this sees what the SDK's services cached.
        return new AdListCache(Phone.app()).getSessions();
    }

    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    private static int displayHeight() {
        return Phone.app().getResources().getDisplayMetrics().heightPixels;
    }

    private static int bannerColor(View window) {
        ImageView image = window.findViewById(R.id.addsImage);
        // The two banner images differ in colour, so one pixel tells them apart.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /** The feedback that the ad server recorded for a session. */
    private static String feedback(AdSession session) {
        // Null when no feedback was recorded for that session.
        return Phone.app().getSharedPreferences("lorneza_api", 0).getString("session." + session.getSession_id(), null);
    }

    /** Rings and ends a call; returns the big banner. */
    private static View callAndHangUp() {
        Phone.callState(TelephonyManager.CALL_STATE_RINGING);
        Phone.callState(TelephonyManager.CALL_STATE_IDLE);
        // The small banner's window is gone once the call is idle, so the last window is the big
        // banner.
        return Phone.lastWindow();
    }

    @Test
    public void preloadsOneSessionForALoggedInUser() throws Exception {
        Phone.startSdk(settings, true);
        List<AdSession> sessions = cached();
        assertEquals(1, sessions.size());
        // The preload service stops itself once the cache holds a session.
        assertTrue(shadowOf(Phone.service(PreloadService.class)).isStoppedBySelf());

        // Starting again while a session is cached keeps that same session and adds none.
        ServiceManager.start(Phone.app());
        Phone.runStartedServices();
        assertEquals(sessions.get(0).getSession_id(), cached().get(0).getSession_id());
        assertEquals(1, cached().size());
    }

    @Test
    public void ringingShowsTheSmallBannerOfTheCachedSession() throws Exception {
        Phone.startSdk(settings, true);
        AdSession session = cached().get(0);

        Phone.callState(TelephonyManager.CALL_STATE_RINGING);

        View banner = Phone.windows().get(0);
        // With the default TOP position, the banner is a third of the display high and sits at y
        // 0.
        assertEquals(displayHeight() / 3, params(banner).height);
        assertEquals(0, params(banner).y);
        assertEquals(Color.BLUE, bannerColor(banner));
        assertEquals(View.VISIBLE, banner.findViewById(R.id.ad_move).getVisibility());
        // Showing the small banner records NO_PRESS for its session.
        assertEquals("NO_PRESS", feedback(session));

        banner.findViewById(R.id.close_icon).performClick();
        // Closing hides the window instead of removing it.
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void smallBannerOpensAtItsInitialPositionThenWhereItWasDragged() throws Exception {
        settings.smallBanner.initialPosition(LorneZa.Settings.SmallBanner.InitialPosition.BOTTOM);
        Phone.startSdk(settings, true);
        Phone.callState(TelephonyManager.CALL_STATE_RINGING);
        View banner = Phone.windows().get(0);
        // BOTTOM puts the top edge one banner height above the bottom; on an 800-pixel display, y
        // is 800 - 266 = 534.
        assertEquals(displayHeight() - displayHeight() / 3, params(banner).y);

        View handle = banner.findViewById(R.id.ad_move);
        touch(handle, MotionEvent.ACTION_DOWN, 10);
        touch(handle, MotionEvent.ACTION_MOVE, 200);
        int statusBar = Phone.app().getResources().getDimensionPixelSize(
                Phone.app().getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // The window's y is the finger position minus the press offset in the handle, minus the
        // status bar. Here that is 200 - 10 = 190, so with a 24-pixel status bar y is 166.
        assertEquals(190 - statusBar, params(banner).y);

        Phone.callState(TelephonyManager.CALL_STATE_IDLE);
        Phone.callState(TelephonyManager.CALL_STATE_RINGING);
        // The dragged position is kept, and the next call's banner opens there instead of at
        // BOTTOM.
        assertEquals(190 - statusBar, params(Phone.lastWindow()).y);
    }

    @Test
    public void smallBannerHeightFallsBackToAThirdOfTheScreen() throws Exception {
        // A stored banner height above the display height is not used; the banner falls back to a
        // third of the screen.
        new MainConfig(Phone.app()).setPhoneSettings(0, true, true, displayHeight() + 1);
        Phone.startSdk(settings, true);
        Phone.callState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(displayHeight() / 3, params(Phone.windows().get(0)).height);

        Phone.callState(TelephonyManager.CALL_STATE_IDLE);
        // The height is read again on the next ring; 100 fits the display, so it is used as is.
        new MainConfig(Phone.app()).setPhoneSettings(0, true, true, 100);
        Phone.callState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(100, params(Phone.lastWindow()).height);
    }

    @Test
    public void dragSensitiveAreaDecidesWhatDrags() throws Exception {
        settings.smallBanner.dragSensitiveArea(LorneZa.Settings.SmallBanner.DragSensitiveArea.HOLE_BANNER)
                .dragIconDisplayed(false);
        Phone.startSdk(settings, true);
        Phone.callState(TelephonyManager.CALL_STATE_RINGING);
        View banner = Phone.windows().get(0);
        // With the handle hidden and the whole banner drag-sensitive, both the image and the
        // hidden handle take the touch.
        assertEquals(View.GONE, banner.findViewById(R.id.ad_move).getVisibility());
        assertTrue(touch(banner.findViewById(R.id.addsImage), MotionEvent.ACTION_DOWN, 10));
        assertTrue(touch(banner.findViewById(R.id.ad_move), MotionEvent.ACTION_DOWN, 10));

        // The services are torn down so the SDK starts fresh with the new area; dragIconDisplayed
        // stays false from above.
        Phone.tearDown();
        settings.smallBanner.dragSensitiveArea(LorneZa.Settings.SmallBanner.DragSensitiveArea.NONE);
        Phone.startSdk(settings, true);
        Phone.callState(TelephonyManager.CALL_STATE_RINGING);
        // With NONE, the handle no longer consumes the touch.
        assertFalse(touch(Phone.lastWindow().findViewById(R.id.ad_move), MotionEvent.ACTION_DOWN, 10));
    }

    private static boolean touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds a touch at x 0 and the given y; the result is whether the view consumed it.
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, y, 0));
    }

    @Test
    public void callEndShowsTheBigBannerOfTheSmallBannersSessionForTenSeconds() throws Exception {
        Phone.startSdk(settings, true);
        AdSession session = cached().get(0);

        View big = callAndHangUp();

        // The big banner replaces the small one rather than appearing beside it.
        assertEquals(List.of(big), Phone.windows());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params(big).height);
        assertEquals(Color.MAGENTA, bannerColor(big));
        // The session used is replaced in the cache by a new one.
        assertEquals(1, cached().size());
        assertNotEquals(session.getSession_id(), cached().get(0).getSession_id());

        // The big banner closes itself after ten seconds: it is still there after 9 seconds and
        // gone after 11.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(Phone.windows().contains(big));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(Phone.windows().contains(big));
    }

    @Test
    public void tappingTheBigBannerOpensTheAdsUrlAndClosesIt() throws Exception {
        Phone.startSdk(settings, true);
        AdSession session = cached().get(0);
        View big = callAndHangUp();

        big.findViewById(R.id.addsImage).performClick();

        // The tap starts an activity whose data is the session's URL.
        assertEquals(session.getUrl(), shadowOf(Phone.app()).getNextStartedActivity().getDataString());
        assertFalse(Phone.windows().contains(big));
    }

    @Test
    public void bigBannerMenuTogglesAndHideSendsItsFeedback() throws Exception {
        Phone.startSdk(settings, true);
        AdSession session = cached().get(0);
        View big = callAndHangUp();
        View menu = big.findViewById(R.id.hidden_menu);

        big.findViewById(R.id.menu_icon).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        big.findViewById(R.id.menu_icon).performClick();
        // The menu does not hide at once, so the looper runs for a second before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, menu.getVisibility());

        big.findViewById(R.id.ads_hide).performClick();
        // Feedback is sent in the background, and its result is handled only when the main looper
        // runs.
        Phone.idle();
        assertEquals(Feedback.HIDE_BANNER.name(), feedback(session));
        assertFalse(Phone.windows().contains(big));

        // After hiding, the next call still brings a big banner, and its close icon removes it.
        View next = callAndHangUp();
        next.findViewById(R.id.close_icon).performClick();
        assertFalse(Phone.windows().contains(next));
    }

    @Test
    public void anInvalidatedSessionIsDeletedAndANewOneFetched() throws Exception {
        Phone.startSdk(settings, true);
        AdSession invalidated = cached().get(0);
        // Sending HIDE_BANNER straight through the API invalidates the cached session before any
        // call.
        new eu.lorneza.api.LorneZa(Phone.URL, Phone.app()).feedback(invalidated, Feedback.HIDE_BANNER);

        Phone.callState(TelephonyManager.CALL_STATE_RINGING);

        AdSession shown = cached().get(0);
        assertEquals(1, cached().size());
        // On ringing, the invalidated session is deleted, and a new one is fetched, cached and
        // shown.
        assertNotEquals(invalidated.getSession_id(), shown.getSession_id());
        assertEquals("NO_PRESS", feedback(shown));
    }

    @Test
    public void nothingIsPreloadedOrShownForALoggedOutUser() throws Exception {
        Phone.startSdk(settings, false);
        assertTrue(cached().isEmpty());
        Phone.callState(TelephonyManager.CALL_STATE_RINGING);
        Phone.callState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Phone.windows().isEmpty());
    }

    @Test
    public void aDisabledSmallBannerLeavesOnlyTheBigBanner() throws Exception {
        settings.smallBanner.enable(false);
        Phone.startSdk(settings, true);
        Phone.callState(TelephonyManager.CALL_STATE_RINGING);
        // With the small banner disabled, ringing shows no window, but the end of the call still
        // shows the big banner.
        assertTrue(Phone.windows().isEmpty());
        Phone.callState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1, Phone.windows().size());
    }

    @Test
    public void offlineNoBannerIsShown() throws Exception {
        Phone.startSdk(settings, true);
        // A null active network puts the phone offline before the call.
        shadowOf(Phone.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Phone.callState(TelephonyManager.CALL_STATE_RINGING);
        Phone.callState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Phone.windows().isEmpty());
    }

    @Test
    public void listensOnceThePhoneStatePermissionIsGrantedLater() throws Exception {
        // Denied at start and granted only after the SDK runs; a big banner after the call shows
        // that listening begins later.
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Phone.startSdk(settings, true);
        Phone.grant(Manifest.permission.READ_PHONE_STATE);

        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params(callAndHangUp()).height);
    }
}
