/*
 * Drives one unit of work through a status machine, on the thread whose Looper queue is the queue
 * of mHandler, as checkThread enforces. execute sets RUNNING and calls doExecute, and cancel moves
 * a running task to CANCELLING and calls doCancel. finish or fail sets COMPLETING and posts a
 * runnable that sets the final status and then calls the completion handler. That handler
 * therefore runs on a later pass of the loop, not inside finish. Behaviour comes from overriding
 * doExecute and doCancel or from the chained onExecute, onCancel and onComplete setters.
 */
package io.renvaza.os;

public class Task {
    /**
     * Each status is its own bit, which lets isCompleted test the three final statuses with one
     * mask.
     */
    public static final int STATUS_CREATED = 0x01;
    public static final int STATUS_FINISHED = 0x02;
    public static final int STATUS_FAILED = 0x04;
    public static final int STATUS_CANCELLED = 0x08;
    public static final int STATUS_RUNNING = 0x10;
    public static final int STATUS_CANCELLING = 0x20;
    public static final int STATUS_COMPLETING = 0x40;

    public interface TaskHandler {
        void run(Task task);
    }

    private final Handler mHandler;

    private int mStatus;
    /**
     * Holds the outcome while the status is COMPLETING, until the posted runnable copies it into
     * mStatus.
     */
    private int mCompletedStatus;

    private TaskContext mContext;

    // Task Handlers
    private TaskHandler mExecuteHandler;
    private TaskHandler mCancelHandler;
    private TaskHandler mCompleteHandler;

    // Exception
    private Throwable mFailureCause;

    public Task() {
        this(new Handler());
    }

    public Task(Handler handler) {
        mHandler = handler;
        mStatus = STATUS_CREATED;
    }

    public final int getStatus() {
        return mStatus;
    }

    public final boolean isCreated() {
        if (mStatus == STATUS_CREATED) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isFinished() {
        if (mStatus == STATUS_FINISHED) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isFailed() {
        if (mStatus == STATUS_FAILED) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isCancelled() {
        if (mStatus == STATUS_CANCELLED) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isCompleted() {
        // COMPLETING does not count as completed; the final status appears only once the posted
        // runnable has run.
        if ((mStatus & (STATUS_FINISHED | STATUS_FAILED | STATUS_CANCELLED)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final TaskContext getContext() {
        return mContext;
    }

    public final Throwable getFailureCause() {
        return mFailureCause;
    }

    public final Task onExecute(TaskHandler handler) {
        mExecuteHandler = handler;
        return this;
    }

    public final Task onCancel(TaskHandler handler) {
        mCancelHandler = handler;
        return this;
    }

    public final Task onComplete(TaskHandler handler) {
        mCompleteHandler = handler;
        return this;
    }

    /**
     * Subclass could override this method to customizing task behaviour.
     */
    protected void doExecute() {
        if (mExecuteHandler != null) {
            mExecuteHandler.run(this);
        }
    }

    /**
     * Subclass could override this method to customizing task behaviour.
     */
    protected void doCancel() {
        if (mCancelHandler != null) {
            mCancelHandler.run(this);
        }
    }

    public final void execute() {
        execute(new TaskContext());
    }

    public final void execute(TaskHandler handler) {
        // This overload only installs a handler, and it throws if one is already set, for example
        // by a container this task was added to.
        if (mCompleteHandler != null) {
            throw new RuntimeException();
        }
        mCompleteHandler = handler;
        execute(new TaskContext());
    }

    /**
     * Executing task.
     * You should not execute a task except itself has the ability of 'Executor'.
     */
    protected final void execute(TaskContext context) {
        checkThread();

        // Any final status allows the task to run again, which the loop containers rely on.
        // RUNNING, CANCELLING and COMPLETING throw.
        switch (mStatus) {
            case STATUS_CREATED:
            case STATUS_FINISHED:
            case STATUS_FAILED:
            case STATUS_CANCELLED:
                break;
            default:
                throw new RuntimeException(
                        String.format("Task cannot be re-executed, status = %d", mStatus));
        }

        mStatus = STATUS_RUNNING;

        // The context is stored before doExecute so that getContext works inside it and in any
        // children it starts.
        mContext = context;
        doExecute();
    }

    public final void cancel() {
        checkThread();

        switch (mStatus) {
            case STATUS_RUNNING:
                mStatus = STATUS_CANCELLING;
                doCancel();
                break;
            case STATUS_CANCELLING:
                break;
            case STATUS_COMPLETING:
                // Cancelling during COMPLETING only changes the outcome the posted runnable will
                // apply; doCancel is not called.
                mCompletedStatus = STATUS_CANCELLED;
                break;
            default:
                throw new RuntimeException(String.format("Task cannot be cancelled, status = %d", mStatus));
        }
    }

    public final void finish() {
        complete(STATUS_FINISHED);
    }

    public final void fail(Throwable cause) {
        // The cause is kept even when the task was cancelling and so ends as CANCELLED.
        mFailureCause = cause;
        complete(STATUS_FAILED);
    }

    private void complete(int status) {
        checkThread();

        switch (mStatus) {
            case STATUS_RUNNING:
                mCompletedStatus = status;
                break;
            case STATUS_CANCELLING:
                // A finish or fail that comes after a cancel still ends as CANCELLED.
                mCompletedStatus = STATUS_CANCELLED;
                break;
            default:
                throw new RuntimeException(String.format("Task cannot be completed, status = %d", mStatus));
        }

        mStatus = STATUS_COMPLETING;

        mHandler.post(() -> {
            mStatus = mCompletedStatus;
            if (mCompleteHandler != null) {
                mCompleteHandler.run(Task.this);
            }
        });
    }

    private void checkThread() {
        // Compares queues rather than threads: the caller's Looper.myQueue() must be the same
        // instance as the handler's queue.
        if (mHandler.getQueue() != Looper.myQueue()) {
            throw new RuntimeException("This method is being called from the wrong thread");
        }
    }
}
