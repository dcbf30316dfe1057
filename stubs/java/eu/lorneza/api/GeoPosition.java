// Stand-in for the ad server's client library, which can't be had: see README.md.
package eu.lorneza.api;

/** A position sent with an ad request, for targeting. */
public class GeoPosition {

    private final float lat;
    private final float lon;

    public GeoPosition(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public String toString() {
        return "lat=" + lat + "&lon=" + lon;
    }
}
