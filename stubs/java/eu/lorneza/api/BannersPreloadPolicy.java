// Stand-in for the ad server's client library, which can't be had: see README.md.
package eu.lorneza.api;

/** Which banners the server sends with an advert. */
public enum BannersPreloadPolicy {
    BOTH_BANNERS_PRELOAD
}
