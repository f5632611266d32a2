/*
 * Keeps messages in a singly linked list sorted by their due time mWhen and hands each one out
 * once it is due. enqueue puts a new message after every queued message with the same or an
 * earlier time, so messages with equal times leave in arrival order. It wakes a waiting reader
 * only when mWaitCount shows one. dequeue returns the head when it is due; otherwise it waits on
 * mCondition under mLock, until the head's due time or without limit when the list is empty, and
 * then tries again. mSpinLock guards the list and mWaitCount in every method.
 */
package io.renvaza.os;

import java.util.concurrent.TimeUnit;

/**
 * MessageQueue based on LockFreeQueue.
 */
public class MessageQueue extends LockFreeQueue<AbstractMessage> {
    @Override
    public AbstractMessage dequeue() {
        // Returns null only after an interruption; every other exit hands back a due message.
        try {
            for ( ; ; ) {
                // The clock is read once per pass, so the quick check and the timeout below use
                // the same instant.
                long now = System.currentTimeMillis();
                mSpinLock.lock();

                if (mHead != null && mHead.element.mWhen <= now) {
                    AbstractMessage message = removeFirst();
                    mSpinLock.unlock();
                    return message;
                } else {
                    // The spin lock is dropped before mLock is taken and retaken afterwards, so
                    // mLock is always taken first. The head is checked again because another
                    // thread may have changed it in between.
                    mSpinLock.unlock();
                    mLock.lock();

                    mSpinLock.lock();
                    if (mHead != null) {
                        // Example: a head due at 1500 with now at 1000 gives a 500 ms wait. A head
                        // that became due in the meantime is taken at once.
                        long timeout = mHead.element.mWhen - now;
                        if (timeout <= 0) {
                            AbstractMessage message = removeFirst();
                            mSpinLock.unlock();
                            mLock.unlock();

                            return message;
                        }

                        // The count rises while the spin lock is still held, so any enqueue that
                        // follows sees the waiter and calls wakeUp.
                        mWaitCount += 1;
                        mSpinLock.unlock();

                        // A signal, the timeout or a spurious return all lead back to the top of
                        // the loop, which reads the clock and the head again.
                        mCondition.await(timeout, TimeUnit.MILLISECONDS);
                    } else {
                        mWaitCount += 1;
                        mSpinLock.unlock();
                        mCondition.await();
                    }

                    mSpinLock.lock();
                    mWaitCount -= 1;
                    mSpinLock.unlock();
                    mLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            // await has taken mLock back: undo the wait before leaving
            mSpinLock.lock();
            mWaitCount -= 1;
            mSpinLock.unlock();
            mLock.unlock();
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Override
    public void enqueue(AbstractMessage msg) {
        mSpinLock.lock();

        ElementHolder<AbstractMessage> h = obtainHolder(msg);

        ElementHolder<AbstractMessage> p = mHead;
        if (p == null) {
            mTail = h;
            mHead = h;
        } else if (msg.mWhen >= p.element.mWhen) {
            p = p.next;
            ElementHolder<AbstractMessage> q = mHead;
            while (true) {
                if (p == null) {
                    mTail = h;
                    q.next = h;
                    break;
                } else if (msg.mWhen < p.element.mWhen) {
                    h.next = p;
                    q.next = h;
                    break;
                }
                q = p;
                p = p.next;
            }
        } else {
            h.next = mHead;
            mHead = h;
        }

        // The wait count is read under the spin lock, but wakeUp runs only after the lock is
        // released.
        int waitCount = mWaitCount;
        mSpinLock.unlock();
        if (waitCount > 0) {
            wakeUp();
        }
    }

    public final void removeAll(Handler handler, int what) {
        mSpinLock.lock();
        if (mHead != null) {
            ElementHolder<AbstractMessage> p = mHead;
            ElementHolder<AbstractMessage> q = p.next;

            // The scan starts at the second node, and p stays on the last node that is kept. A
            // match is unlinked by pointing p past it, and p ends up as the new tail.
            while (q != null) {
                AbstractMessage m = q.element;
                if (m.mTarget == handler && m instanceof Message
                        && ((Message) m).mType == what) {
                    q = q.next;
                    p.next = q;
                } else {
                    p = q;
                    q = q.next;
                }
            }
            mTail = p;

            // The head is tested last and on its own because the loop above never looks at it. A
            // match is a Message for the same handler instance whose mType equals what.
            q = mHead;
            AbstractMessage m = q.element;
            if (m.mTarget == handler && m instanceof Message
                    && ((Message) m).mType == what) {
                mHead = q.next;
            }
        }
        mSpinLock.unlock();
    }

    public final void removeAll(Handler handler, Runnable callback) {
        mSpinLock.lock();
        if (mHead != null) {
            ElementHolder<AbstractMessage> p = mHead;
            ElementHolder<AbstractMessage> q = p.next;

            while (q != null) {
                AbstractMessage m = q.element;
                // This is the same scan as the type overload, but a match is a CallbackMessage for
                // this handler that holds the same callback instance.
                if (m.mTarget == handler && m instanceof CallbackMessage
                        && ((CallbackMessage) m).mCallback == callback) {
                    q = q.next;
                    p.next = q;
                } else {
                    p = q;
                    q = q.next;
                }
            }
            mTail = p;

            q = mHead;
            AbstractMessage m = q.element;
            if (m.mTarget == handler && m instanceof CallbackMessage
                    && ((CallbackMessage) m).mCallback == callback) {
                mHead = q.next;
            }
        }
        mSpinLock.unlock();
    }
}
