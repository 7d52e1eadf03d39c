/*
 * Counts up one shared atomic integer so that concurrent callers each get a distinct id; the first
 * id is 1.
 */
package com.brirolia.melivideoshot;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids unique within the process, e.g. request codes for PendingIntents.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * @return an id not returned before
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
