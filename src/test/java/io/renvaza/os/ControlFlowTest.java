/*
 * Tests ControlFlow with chains of blocks, branches, loops, foreach, parallel parts and finally
 * tasks whose steps append names to mSeen. runToCompletion executes the flow with a callback that
 * stores the shared context and the failure cause, then interrupts the thread. That ends
 * Looper.loop so the assertions can read what was stored.
 */
package io.renvaza.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ControlFlowTest {
    private final List<String> mSeen = new ArrayList<>();
    private TaskContext mContext;
    private Throwable mCause;

    /**
     * Records its name and finishes at once, so the next part of the flow can start.
     */
    private Task.TaskHandler step(String name) {
        return (Task t) -> {
            mSeen.add(name);
            t.finish();
        };
    }

    private void runToCompletion(ControlFlow flow) {
        flow.execute((TaskContext ctx, Throwable cause) -> {
            mContext = ctx;
            mCause = cause;
            Thread.currentThread().interrupt();
        });
        Looper.loop();
    }

    @Test(timeout = 5000)
    public void blocksRunInTheirOrderOverOneContext() {
        runToCompletion(new ControlFlow()
                .__block((Task t) -> {
                    t.getContext().putLong("x", 7);
                    t.finish();
                })
                .__if(() -> true, f -> f.__block(step("then")), f -> f.__block(step("else")))
                .__for(TaskTest.times(2), f -> f.__block(step("for")), 3)
                .__foreach(Arrays.asList("a", "b"), (f, e) -> f.__block(step(e)))
                .__para(f -> f.__block(step("p1")), f -> f.__block(step("p2")))
                .__finally(new Task().onExecute(step("finally"))));

        // Only the true branch ran, the times(2) loop body ran twice, foreach kept list order, p1
        // came before p2, and the finally task ran last.
        assertEquals(Arrays.asList("then", "for", "for", "a", "b", "p1", "p2", "finally"), mSeen);
        // The value put by the first block is read from the context handed to the callback, so one
        // context spans the whole flow.
        assertEquals(7, mContext.getLong("x"));
        assertNull(mCause);
    }

    @Test(timeout = 5000)
    public void aFailingBlockSkipsTheRestButNotTheFinallyTasks() {
        Exception boom = new Exception("failed on purpose");
        runToCompletion(new ControlFlow()
                .__block((Task t) -> t.fail(boom))
                .__block(step("skipped"))
                .__finally(new Task().onExecute(step("finally"))));

        // The failure skips the second block but not the finally task, and the callback gets the
        // very exception thrown.
        assertEquals(Arrays.asList("finally"), mSeen);
        assertSame(boom, mCause);
    }
}
