package io.renvaza.os;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lock that busy-waits until it is free; for short critical sections only.
 */
public class SpinLock {
    private final AtomicBoolean mLocked = new AtomicBoolean(false);

    public void lock() {
        // Not reentrant. A second lock() on the same thread spins forever.
        while (!mLocked.compareAndSet(false, true)) {
            Thread.yield();
        }
    }

    public void unlock() {
        mLocked.set(false);
    }
}
