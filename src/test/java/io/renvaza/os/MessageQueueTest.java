/*
 * Tests MessageQueue through Handler and Looper: delivery order by due time across threads,
 * selective removal with removeAll, and an interrupted dequeue. recordingHandler binds handlers to
 * the test thread's queue and records message types. record asserts that every entry is made on
 * that loop thread. Each loop ends when a posted runnable interrupts the thread.
 */
package io.renvaza.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MessageQueueTest {
    private final List<String> mSeen = new ArrayList<>();
    private Thread mLoopThread;

    private Handler recordingHandler() {
        // Set before the Handler is built, because its default constructor binds to this thread's
        // queue.
        mLoopThread = Thread.currentThread();
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                record("m" + msg.mType);
            }
        };
    }

    private void record(String what) {
        assertSame(mLoopThread, Thread.currentThread());
        mSeen.add(what);
    }

    @Test(timeout = 5000)
    public void deliversOnTheLoopThreadInDueOrder() throws Exception {
        Handler handler = recordingHandler();
        handler.postDelayed(() -> {
            record("late");
            Thread.currentThread().interrupt();
        }, 100);
        // Sent before message 1 but due 50 ms later, so the expected order is m1, posted, m2 at
        // +50 and late at +100.
        handler.sendMessageDelayed(new Message(2), 50);
        handler.sendMessage(new Message(1));
        // A post from another thread still runs on the loop thread; join makes sure it is queued
        // before the loop starts.
        Thread other = new Thread(() -> handler.post(() -> record("posted")));
        other.start();
        other.join();

        Looper.loop();
        assertEquals(Arrays.asList("m1", "posted", "m2", "late"), mSeen);
    }

    @Test(timeout = 5000)
    public void removeAllDropsOnlyTheMatchingPendingMessages() {
        Handler handler = recordingHandler();
        // A second handler on the same queue; its type-1 message survives removeAll(handler, 1)
        // because its target differs, and it shows as the second m1.
        Handler other = recordingHandler();
        Runnable dropped = () -> record("dropped");
        handler.sendMessage(new Message(1));
        handler.post(dropped);
        handler.sendMessage(new Message(2));
        other.sendMessage(new Message(1));
        handler.sendMessage(new Message(1));
        handler.post(dropped);
        handler.post(() -> record("kept"));
        handler.post(Thread.currentThread()::interrupt);

        // Drops this handler's type-1 messages and then its posts of dropped, leaving m2, the
        // other handler's m1, kept and the interrupt.
        handler.getQueue().removeAll(handler, 1);
        handler.getQueue().removeAll(handler, dropped);
        Looper.loop();
        assertEquals(Arrays.asList("m2", "m1", "kept"), mSeen);
    }

    @Test(timeout = 5000)
    public void anInterruptedDequeueKeepsTheInterruptAndLeavesTheQueueUsable() throws Exception {
        MessageQueue queue = new MessageQueue();
        Object[] seen = new Object[2];
        Thread consumer = new Thread(() -> {
            seen[0] = queue.dequeue();
            seen[1] = Thread.currentThread().isInterrupted();
        });
        consumer.start();
        // Waits until the consumer is parked, so that the interrupt hits a blocked dequeue.
        while (consumer.getState() != Thread.State.WAITING) {
            Thread.yield();
        }
        consumer.interrupt();
        consumer.join();

        // The queue still takes and hands out messages after the interrupted consumer has left.
        new Handler(queue).sendMessage(new Message(1));
        assertEquals(1, ((Message) queue.dequeue()).mType);
        assertNull(seen[0]);
        assertTrue((Boolean) seen[1]);
    }
}
