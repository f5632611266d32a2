/*
 * Keeps a singly linked FIFO whose head and tail change only while the spin lock is held. A
 * consumer that finds the list empty parks on a Condition of a separate ReentrantLock. mWaitCount,
 * guarded by the same spin lock, tells enqueue whether a consumer may be parked, so the heavier
 * lock and signal are taken only then. Subclasses can override obtainHolder and removeFirst.
 */
package io.renvaza.os;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * FIFO queue guarded by a spin lock; dequeue blocks until an element is there.
 */
public class LockFreeQueue<E> {
    protected static class ElementHolder<E> {
        E element;
        ElementHolder<E> next;
    }

    protected ElementHolder<E> mHead;
    protected ElementHolder<E> mTail;

    protected final SpinLock mSpinLock = new SpinLock();
    protected final Lock mLock = new ReentrantLock();
    protected final Condition mCondition = mLock.newCondition();
    protected int mWaitCount = 0;

    protected ElementHolder<E> obtainHolder(E element) {
        ElementHolder<E> h = new ElementHolder<>();
        h.element = element;
        return h;
    }

    /**
     * The caller must hold the spin lock and the list must not be empty; clearing mTail with the
     * last holder keeps head and tail both null when empty.
     */
    protected E removeFirst() {
        ElementHolder<E> h = mHead;
        mHead = h.next;
        if (mHead == null) {
            mTail = null;
        }
        return h.element;
    }

    /**
     * A consumer holds mLock from its recheck until await releases it, so this signal cannot land
     * in that gap and be lost.
     */
    protected void wakeUp() {
        mLock.lock();
        mCondition.signalAll();
        mLock.unlock();
    }

    public void enqueue(E element) {
        mSpinLock.lock();

        ElementHolder<E> h = obtainHolder(element);
        if (mHead == null) {
            mHead = h;
        } else {
            mTail.next = h;
        }
        mTail = h;

        // Insert and count are read in one spin-lock section, and a consumer rechecks and
        // increments in one too; either it sees the new element or this count is above zero.
        int waitCount = mWaitCount;
        mSpinLock.unlock();
        if (waitCount > 0) {
            wakeUp();
        }
    }

    /**
     * @return the first element, waiting until there is one; null when the thread is interrupted, which stays set.
     */
    public E dequeue() {
        try {
            for ( ; ; ) {
                mSpinLock.lock();
                if (mHead != null) {
                    E element = removeFirst();
                    mSpinLock.unlock();
                    return element;
                }
                // Fast path done without mLock; an empty list falls through to the blocking path.
                mSpinLock.unlock();

                mLock.lock();
                try {
                    // Checked again under mLock because an element may have come in after the spin
                    // lock was dropped.
                    mSpinLock.lock();
                    if (mHead != null) {
                        E element = removeFirst();
                        mSpinLock.unlock();
                        return element;
                    }
                    mWaitCount += 1;
                    mSpinLock.unlock();

                    try {
                        mCondition.await();
                    } finally {
                        mSpinLock.lock();
                        mWaitCount -= 1;
                        mSpinLock.unlock();
                    }
                } finally {
                    mLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            // Looper.loop takes the null returned below as its cue to stop.
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
