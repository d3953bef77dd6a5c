package com.mivorio.dev468896.app468606;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // The first call returns 1, and numbering restarts at 1 in each new process.
        return lastCode.incrementAndGet();
    }
}
