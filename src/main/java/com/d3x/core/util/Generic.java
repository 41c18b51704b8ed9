package com.d3x.core.util;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Builds generic types at run time
 */
public class Generic {

    /**
     * Returns the parameterized type, equal to the one reflection gives for the same declaration
     *
     * @param rawType   The generic class, for example List.class
     * @param arguments The type arguments
     * @return The parameterized type, for example List&lt;String&gt;
     */
    public static ParameterizedType of(Class<?> rawType, Type... arguments) {
        return (ParameterizedType) TypeToken.getParameterized(rawType, arguments).getType();
    }
}
