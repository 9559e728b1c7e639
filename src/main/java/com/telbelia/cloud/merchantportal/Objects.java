/*
 * Static helpers for null-tolerant comparison, hashing, null checks and string conversion, used by
 * the value classes' equals and hashCode.
 */
package com.telbelia.cloud.merchantportal;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Supplier;

/**
 * Null-safe object helper methods.
 */
public final class Objects {

    /**
     * Throwing here also stops instances made through reflection.
     */
    private Objects() {
        throw new AssertionError("No com.telbelia.cloud.merchantportal.Objects instances for you!");
    }

    public static <T> int compare(T a, T b, Comparator<? super T> c) {
        // The same reference, including two nulls, gives 0 without calling the comparator;
        // otherwise the comparator must handle nulls itself.
        return (a == b) ? 0 : c.compare(a, b);
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal, a null never equals a non-null, and otherwise a's equals decides.
        return (a == b) || (a != null && a.equals(b));
    }

    public static int hash(Object... values) {
        // Combines the values in order with 31-based hashing, a null element counting as 0; no
        // values at all give 1.
        return Arrays.hashCode(values);
    }

    public static int hashCode(Object o) {
        return (o != null) ? o.hashCode() : 0;
    }

    public static boolean isNull(Object obj) {
        return obj == null;
    }

    public static boolean nonNull(Object obj) {
        return obj != null;
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null) { throw new NullPointerException(); }
        return obj;
    }

    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) { throw new NullPointerException(message); }
        return obj;
    }

    public static <T> T requireNonNull(T obj, Supplier<String> messageSupplier) {
        if (obj == null) { throw new NullPointerException(messageSupplier.get()); }
        return obj;
    }

    public static String toString(Object o) {
        // A null argument yields the text "null", not a null reference.
        return String.valueOf(o);
    }

    public static String toString(Object o, String nullDefault) {
        return (o != null) ? o.toString() : nullDefault;
    }
}
