/*
 * Runs its children one at a time on its own context, each completion starting the next one at
 * mCurrentIndex, and finishes after the last. A failed child fails the sequence with its cause,
 * and a cancelled child finishes it, so later children never run. Cancelling the sequence reaches
 * only the current child.
 */
package io.renvaza.os;

import java.util.ArrayList;
import java.util.List;

public class TaskSequence extends Task {
    private final List<Task> mItems = new ArrayList<>();

    private int mCurrentIndex = -1;

    public boolean isEmpty() {
        if (mItems.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void doExecute() {
        if (isEmpty()) {
            finish();
        } else {
            mCurrentIndex = 0;
            mItems.get(mCurrentIndex).execute(getContext());
        }
    }

    @Override
    protected void doCancel() {
        if (mCurrentIndex >= 0) {
            mItems.get(mCurrentIndex).cancel();
        }
    }

    public TaskSequence add(Task task) {
        // Unlike the group and the loop, only the child's status is checked here, not the
        // sequence's own.
        if (!task.isCreated()) {
            throw new UnsupportedOperationException();
        }

        mItems.add(task);
        task.onComplete((Task t) -> {
            if (t.isFinished()) {
                ++mCurrentIndex;
                if (mCurrentIndex < mItems.size()) {
                    mItems.get(mCurrentIndex).execute(getContext());
                } else {
                    finish();
                }
            } else if (t.isFailed()) {
                fail(t.getFailureCause());
            } else if (t.isCancelled()) {
                finish();
            }
        });

        return this;
    }
}
