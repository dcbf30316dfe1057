// Stand-in for the ad server's client library, which can't be had: see README.md.
package eu.lorneza.api;

public class ApiValidationException extends Exception {

    public ApiValidationException(String message) {
        super(message);
    }
}
