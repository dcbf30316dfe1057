/*
 * Wraps the private "callinads" SharedPreferences file with typed getters and setters for launch
 * and login flags, a vertical position, a URL and key, the saved user, the SDK settings, phone
 * display settings and the last location. Each setter opens an editor, writes its keys and calls
 * apply, so the in-memory values change at once and the disk write happens in the background.
 * Getters supply defaults when a key is missing, so a fresh install reads the first-time flags as
 * true and numbers as 0. Some keys, such as "posy", are written by more than one method.
 */
package eu.lorneza.sdk.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import eu.lorneza.api.entities.Gender;
import eu.lorneza.api.entities.User;

import java.util.Date;

class MainConfig {

    /**
     * Every instance reads and writes the same named file, because getSharedPreferences returns
     * the app's preferences by name.
     */
    private final SharedPreferences m_pref;

    public MainConfig(Context context) {
        Log.d("CONFIG", "__"+context.toString());
        this.m_pref = context.getSharedPreferences("callinads", Context.MODE_PRIVATE);
    }

    public boolean isFirstTimeLogin() {
        // Defaults to true, so an install that never called setFirstTimeLogin counts as a first
        // login.
        return this.m_pref.getBoolean("first_time_login", true);
    }

    public void setFirstTimeLogin(boolean firstTime) {
        SharedPreferences.Editor e = this.m_pref.edit();
        e.putBoolean("first_time_login", firstTime);
        e.apply();
    }

    public boolean isFirstTimeLaunch() {
        return this.m_pref.getBoolean("first_time_launch", true);
    }

    public void setFirstTimeLaunch(boolean firstTime) {
        SharedPreferences.Editor e = this.m_pref.edit();
        e.putBoolean("first_time_launch", firstTime);
        e.apply();
    }

    public int getPosY() {
        return this.m_pref.getInt("posy", 0);
    }

    /**
     * Tells a position the user chose apart from the default 0: only setPosY sets this flag, while
     * setPhoneSettings writes "posy" without it.
     */
    public boolean isPosYUserSaved() {
        return this.m_pref.getBoolean("posy.usersaved", false);
    }

    public void setPosY(int posY) {
        SharedPreferences.Editor e = this.m_pref.edit();
        e.putInt("posy", posY);
        e.putBoolean("posy.usersaved", true);
        e.apply();
    }

    public String getUrl() {
        return this.m_pref.getString("url", "");
    }

    public void setUrl(String url) {
        SharedPreferences.Editor e = this.m_pref.edit();
        e.putString("url", url);
        e.apply();
    }

    public void saveUser(User user, String key) {
        SharedPreferences.Editor e = this.m_pref.edit();
        e.putInt("user.Id", user.getId());
        e.putString("user.Username", user.getUsername());
        e.putString("user.Password", user.getPassword());
        // The key is stored alongside the user and is read back through getKey.
        e.putString("key", key);
        // A null birthday makes getBirthday().getTime() throw NullPointerException, and the key is
        // then removed, so getUser sees the -1 default and returns a null date rather than an
        // older stored one.
        try {
            e.putLong("user.Birthday", user.getBirthday().getTime());
        } catch (NullPointerException ignored) { e.remove("user.Birthday"); }
        // Gender follows the same pattern: a null gender removes the stored value, and getUser
        // then falls back to the string of Gender.UNDEFINED.
        try {
            e.putString("user.Gender", user.getGender().toString());
        } catch (NullPointerException ignored) { e.remove("user.Gender"); }
        e.apply();
    }

    public User getUser() {
        User user = new User();
        user.setId(this.m_pref.getInt("user.Id", 0));
        user.setUsername(this.m_pref.getString("user.Username", ""));
        user.setPassword(this.m_pref.getString("user.Password", ""));
        // -1 marks a missing birthday; any other stored value is passed to new Date as
        // milliseconds since the epoch.
        long birthday = this.m_pref.getLong("user.Birthday", -1);
        user.setBirthday(birthday==-1 ? null : new Date(birthday));
        user.setGender(Gender.create(this.m_pref.getString("user.Gender", Gender.UNDEFINED.toString())));
        return user;
    }

