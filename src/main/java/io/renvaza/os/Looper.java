package io.renvaza.os;

/**
 * Gives each thread its own MessageQueue, and runs it.
 */
public final class Looper {
    /**
     * Each thread gets its own queue the first time it asks.
     */
    private static final ThreadLocal<MessageQueue> sQueue = ThreadLocal.withInitial(MessageQueue::new);

    public static MessageQueue myQueue() {
        return sQueue.get();
    }

    /**
     * Dispatches the calling thread's messages as they fall due, until the thread is interrupted.
     */
    public static void loop() {
        MessageQueue queue = myQueue();
        AbstractMessage msg;

        // dequeue returns null only when the thread is interrupted, which is the only way out of
        // this loop.
        while ((msg = queue.dequeue()) != null) {
            // Every message that is not a CallbackMessage is taken to be a Message.
            if (msg instanceof CallbackMessage) {
                ((CallbackMessage) msg).mCallback.run();
            } else {
                msg.mTarget.handleMessage((Message) msg);
            }
        }
    }
}
