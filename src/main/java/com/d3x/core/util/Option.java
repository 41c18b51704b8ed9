package com.d3x.core.util;

import java.util.NoSuchElementException;

/**
 * An optional value, either empty or holding a value
 *
 * @param <T> The value type
 */
public final class Option<T> {

    private static final Option<?> EMPTY = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    /**
     * @param <T> The value type
     * @return The empty option
     */
    @SuppressWarnings("unchecked")
    public static <T> Option<T> empty() {
        return (Option<T>) EMPTY;
    }

    /**
     * @param value The value, where null gives an empty option
     * @param <T>   The value type
     * @return The option holding the value
     */
    public static <T> Option<T> of(T value) {
        return value == null ? empty() : new Option<>(value);
    }

    /**
     * @return True when no value is held
     */
    public boolean isEmpty() {
        return value == null;
    }

    /**
     * @return The value held
     * @throws NoSuchElementException when empty
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("Option is empty");
        }
        return value;
    }

    /**
     * @param other The value to return when empty
     * @return The value held, or other when empty
     */
    public T orElse(T other) {
        return value == null ? other : value;
    }
}