    /**
     * Enum fields are stored through toString, so smallBanner, notificationProperties,
     * initialPosition and dragSensitiveArea must be non-null, or this throws before apply is
     * reached.
     */
    public void setSettings(LorneZa.Settings settings) {
        SharedPreferences.Editor e = this.m_pref.edit();
        e.putBoolean("settings.useLocation", settings.useLocation);
        e.putBoolean("settings.smallBanner.enabled", settings.smallBanner.enabled);
        e.putString("settings.smallBanner.initialPosition", settings.smallBanner.initialPosition.toString());
        e.putBoolean("settings.smallBanner.dragIconDisplayed", settings.smallBanner.dragIconDisplayed);
        e.putString("settings.smallBanner.dragSensitiveArea", settings.smallBanner.dragSensitiveArea.toString());
        e.putBoolean("settings.notificationProperties.showBigIcon", settings.notificationProperties.showBigIcon);
        e.putString("settings.notificationProperties.title", settings.notificationProperties.title);
        e.putString("settings.notificationProperties.text", settings.notificationProperties.text);
        e.putString("settings.notificationProperties.activityClassName", settings.notificationProperties.activityClassName);
        e.apply();
    }

    public LorneZa.Settings getSettings() {
        // Missing booleans default to true and missing strings to null; the null enum names are
        // handed to getByName, and null notification title and text later make NotificationBuilder
        // fall back to the app name.
        LorneZa.Settings settings = new LorneZa.Settings()
                .useLocation(this.m_pref.getBoolean("settings.useLocation", true))
                .smallBanner(new LorneZa.Settings.SmallBanner()
                        .enable(this.m_pref.getBoolean("settings.smallBanner.enabled", true))
                        .initialPosition(LorneZa.Settings.SmallBanner.InitialPosition.getByName(this.m_pref.getString("settings.smallBanner.initialPosition", null)))
                        .dragIconDisplayed(this.m_pref.getBoolean("settings.smallBanner.dragIconDisplayed", true))
                        .dragSensitiveArea(LorneZa.Settings.SmallBanner.DragSensitiveArea.getByName(this.m_pref.getString("settings.smallBanner.dragSensitiveArea", null)))
                )
                .notificationProperties(new LorneZa.Settings.NotificationProperties()
                        .showBigIcon(this.m_pref.getBoolean("settings.notificationProperties.showBigIcon", true))
                        .title(this.m_pref.getString("settings.notificationProperties.title", null))
                        .text(this.m_pref.getString("settings.notificationProperties.text", null))
                        .activityClassName(this.m_pref.getString("settings.notificationProperties.activityClassName", null))
                )
        ;
        return settings;
    }

    public String getKey() {
        return this.m_pref.getString("key", "");
    }

    public int getHeightSize() {
        return this.m_pref.getInt("height_size", 0);
    }

    /**
     * Overwrites "posy" without setting "posy.usersaved", so isPosYUserSaved keeps its previous
     * answer; show_caller_info and allow_move have no getters in this class.
     */
    public void setPhoneSettings(int posY, boolean showCallerInfo, boolean allowMove, int heightSize) {
        SharedPreferences.Editor e = this.m_pref.edit();
        e.putInt("posy", posY);
        e.putBoolean("show_caller_info", showCallerInfo);
        e.putBoolean("allow_move", allowMove);
        e.putInt("height_size", heightSize);
        e.apply();
    }

    /**
     * Stored as floats, so coordinates keep about seven significant digits, and both getters
     * return 0 when nothing was saved.
     */
    public void setLastLocation(float lat, float lon) {
        SharedPreferences.Editor e = this.m_pref.edit();
        e.putFloat("last_location_lat", lat);
        e.putFloat("last_location_lon", lon);
        e.apply();
    }

    public float getLastLocationLat() {
        return this.m_pref.getFloat("last_location_lat", 0f);
    }

    public float getLastLocationLon() {
        return this.m_pref.getFloat("last_location_lon", 0f);
    }
}
