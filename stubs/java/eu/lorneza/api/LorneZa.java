// Stand-in for the ad server's client library, which can't be had: see README.md. It plays the
// server itself, with no network: logins and issued sessions live in its own SharedPreferences,
// so every instance sees the same ones.
package eu.lorneza.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import eu.lorneza.api.entities.AdSession;
import eu.lorneza.api.entities.Feedback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class LorneZa {

    private final String url;
    private final SharedPreferences m_pref;

    public LorneZa(String url, Context context) throws MalformedURLException {
        this.url = new URL(url).toString().replaceAll("/+$", "");
        this.m_pref = context.getSharedPreferences("lorneza_api", Context.MODE_PRIVATE);
    }

    /** Logs the user in and returns a new session key. */
    public String login(String username, String password) throws ApiException, ApiValidationException, IOException {
        if (username == null || username.isEmpty() || password == null || password.isEmpty())
            throw new ApiValidationException("username and password are required");
        String key = UUID.randomUUID().toString();
        m_pref.edit().putString("user", username).putString("key", key).commit();
        return key;
    }

    public boolean isLoggedIn() {
        return m_pref.contains("key");
    }

    /** A new advert session for the position asked for, with both banners. */
    public AdSession getAdvert(GeoPosition position, BannersPreloadPolicy policy)
            throws IOException, ApiException, ApiValidationException, NoAdvertisementFoundException {
        if (!isLoggedIn()) throw new ApiException("not logged in");
        String id = UUID.randomUUID().toString();
        m_pref.edit().putString("session." + id, "").commit();
        return new AdSession(id, url + "/click/" + id + "?" + position, Feedback.NO_PRESS,
                banner(600, 200, Color.BLUE), banner(400, 800, Color.MAGENTA));
    }

    /** Refuses a session that was not issued here or that feedback was already sent for. */
    public void validateSession(AdSession session) throws SessionInvalidatedException, ApiException, IOException {
        if (session == null) throw new ApiException("no session");
        String feedback = m_pref.getString("session." + session.getSession_id(), null);
        if (feedback == null || !feedback.isEmpty())
            throw new SessionInvalidatedException(session.getSession_id());
    }

    public void feedback(AdSession session, Feedback feedback) throws ApiException, IOException {
        m_pref.edit().putString("session." + session.getSession_id(), feedback.name()).commit();
    }

    /** A placeholder banner of one solid colour, as PNG. */
    private static byte[] banner(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
