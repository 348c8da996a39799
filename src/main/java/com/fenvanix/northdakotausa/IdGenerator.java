package com.fenvanix.northdakotausa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, seeded from the clock so that codes
 * don't repeat after a restart while older PendingIntents still exist.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000));

    public static int next() {
        return lastId.incrementAndGet();
    }
}
