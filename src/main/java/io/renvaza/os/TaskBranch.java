/*
 * When executed, tests the condition to pick one child task and runs it on the branch's own
 * context. The branch then mirrors how that child ends: a finished or cancelled child finishes the
 * branch, and a failed one fails it with the same cause. If the chosen child is null, the branch
 * finishes at once. The constructor replaces any completion handler both children already had.
 */
package io.renvaza.os;

public class TaskBranch extends Task {
    public interface Condition {
        boolean test();
    }

    private final Condition mCondition;
    private final Task mThenTask;
    private final Task mElseTask;

    private Task mRunningTask;

    public TaskBranch(Condition condition, Task thenTask, Task elseTask) {
        mCondition = condition;
        mThenTask = thenTask;
        mElseTask = elseTask;

        Task.TaskHandler onTaskComplete = (Task task) -> {
            if (task.isFinished()) {
                finish();
            } else if (task.isFailed()) {
                fail(task.getFailureCause());
            } else if (task.isCancelled()) {
                finish();
            }
        };

        if (thenTask != null) {
            thenTask.onComplete(onTaskComplete);
        }
        if (elseTask != null) {
            elseTask.onComplete(onTaskComplete);
        }
    }

    @Override
    protected void doExecute() {
        // The condition is tested on every execution, so a branch that runs again can take the
        // other child.
        if (mCondition.test()) {
            if (mThenTask != null) {
                mRunningTask = mThenTask;
                mRunningTask.execute(getContext());
            } else {
                finish();
            }
        } else {
            if (mElseTask != null) {
                mRunningTask = mElseTask;
                mRunningTask.execute(getContext());
            } else {
                finish();
            }
        }
    }

    @Override
    protected void doCancel() {
        mRunningTask.cancel();
    }
}
