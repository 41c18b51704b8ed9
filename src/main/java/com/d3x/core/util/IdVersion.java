package com.d3x.core.util;

import lombok.Value;

/**
 * An identifier with an integer version, written as id:version
 */
@Value
public class IdVersion {
    String id;
    int version;

    /**
     * @param text The text id:version, where the version follows the last ':'
     * @return The id version
     * @throws IllegalArgumentException when there is no ':' or the version is not a whole number
     */
    public static IdVersion parse(String text) {
        int index = text.lastIndexOf(':');
        if (index < 0) {
            throw new IllegalArgumentException("Malformed id version, expected id:version: " + text);
        }
        return new IdVersion(text.substring(0, index), Integer.parseInt(text.substring(index + 1)));
    }

    @Override
    public String toString() {
        return id + ":" + version;
    }
}
