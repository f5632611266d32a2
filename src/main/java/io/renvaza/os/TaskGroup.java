/*
 * Starts all of its children together, one after another in add order, on either its own context
 * or a new context for each. Every child completion checks the whole list. Once all children are
 * completed, the group fails with the cause of the first failed child in add order, or else
 * finishes, so cancelled children count as done. An empty group finishes at once. Children can be
 * added only while both the group and the child are still CREATED.
 */
package io.renvaza.os;

import java.util.ArrayList;
import java.util.List;

public class TaskGroup extends Task {
    private final List<Task> mItems = new ArrayList<>();
    private final boolean mShareContext;

    public TaskGroup() {
        this(true);
    }

    public TaskGroup(boolean shareContext) {
        mShareContext = shareContext;
    }

    public boolean isEmpty() {
        if (mItems.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void doExecute() {
        if (!isEmpty()) {
            for (Task task : mItems) {
                if (mShareContext) {
                    task.execute(getContext());
                } else {
                    task.execute();
                }
            }
        } else {
            finish();
        }
    }

    @Override
    protected void doCancel() {
        for (Task task : mItems) {
            task.cancel();
        }
    }

    public TaskGroup add(Task task) {
        if (!isCreated() || !task.isCreated()) {
            throw new UnsupportedOperationException();
        }

        mItems.add(task);
        task.onComplete((Task t) -> {
            for (Task item : mItems) {
                if (!item.isCompleted()) {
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
        });

        return this;
    }
}
