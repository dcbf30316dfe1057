// Stand-in for the ad server's client library, which can't be had: see README.md.
package eu.lorneza.api.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

/**
 * One advert as the server sends it: its session id, click URL, the feedback given and both
 * banners, kept as the PNG bytes that came over the wire.
 */
public class AdSession implements Serializable {

    private final String session_id;
    private final String url;
    private Feedback feedback;
    private final byte[] smallBanner;
    private final byte[] bigBanner;

    public AdSession(String session_id, String url, Feedback feedback, byte[] smallBanner, byte[] bigBanner) {
        this.session_id = session_id;
        this.url = url;
        this.feedback = feedback;
        this.smallBanner = smallBanner;
        this.bigBanner = bigBanner;
    }

    public String getSession_id() { return session_id; }

    public String getUrl() { return url; }

    public Feedback getFeedback() { return feedback; }

    public void setFeedback(Feedback feedback) { this.feedback = feedback; }

    public Bitmap getSmallBanner() { return decode(smallBanner); }

    public Bitmap getBigBanner() { return decode(bigBanner); }

    private static Bitmap decode(byte[] png) {
        return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
