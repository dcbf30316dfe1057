/*
 * Public entry point of the SDK. The constructor builds the API client for the server URL, then
 * stores that URL and the settings in MainConfig. login asks the server for a key and stores it
 * with the user's name and password. Settings, SmallBanner and NotificationProperties are plain
 * mutable holders with chaining setters, which MainConfig stores and returns.
 */
package eu.lorneza.sdk.logic;

import android.content.Context;

import eu.lorneza.api.ApiException;
import eu.lorneza.api.ApiValidationException;
import eu.lorneza.api.entities.User;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * The app's entry: configures the SDK and logs a user in. The app starts and stops the SDK with
 * ServiceManager.
 */
public class LorneZa {

    private final MainConfig m_config;
    /**
     * Client of the ad server API, used here only for login.
     */
    private final eu.lorneza.api.LorneZa wrapper;

    /**
     * The client is built first, so a malformed URL throws before anything reaches MainConfig, and
     * the stored URL stays as it was.
     */
    public LorneZa(String url, Context context, Settings settings) throws MalformedURLException {
        wrapper = new eu.lorneza.api.LorneZa(url, context);
        m_config = new MainConfig(context);
        m_config.setUrl(url);
        m_config.setSettings(settings);
    }

    public void login(String username, String password) throws ApiException, ApiValidationException, IOException {
        // If the server refuses the login or cannot be reached, this throws and nothing is stored.
        String key = wrapper.login(username, password);
        User user = new User();
        user.setUsername(username);
        // The password is stored with the user as given.
        user.setPassword(password);
        m_config.saveUser(user, key);
    }

    /**
     * The SDK's settings. A new instance holds the defaults that MainConfig reads when nothing is
     * stored.
     */
    public static class Settings {

        public boolean useLocation = true;
        public SmallBanner smallBanner = new SmallBanner();
        public NotificationProperties notificationProperties = new NotificationProperties();

        /**
         * Each setter returns this, so a whole configuration can be built as one chained
         * expression.
         */
        public Settings useLocation(boolean useLocation) {
            this.useLocation = useLocation;
            return this;
        }

        public Settings smallBanner(SmallBanner smallBanner) {
            this.smallBanner = smallBanner;
            return this;
        }

        public Settings notificationProperties(NotificationProperties notificationProperties) {
            this.notificationProperties = notificationProperties;
            return this;
        }

        public static class SmallBanner {

            /**
             * Where the small banner first opens: TOP puts it at y 0, and BOTTOM puts it at the
             * display height minus the banner height.
             */
            public enum InitialPosition {
                TOP, MIDDLE, BOTTOM;

                /** The position of that name; TOP for null or an unknown name. */
                public static InitialPosition getByName(String name) {
                    // Names match exactly and case-sensitively, so "bottom" gives TOP.
                    for (InitialPosition position : values())
                        if (position.name().equals(name)) return position;
                    return TOP;
                }
            }

            /** Where the small banner can be dragged from; NONE keeps it in place. */
            public enum DragSensitiveArea {
                HOLE_BANNER, DRAG_ICON, NONE;

                /** The area of that name; DRAG_ICON for null or an unknown name. */
                public static DragSensitiveArea getByName(String name) {
                    for (DragSensitiveArea area : values())
                        if (area.name().equals(name)) return area;
                    return DRAG_ICON;
                }
            }

            /**
             * False skips the small banner while the call rings and leaves only the big banner
             * after the call.
             */
            public boolean enabled = true;
            public InitialPosition initialPosition = InitialPosition.TOP;
            /**
             * False hides the drag handle view.
             */
            public boolean dragIconDisplayed = true;
            /**
             * With DRAG_ICON, touches on the handle move the banner; HOLE_BANNER makes the image
             * take them too.
             */
            public DragSensitiveArea dragSensitiveArea = DragSensitiveArea.DRAG_ICON;

            public SmallBanner enable(boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public SmallBanner initialPosition(InitialPosition initialPosition) {
                this.initialPosition = initialPosition;
                return this;
            }

            public SmallBanner dragIconDisplayed(boolean dragIconDisplayed) {
                this.dragIconDisplayed = dragIconDisplayed;
                return this;
            }

            public SmallBanner dragSensitiveArea(DragSensitiveArea dragSensitiveArea) {
                this.dragSensitiveArea = dragSensitiveArea;
                return this;
            }
        }

        /** The foreground notification's content; null title, text or activity take the app's. */
        public static class NotificationProperties {

            public boolean showBigIcon = true;
            public String title = null;
            public String text = null;
            public String activityClassName = null;

            public NotificationProperties showBigIcon(boolean showBigIcon) {
                this.showBigIcon = showBigIcon;
                return this;
            }

            public NotificationProperties title(String title) {
                this.title = title;
                return this;
            }

            public NotificationProperties text(String text) {
                this.text = text;
                return this;
            }

            public NotificationProperties activityClassName(String activityClassName) {
                this.activityClassName = activityClassName;
                return this;
            }
        }
    }
}
