package uk.co.beldanor.lib.networking.http.exception;

/**
 * The server answered with a non-2xx HTTP status. Not an IOException: callers catch both apart.
 */
public class HttpFailException extends Exception {

    public HttpFailException(String message) {
        super(message);
    }
}
