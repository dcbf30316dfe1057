// Stand-in for the ad server's client library, which can't be had: see README.md.
package eu.lorneza.api.entities;

/** What the user did with a banner. */
public enum Feedback {
    NO_PRESS, HIDE_BANNER
}
