package com.selratia.falah_masridi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that two PendingIntents differing only in their
 * extras stay apart. The count starts from the clock, so codes of an earlier run are not reused.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId =
        new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private IdGenerator() {
    }

    /** Returns a request code not handed out before in this run. */
    public static int next() {
        return nextId.incrementAndGet();
    }
}
