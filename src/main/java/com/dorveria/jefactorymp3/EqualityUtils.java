package com.dorveria.jefactorymp3;

/**
 * Null-safe equality, used to compare the fields of two playlists.
 */
public final class EqualityUtils {

    private EqualityUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
