package net.mivorio.dev715649.app1006548;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that no two requests replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * Gets a request code that no earlier call returned.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
