/*
 * Tests Task and the composites TaskSequence, TaskGroup, TaskLoop and TaskBranch. run executes a
 * task with a completion callback that interrupts the thread, then loops until that happens, so
 * each check sees the task in its final state. step builds a task that records a name and
 * finishes. times gives TaskLoop a condition that holds for a set number of turns; ControlFlowTest
 * uses it too.
 */
package io.renvaza.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class TaskTest {
    private final List<String> mSeen = new ArrayList<>();
    private final Exception mCause = new Exception("failed on purpose");

    /** Executes the task on this thread's loop and returns once its onComplete has run there. */
    private static Task run(Task task) {
        // Ending the loop from the completion callback means that run returns only after the loop
        // thread has delivered completion.
        task.execute((Task t) -> Thread.currentThread().interrupt());
        Looper.loop();
        return task;
    }

    /** A loop condition that holds for the given number of turns. */
    static TaskLoop.ConditionHandler times(int turns) {
        return new TaskLoop.ConditionHandler() {
            private int mCount;

            @Override
            public void init(TaskLoop loop) {
                // Reset in init so the count starts over each time a loop begins.
                mCount = 0;
            }

            @Override
            public boolean test(TaskLoop loop) {
                return mCount < turns;
            }

            @Override
            public void update(TaskLoop loop) {
                mCount++;
            }
        };
    }

    private Task step(String name) {
        return new Task().onExecute((Task t) -> {
            mSeen.add(name);
            t.finish();
        });
    }

    @Test(timeout = 5000)
    public void taskCompletesThroughFinishFailAndCancel() {
        Task task = new Task().onExecute(Task::finish);
        task.execute((Task t) -> mSeen.add("complete " + t.isFinished()));
        // Finishing inside execute leaves the task COMPLETING, with its onComplete still queued;
        // the run below drains it, so "complete true" is recorded.
        assertEquals(Task.STATUS_COMPLETING, task.getStatus());
        run(new Task().onExecute(Task::finish));
        assertEquals(Arrays.asList("complete true"), mSeen);

        Task failed = run(new Task().onExecute((Task t) -> t.fail(mCause)));
        assertTrue(failed.isFailed());
        assertSame(mCause, failed.getFailureCause());

        // The onCancel handler finishes the task, and after the loop the task counts as cancelled.
        Task cancelled = new Task().onCancel(Task::finish);
        cancelled.execute((Task t) -> Thread.currentThread().interrupt());
        cancelled.cancel();
        Looper.loop();
        assertTrue(cancelled.isCancelled());
    }

    @Test(timeout = 5000)
    public void misuseThrows() throws Exception {
        Task running = new Task();
        // A task with no onExecute stays running, so a second execute throws.
        running.execute();
        assertThrows(RuntimeException.class, running::execute);

        Task fresh = new Task();
        // Cancelling or finishing a task that was never executed throws.
        assertThrows(RuntimeException.class, fresh::cancel);
        assertThrows(RuntimeException.class, fresh::finish);

        AtomicReference<RuntimeException> error = new AtomicReference<>();
        Thread other = new Thread(() -> {
            try {
                // Finishing from a thread other than the one that executed the task throws.
                running.finish();
            } catch (RuntimeException e) {
                error.set(e);
            }
        });
        other.start();
        other.join();
        assertNotNull(error.get());
    }

    @Test(timeout = 5000)
    public void sequenceRunsInOrderOverOneContextAndStopsAtTheFirstFailure() {
        TaskSequence sequence = new TaskSequence()
                .add(new Task().onExecute((Task t) -> {
                    t.getContext().putLong("n", 7);
                    t.finish();
                }))
                .add(new Task().onExecute((Task t) -> {
                    // Reads the 7 put by the first task, so the sequence shares one context;
                    // failing here keeps the third task from running.
                    mSeen.add("second " + t.getContext().getLong("n"));
                    t.fail(mCause);
                }))
                .add(step("third"));

        run(sequence);
        assertEquals(Arrays.asList("second 7"), mSeen);
        assertSame(mCause, sequence.getFailureCause());
    }

    @Test(timeout = 5000)
    public void groupCompletesWhenAllHaveAndFailsWithAFailedMembersCause() {
        // Finishes 50 ms later through the loop; the group is asserted complete only after that,
        // even though its other member fails at once.
        Task slow = new Task().onExecute((Task t) -> new Handler().postDelayed(t::finish, 50));
        TaskGroup group = new TaskGroup()
                .add(slow)
                .add(new Task().onExecute((Task t) -> t.fail(mCause)));

        run(group);
        assertTrue(slow.isFinished());
        assertSame(mCause, group.getFailureCause());
        // A group whose single member finishes is itself finished.
        assertTrue(run(new TaskGroup().add(step("member"))).isFinished());
    }

    @Test(timeout = 5000)
    public void loopRepeatsItsTasksWhileItsConditionHolds() {
        TaskLoop loop = new TaskLoop(times(3));
        loop.add(step("body"));

        // times(3) makes the body run three times before the loop finishes.
        assertTrue(run(loop).isFinished());
        assertEquals(Arrays.asList("body", "body", "body"), mSeen);
    }

    @Test(timeout = 5000)
    public void branchRunsThenOrElseOrFinishesWhenThatOneIsNull() {
        run(new TaskBranch(() -> true, step("then"), step("else")));
        run(new TaskBranch(() -> false, step("then"), step("else")));
        // A false condition with a null else branch runs nothing and still finishes.
        assertTrue(run(new TaskBranch(() -> false, step("then"), null)).isFinished());
        assertEquals(Arrays.asList("then", "else"), mSeen);
    }
}
