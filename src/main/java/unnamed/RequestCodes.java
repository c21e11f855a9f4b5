package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must not replace one another.
 */
public final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1);

    private RequestCodes() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
