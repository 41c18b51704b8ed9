package com.d3x.core.util;

import lombok.Value;

/**
 * Holds a secret text, such as a password
 */
@Value(staticConstructor = "of")
public class Secret {
    String text;
}
