/*
 * A checked exception carrying only a message.
 */
package com.elravo.fzmobile.exceptions;

/**
 * Thrown when the device id is asked for before it has been looked up.
 */
public class FzNotReadyException extends Exception {
    public FzNotReadyException(String message) {
        super(message);
    }
}
