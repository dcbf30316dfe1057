// Stand-in for the ad server's client library, which can't be had: see README.md.
package eu.lorneza.api;

public class NoAdvertisementFoundException extends Exception {

    public NoAdvertisementFoundException(String message) {
        super(message);
    }
}
