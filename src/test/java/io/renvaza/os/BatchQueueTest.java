/*
 * Tests BatchQueue's batch API. A producer reserves write batches with enqueueBatch, fills them
 * with set and hands them over with releaseBatch; a consumer takes read batches with dequeueBatch
 * and releases them after reading. One test checks that a stream of numbers arrives whole and in
 * order across mismatched batch sizes. The other checks that a reader waits for a pending write
 * batch to be released and that batch indices are bounds-checked.
 */
package io.renvaza.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BatchQueueTest {
    private final BatchQueue<Integer> mQueue = new BatchQueue<>(Integer[]::new);

    @Test(timeout = 20000)
    public void producerBatchesReachTheConsumerCompleteAndInOrder() throws Exception {
        final int total = 150000;
        Thread producer = new Thread(() -> {
            for (int n = 0; n < total; ) {
                // Writes of up to 1000 against reads of up to 700, so batch edges do not line up;
                // Math.min keeps the last write within total.
                BatchQueue.EnqueueBatch<Integer> batch = mQueue.enqueueBatch(Math.min(1000, total - n));
                for (int i = 0; i < batch.size(); i++) {
                    batch.set(i, n++);
                }
                mQueue.releaseBatch(batch);
            }
        });
        producer.start();

        for (int n = 0; n < total; ) {
            // The loop goes by batch.size(), so it does not assume that 700 items came back.
            BatchQueue.DequeueBatch<Integer> batch = mQueue.dequeueBatch(700);
            for (int i = 0; i < batch.size(); i++) {
                assertEquals(n++, (int) batch.get(i));
            }
            mQueue.releaseBatch(batch);
        }
        producer.join();
    }

    @Test(timeout = 5000)
    public void dequeueWaitsForTheNextBucketToBeReleased() {
        final int bucketSize = 65536; // BatchQueue.BUCKET_SIZE: fill and drain the first bucket
        mQueue.releaseBatch(mQueue.enqueueBatch(bucketSize));
        mQueue.releaseBatch(mQueue.dequeueBatch(bucketSize));
        // Reserved but not yet released, so the dequeueBatch below must wait about 200 ms for the
        // thread to release it.
        BatchQueue.EnqueueBatch<Integer> pending = mQueue.enqueueBatch(5);
        for (int i = 0; i < 5; i++) {
            pending.set(i, i);
        }
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignore) {
            }
            mQueue.releaseBatch(pending);
        }).start();

        BatchQueue.DequeueBatch<Integer> batch = mQueue.dequeueBatch(5);
        assertEquals(5, batch.size());
        assertEquals(4, (int) batch.get(4));
        // Index 5 on a five-element batch and index -1 both throw IndexOutOfBoundsException.
        assertThrows(IndexOutOfBoundsException.class, () -> batch.get(5));
        assertThrows(IndexOutOfBoundsException.class, () -> batch.set(-1, 0));
    }
}
