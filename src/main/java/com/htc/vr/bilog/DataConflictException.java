package com.htc.vr.bilog;

/**
 * Thrown when data is added to a field that already holds a value of another
 * structure, for example an array element under a field that is not an array.
 */
public class DataConflictException extends RuntimeException {

    public DataConflictException(Throwable cause) {
        super(cause);
    }

    public DataConflictException(String message) {
        super(message);
    }
}
