package com.lantavel.arianagrande;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ, so PendingIntents built from equal intents stay apart. */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
