package com.d3x.core.json;

/**
 * Unchecked exception for json reading, writing and registration failures
 */
public class JsonException extends RuntimeException {

    /**
     * @param message The failure description
     */
    public JsonException(String message) {
        super(message);
    }

    /**
     * @param message The failure description
     * @param cause   The underlying cause
     */
    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
