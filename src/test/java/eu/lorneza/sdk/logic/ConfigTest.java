/*
 * Checks that the public entry point stores its configuration and login in MainConfig, reading
 * them back through a fresh MainConfig each time. A malformed URL and a refused login must both
 * throw to the app and leave the stored URL or key empty. Login goes to the ad server at
 * Phone.URL.
 */
package eu.lorneza.sdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import eu.lorneza.api.ApiValidationException;
import eu.lorneza.sdk.logic.LorneZa.Settings.SmallBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.MalformedURLException;

/** Jobs 1 and 2: the app configures the SDK and logs a user in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void configurationIsStoredForEveryPart() throws Exception {
        // Every setting differs from its default, so each value read back proves it was stored and
        // not defaulted.
        new LorneZa(Phone.URL, Phone.app(), new LorneZa.Settings().useLocation(false)
                .smallBanner(new SmallBanner().enable(false).initialPosition(SmallBanner.InitialPosition.MIDDLE)
                        .dragIconDisplayed(false).dragSensitiveArea(SmallBanner.DragSensitiveArea.HOLE_BANNER))
                .notificationProperties(new LorneZa.Settings.NotificationProperties().showBigIcon(false)
                        .title("title").text("text").activityClassName("eu.example.MainActivity")));

        // A separate MainConfig reads from storage, not from the instance the SDK used.
        MainConfig config = new MainConfig(Phone.app());
        LorneZa.Settings settings = config.getSettings();
        assertEquals(Phone.URL, config.getUrl());
        assertFalse(settings.useLocation);
        assertFalse(settings.smallBanner.enabled);
        assertEquals(SmallBanner.InitialPosition.MIDDLE, settings.smallBanner.initialPosition);
        assertFalse(settings.smallBanner.dragIconDisplayed);
        assertEquals(SmallBanner.DragSensitiveArea.HOLE_BANNER, settings.smallBanner.dragSensitiveArea);
        assertFalse(settings.notificationProperties.showBigIcon);
        assertEquals("title", settings.notificationProperties.title);
        assertEquals("text", settings.notificationProperties.text);
        assertEquals("eu.example.MainActivity", settings.notificationProperties.activityClassName);
    }

    @Test
    public void aMalformedUrlReachesTheAppAndIsNotStored() {
        // Without a scheme, the URL is rejected by the API client's constructor before MainConfig
        // is touched.
        assertThrows(MalformedURLException.class, () -> new LorneZa("localhost:8080", Phone.app(), new LorneZa.Settings()));
        // An empty string is what MainConfig returns when no URL was stored.
        assertEquals("", new MainConfig(Phone.app()).getUrl());
    }

    @Test
    public void loginStoresTheUserAndItsKey() throws Exception {
        new LorneZa(Phone.URL, Phone.app(), new LorneZa.Settings()).login("alice", "secret");

        MainConfig config = new MainConfig(Phone.app());
        assertEquals("alice", config.getUser().getUsername());
        assertEquals("secret", config.getUser().getPassword());
        // Only checks that some key came back, not its value.
        assertFalse(config.getKey().isEmpty());
    }

    @Test
    public void anEmptyLoginIsRefused() throws Exception {
        LorneZa sdk = new LorneZa(Phone.URL, Phone.app(), new LorneZa.Settings());
        // An empty password is refused, so no key is stored.
        assertThrows(ApiValidationException.class, () -> sdk.login("alice", ""));
        assertEquals("", new MainConfig(Phone.app()).getKey());
    }
}
