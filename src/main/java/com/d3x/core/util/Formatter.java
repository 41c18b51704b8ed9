package com.d3x.core.util;

import java.time.Duration;

/**
 * Formats values as text that the json readers parse back
 */
public class Formatter {

    /**
     * @param duration The duration
     * @return The duration in milliseconds, for example 2500ms
     */
    public static String format(Duration duration) {
        return duration.toMillis() + "ms";
    }
}
