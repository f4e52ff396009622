package nl.torrotec.apps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process lives, for PendingIntent request codes.
 */
public class IdGenerator {
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    public static int nextId() {
        return sNextId.getAndIncrement();
    }
}
