/*
 * Tests a one-thread LockFreeThreadPoolExecutor by submitting a runnable that throws, then ten
 * that record their thread name and count down a latch. The latch returning proves all ten ran
 * after the throw. The name set shows that they all ran on one thread named from the pool's prefix
 * plus "-1".
 */
package io.renvaza.os;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class LockFreeThreadPoolExecutorTest {
    @Test(timeout = 5000)
    public void runsEveryRunnableOnItsOwnThreadsAndGoesOnAfterOneThrows() throws Exception {
        LockFreeThreadPoolExecutor pool = new LockFreeThreadPoolExecutor(1, "test-pool");
        // A concurrent set, since the runnables add to it from the pool's thread.
        Set<String> threads = ConcurrentHashMap.newKeySet();
        CountDownLatch done = new CountDownLatch(10);

        pool.execute(() -> {
            throw new IllegalStateException("thrown on purpose");
        });
        for (int i = 0; i < 10; i++) {
            pool.execute(() -> {
                threads.add(Thread.currentThread().getName());
                done.countDown();
            });
        }

        done.await();
        assertEquals(Collections.singleton("test-pool-1"), threads);
    }
}
