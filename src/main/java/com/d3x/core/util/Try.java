package com.d3x.core.util;

import java.util.concurrent.Callable;

/**
 * Calls code that declares checked exceptions from code that can't throw them
 */
public class Try {

    /**
     * @param callable The code to call
     * @param <T>      The result type
     * @return The result of the call
     * @throws RuntimeException the unchecked exception thrown by the call, or one wrapping a checked exception
     */
    public static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }
}
