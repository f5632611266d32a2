/*
 * Tests AsyncTask's callback order and threads with a Probe subclass. Probe records each callback
 * and asserts that it runs on the thread that built it, while doInBackground notes its own thread.
 * Each test sets mPending to its number of tasks and runs Looper.loop. The last onPostExecute
 * interrupts the thread to end the loop before the recorded sequences are checked.
 */
package io.renvaza.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AsyncTaskTest {
    private int mPending;

    private class Probe extends AsyncTask<Integer, Integer, Integer> {
        final List<String> mSeen = new ArrayList<>();
        /**
         * Taken when the Probe is built, which is on the test thread that later runs Looper.loop.
         */
        final Thread mCaller = Thread.currentThread();
        /**
         * Written on the background thread and read by the test thread after the loop.
         */
        volatile Thread mBackground;
        /**
         * When set before execute, doInBackground throws it instead of computing, and onFailure
         * checks that it gets that same object.
         */
        Throwable mFailure;

        private void record(String what) {
            assertSame(mCaller, Thread.currentThread());
            mSeen.add(what);
        }

        @Override
        protected void onPreExecute() {
            record("pre");
        }

        @Override
        protected Integer doInBackground(Integer... params) throws Throwable {
            mBackground = Thread.currentThread();
            if (mFailure != null) {
                throw mFailure;
            }
            publishProgress(1);
            publishProgress(2);
            // The tests pass 2 and 3, so this is recorded as "finish 5".
            return params[0] + params[1];
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            record("progress " + values[0]);
        }

        @Override
        protected void onFinish(Integer result) {
            record("finish " + result);
        }

        @Override
        protected void onFailure(Throwable cause) {
            record("failure");
            assertSame(mFailure, cause);
        }

        @Override
        protected void onCancelled() {
            record("cancelled");
        }

        @Override
        protected void onPostExecute() {
            record("post");
            // Interrupts only when the last pending task is done, so one loop serves several
            // tasks.
            if (--mPending == 0) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test(timeout = 5000)
    public void runsInTheBackgroundAndReportsOnTheCallingThread() {
        Probe task = new Probe();
        mPending = 1;
        task.execute(2, 3);

        Looper.loop();
        assertNotSame(task.mCaller, task.mBackground);
        assertEquals(Arrays.asList("pre", "progress 1", "progress 2", "finish 5", "post"), task.mSeen);
        // A task runs only once; a second execute throws.
        assertThrows(IllegalStateException.class, () -> task.execute(2, 3));
    }

    @Test(timeout = 5000)
    public void failureAndCancellationReplaceOnFinish() {
        Probe failing = new Probe();
        failing.mFailure = new Exception("thrown on purpose");
        Probe cancelled = new Probe();
        mPending = 2;
        failing.execute(2, 3);
        cancelled.execute(2, 3);
        // Cancelled right after execute, yet the expected list still has both progress updates,
        // with "cancelled" standing where "finish" would be.
        cancelled.cancel();

        Looper.loop();
        // The throw comes before publishProgress, so no progress entries appear.
        assertEquals(Arrays.asList("pre", "failure", "post"), failing.mSeen);
        assertEquals(Arrays.asList("pre", "progress 1", "progress 2", "cancelled", "post"), cancelled.mSeen);
    }
}
