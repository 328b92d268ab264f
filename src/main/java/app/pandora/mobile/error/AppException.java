/*
 * Application-specific ChainedException that carries a message and an optional cause.
 */
package app.pandora.mobile.error;

public final class AppException extends ChainedException {

    public AppException(String message) {
        
        super(message);
    }

    public AppException(String message, Throwable cause) {
        
        super(message, cause);
    }
}
