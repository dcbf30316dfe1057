// Stand-in for the ad server's client library, which can't be had: see README.md.
package eu.lorneza.api;

public class SessionInvalidatedException extends Exception {

    public SessionInvalidatedException(String message) {
        super(message);
    }
}
