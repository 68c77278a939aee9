/*
 * Stands in for the RAR library's exception (renamed package): carries junrar's errors to the callers.
 */
package de.brirovio.unrar.exception;

public class RarException extends Exception {

    public RarException(String message) {
        super(message);
    }

    public RarException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
