package com.dorveria.jefactorymp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Source of ids that differ on every call, for example PendingIntent request codes.
 */
public final class UniqueIds {

    private static final AtomicInteger lastId = new AtomicInteger();

    private UniqueIds() {}

    /** Returns 1, 2, 3 and so on; safe to call from any thread. */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
