// Stand-in for the ad server's client library, which can't be had: see README.md.
package eu.lorneza.api;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
