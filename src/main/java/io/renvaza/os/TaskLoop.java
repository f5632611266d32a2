/*
 * Runs its children repeatedly while the handler's test holds. doExecute calls init, then starts
 * children in add order while test passes, calling update after each one. When a child finishes
 * and test still passes, that same child runs again, followed by update. When test fails, or a
 * child fails or is cancelled, the loop ends only once no started child is still in progress. It
 * then fails with a failed child's cause, or else finishes.
 */
package io.renvaza.os;

import java.util.ArrayList;
import java.util.List;

public class TaskLoop extends Task {
    public interface ConditionHandler {
        void init(TaskLoop loop);
        boolean test(TaskLoop loop);
        void update(TaskLoop loop);
    }

    private final List<Task> mItems = new ArrayList<>();
    private final ConditionHandler mCondHandler;

    public TaskLoop(ConditionHandler handler) {
        mCondHandler = handler;
    }

    public boolean isEmpty() {
        if (mItems.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void doExecute() {
        mCondHandler.init(this);

        int index = 0;
        while (index < mItems.size() && mCondHandler.test(this)) {
            mItems.get(index).execute(getContext());
            mCondHandler.update(this);
            ++index;
        }

        // No child was started, because the list is empty or test failed at once, so no completion
        // handler would ever end the loop.
        if (index < 1) {
            finish();
        }
    }

    @Override
    protected void doCancel() {
        for (Task task : mItems) {
            task.cancel();
        }
    }

    public void add(Task task) {
        if (!isCreated() || !task.isCreated()) {
            throw new UnsupportedOperationException();
        }

        mItems.add(task);
        // Example: two children, a test of count below 3, and an update that adds one. doExecute
        // starts A and B, bringing count to 2, and when A finishes it runs again, bringing count
        // to 3. When B finishes, test fails but B waits for A, and A's next finish ends the loop.
        task.onComplete((Task t) -> {
            if (t.isFinished()) {
                if (mCondHandler.test(this)) {
                    t.execute(getContext());
                    mCondHandler.update(this);
                } else {
                    for (Task item : mItems) {
                        // Children that never started stay CREATED and do not hold the loop open.
                        if (!item.isCompleted() && !item.isCreated()) {
                            return;
                        }
                    }
                    for (Task item : mItems) {
                        if (item.isFailed()) {
                            fail(item.getFailureCause());
                            return;
                        }
                    }
                    finish();
                }
            } else if (t.isFailed()) {
                for (Task item : mItems) {
                    if (!item.isCompleted() && !item.isCreated()) {
                        return;
                    }
                }
                fail(t.getFailureCause());
            } else if (t.isCancelled()) {
                for (Task item : mItems) {
                    if (!item.isCompleted() && !item.isCreated()) {
                        return;
                    }
                }
                finish();
            }
        });
    }
}
