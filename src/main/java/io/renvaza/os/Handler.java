/*
 * Puts messages and runnables on one MessageQueue, stamping each with this handler as its target
 * and with an absolute due time. Looper.loop later takes them from that queue, runs a runnable
 * directly and hands a Message to its target's handleMessage. By default the queue is the
 * constructing thread's own.
 */
package io.renvaza.os;

/**
 * Sends messages and runnables to a MessageQueue, and handles the messages when its Looper dispatches them.
 */
public class Handler {
    private final MessageQueue mQueue;

    public Handler() {
        // Binds to the constructing thread's queue, so delivery happens on whichever thread runs
        // Looper.loop there.
        this(Looper.myQueue());
    }

    public Handler(MessageQueue queue) {
        mQueue = queue;
    }

    public final MessageQueue getQueue() {
        return mQueue;
    }

    /**
     * Empty by default; subclasses override it to act on Message objects.
     */
    public void handleMessage(Message msg) {
    }

    public final void sendMessage(Message msg) {
        sendMessageDelayed(msg, 0);
    }

    public final void sendMessageDelayed(Message msg, long delayMillis) {
        enqueue(msg, delayMillis);
    }

    public final void post(Runnable r) {
        postDelayed(r, 0);
    }

    public final void postDelayed(Runnable r, long delayMillis) {
        enqueue(new CallbackMessage(r), delayMillis);
    }

    private void enqueue(AbstractMessage msg, long delayMillis) {
        msg.mTarget = this;
        // The due time is wall-clock milliseconds: a delay of 50 sent at time T is due at T+50,
        // and a delay of 0 is due at once.
        msg.mWhen = System.currentTimeMillis() + delayMillis;
        mQueue.enqueue(msg);
    }
}
