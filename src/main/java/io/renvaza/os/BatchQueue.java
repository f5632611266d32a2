package io.renvaza.os;

/**
 * Batch queues are thread safe queues built on fixed size buckets of elements, protected by a spin lock.
 * 
 * <p>
 * A batch queue helps to implement a producer-consumer architecture where the producer produces items in blocks and the consumer consumes items in blocks in a FIFO
 * fashion.
 * <p>
 * The producer batch queue interface is used to push new items by allocating and releasing batches:
 * <ol type="1">
 * <li>Upon enqueue, an empty batch is allocated: it specifies writable addresses in the batch queue</li>
 * <li>The producer can write elements in the batch addresses</li>
 * <li>Upon release, the written elements become available to the consumer</li>
 * </ol>
 * 
 * The consumer batch queue interface is used to pop items by allocating and releasing batches:
 * <ol type="1">
 * <li>Upon dequeue, a batch is allocated: it specifies readable addresses in the batch queue, waiting until some are available</li>
 * <li>The consumer can read elements in the batch addresses, then releases the batch</li>
 * </ol>
 *
 * @param <E>
 *            Type of item elements
 */
public class BatchQueue<E>
{
	/**
	 * Capacity of every bucket. A batch never spans buckets, so no batch is larger than this.
	 */
	private static final int BUCKET_SIZE = 65536;

	public interface BucketFactory<E>
	{
		E[] createBucket(int size);
	}

	/**
	 * Entries from first up to last hold allocated elements: first advances as consumer batches
	 * are released, last as producer batches are allocated.
	 */
	protected static class Bucket<E>
	{
		Bucket<E> next;
		int id;

		E[] elements;
		int first;
		int last;

		int size()
		{
			return last - first;
		}

		boolean isEmpty()
		{
			if (last == first)
				return true;
			else
				return false;
		}
		
		boolean isExhausted()
		{
			if (first >= BUCKET_SIZE)
				return true;
			else
				return false;
		}
	}

	/**
	 * A window of size elements starting at offset in one bucket. get and set check the index
	 * against size only. inUse is cleared on release, so a second release does nothing.
	 */
	public static class Batch<E>
	{
		Batch<E> next;

		Bucket<E> bucket;
		int offset;
		int size;
		boolean inUse;

		int last()
		{
			return offset + size;
		}

		public int size()
		{
			return size;
		}

		public E get(int index)
		{
			if (index >= 0 && index < size)
				return bucket.elements[offset + index];
			else
				throw new IndexOutOfBoundsException();
		}

		public void set(int index, E e)
		{
			if (index >= 0 && index < size)
				bucket.elements[offset + index] = e;
			else
				throw new IndexOutOfBoundsException();
		}
	}

	public static class DequeueBatch<E> extends Batch<E>
	{
	}

	public static class EnqueueBatch<E> extends Batch<E>
	{
	}

	private final BucketFactory<E> mBucketFactory;
	private final SpinLock mLock;

	private DequeueBatch<E> mFirstDequeueBatch = null;
	private DequeueBatch<E> mLastDequeueBatch = null;
	private DequeueBatch<E> mIdleDequeueBatch = null;

	private EnqueueBatch<E> mFirstEnqueueBatch = null;
	private EnqueueBatch<E> mLastEnqueueBatch = null;
	private EnqueueBatch<E> mIdleEnqueueBatch = null;

	/**
	 * mFirstAVL and mLastAVL bound the range readable by consumers; mFirstBucket and mLastBucket
	 * bound all allocated elements.
	 */
	private Bucket<E> mIdleBucket;
	private Bucket<E> mFirstAVLBucket;
	private int mFirstAVLOffset;
	private Bucket<E> mLastAVLBucket;
	private int mLastAVLOffset;
	private Bucket<E> mFirstBucket;
	private Bucket<E> mLastBucket;
	private int mNextBucketIndex = 0;

	public BatchQueue(final BucketFactory<E> bf)
	{
		mBucketFactory = bf;
		mLock = new SpinLock();

		final Bucket<E> bucket = obtainBucket();

		mLastAVLBucket = mFirstAVLBucket = mLastBucket = mFirstBucket = bucket;
		mLastAVLOffset = mFirstAVLOffset = 0;
		mIdleBucket = null;
	}

	/**
	 * Reuses an idle bucket when there is one. The factory is called, and an id assigned, only for
	 * new buckets.
	 */
	private Bucket<E> obtainBucket()
	{
		Bucket<E> bucket;

		if (mIdleBucket == null)
		{
			bucket = new Bucket<E>();

			bucket.id = mNextBucketIndex++;
			bucket.elements = mBucketFactory.createBucket(BUCKET_SIZE);
		}
		else
		{
			bucket = mIdleBucket;

			mIdleBucket = bucket.next;
		}

		bucket.first = 0;
		bucket.last = 0;
		bucket.next = null;

		return bucket;
	}

	private Bucket<E> recycleBucket(final Bucket<E> bucket)
	{
		Bucket<E> next = bucket.next;

		bucket.next = mIdleBucket;
		mIdleBucket = bucket;

		return next;
	}

	/**
	 * Batch objects are pooled through their next link, which is cleared before reuse.
	 */
	private EnqueueBatch<E> obtainEnqueueBatch()
	{
		if (mIdleEnqueueBatch == null)
			return new EnqueueBatch<E>();
		else
		{
			EnqueueBatch<E> batch = mIdleEnqueueBatch;

			mIdleEnqueueBatch = (EnqueueBatch<E>) mIdleEnqueueBatch.next;
			batch.next = null;

			return batch;
		}
	}

	private EnqueueBatch<E> recycleEnqueueBatch(final EnqueueBatch<E> batch)
	{
		EnqueueBatch<E> next = (EnqueueBatch<E>) batch.next;

		batch.next = mIdleEnqueueBatch;
		mIdleEnqueueBatch = batch;

		return next;
	}

	private DequeueBatch<E> obtainDequeueBatch()
	{
		if (mIdleDequeueBatch == null)
			return new DequeueBatch<E>();
		else
		{
			DequeueBatch<E> batch = mIdleDequeueBatch;

			mIdleDequeueBatch = (DequeueBatch<E>) mIdleDequeueBatch.next;
			batch.next = null;

			return batch;
		}
	}

	private DequeueBatch<E> recycleDequeueBatch(final DequeueBatch<E> batch)
	{
		DequeueBatch<E> next = (DequeueBatch<E>) batch.next;

		batch.next = mIdleDequeueBatch;
		mIdleDequeueBatch = batch;

		return next;
	}
	
    /**
     * Readable count is limited to the current bucket. Example: readable start at 65000 in one
     * bucket and end in the next gives 536.
     */
    private int availableDequeueBatchSize()
    {
        if (mFirstAVLBucket == mLastAVLBucket)
            return mLastAVLOffset - mFirstAVLOffset;
        else
            return BUCKET_SIZE - mFirstAVLOffset;
    }
    
	/**
	 * Returns null for desiredSize < 1 or if interrupted while waiting. Waiting polls every 1 ms.
	 * The batch may be smaller than asked, capped at what is readable in one bucket.
	 */
	public DequeueBatch<E> dequeueBatch(int desiredSize)
	{
		DequeueBatch<E> batch;
        int maxSize;
		
		if (desiredSize < 1)
			return null;
		
		try
		{
		    // Wait until readable elements are available; the lock stays held on exit
		    do
		    {
		        mLock.lock();

		        maxSize = availableDequeueBatchSize();
		        if (maxSize < 1)
		        {
		            // The current bucket is drained but a later one holds readable data, so
		            // reading moves on to it.
		            if (mFirstAVLBucket != mLastAVLBucket)
		            {
		                mFirstAVLBucket = mFirstAVLBucket.next;
		                mFirstAVLOffset = 0;
		                maxSize = availableDequeueBatchSize();
		                if (maxSize > 0)
		                    break;
		            }

		            // The lock is dropped before sleeping so producers can release batches. Only
		            // sleep throws InterruptedException, and the lock is already free then, so the
		            // catch does not unlock.
		            mLock.unlock();
		            
		            Thread.sleep(1);
		        }
		        else
		            break;
		    }
		    while (true);
	
			final int size = Math.min(desiredSize, maxSize);	
	
			batch = obtainDequeueBatch();
			batch.bucket = mFirstAVLBucket;
			batch.offset = mFirstAVLOffset;
			batch.size = size;
			batch.inUse = true;
	
			// Batches are linked in allocation order; releases take effect in that order.
			if (mLastDequeueBatch == null)
				mFirstDequeueBatch = mLastDequeueBatch = batch;
			else
				mLastDequeueBatch = (DequeueBatch<E>) (mLastDequeueBatch.next = batch);
	
			mFirstAVLOffset += size;
	
			mLock.unlock();    
		}
		catch (final InterruptedException e)
		{
			batch = null;
		}
		
		return batch;
	}

	/**
	 * Never waits. When the last bucket is full a new one is opened. Size is capped by room left:
	 * 65000 used and 1000 wanted gives 536.
	 */
	public EnqueueBatch<E> enqueueBatch(int desiredSize)
	{
		mLock.lock();

		int maxSize = BUCKET_SIZE - mLastBucket.last;

		if (maxSize < 1)
		{
			mLastBucket.next = obtainBucket();
			mLastBucket = mLastBucket.next;

			maxSize = BUCKET_SIZE;
		}

		int size = Math.min(desiredSize, maxSize);

		EnqueueBatch<E> batch = obtainEnqueueBatch();
		batch.bucket = mLastBucket;
		batch.offset = mLastBucket.last;
		batch.size = size;
		batch.inUse = true;

		// With no enqueue batch outstanding, all earlier writes are released, so the readable end
		// moves to this batch's start, possibly in the bucket just opened.
		if (mLastEnqueueBatch == null)
		{
			mFirstEnqueueBatch = mLastEnqueueBatch = batch;
			
			mLastAVLBucket = mLastBucket;
			mLastAVLOffset = mLastBucket.last;
		}
		else
			mLastEnqueueBatch = (EnqueueBatch<E>) (mLastEnqueueBatch.next = batch);

		mLastBucket.last += size;

		mLock.unlock();

		return batch;
	}

	/**
	 * Out-of-order releases are only marked. Space is given back when the oldest batch is
	 * released, together with every consecutive released batch after it.
	 */
	public void releaseBatch(final DequeueBatch<E> deqBatch)
	{
		mLock.lock();

		if (!deqBatch.inUse)
		{
			mLock.unlock();

			return;
		}

		deqBatch.inUse = false;

		if (deqBatch != mFirstDequeueBatch)
		{
			mLock.unlock();

			return;
		}

		releaseFirstDequeueBatch();

		while (mFirstDequeueBatch != null && !mFirstDequeueBatch.inUse)
			releaseFirstDequeueBatch();

		mLock.unlock();
	}

	private void releaseFirstDequeueBatch()
	{
		// The consumer position moves to the next bucket only once this one is full and a next
		// bucket exists.
		mFirstBucket.first += mFirstDequeueBatch.size;

		if (mFirstBucket.first >= BUCKET_SIZE && mFirstBucket.next != null)
			mFirstBucket = mFirstBucket.next;

		if (mFirstBucket.first < 0)
			System.out.println("1");
		
		mFirstDequeueBatch = recycleDequeueBatch(mFirstDequeueBatch);

		if (mFirstDequeueBatch == null)
			mLastDequeueBatch = null;
	}
	
	/**
	 * Elements become readable strictly in allocation order: a later batch released early stays
	 * invisible until all earlier batches are released.
	 */
	public void releaseBatch(final EnqueueBatch<E> enqBatch)
	{
		mLock.lock();

		if (!enqBatch.inUse)
		{
			mLock.unlock();

			return;
		}

		enqBatch.inUse = false;

		if (enqBatch != mFirstEnqueueBatch)
		{
			mLock.unlock();

			return;
		}

		releaseFirstEnqueueBatch();

		while (mFirstEnqueueBatch != null && !mFirstEnqueueBatch.inUse)
			releaseFirstEnqueueBatch();

		mLock.unlock();
	}

	private void releaseFirstEnqueueBatch()
	{
		// If no next bucket exists yet, the offset stays at BUCKET_SIZE until enqueueBatch opens
		// one and resets it.
		mLastAVLOffset += mFirstEnqueueBatch.size;
		
        if (mLastAVLOffset >= BUCKET_SIZE && mLastAVLBucket.next != null)
        {
            mLastAVLBucket = mLastAVLBucket.next;
            mLastAVLOffset = 0;
        }
		
		mFirstEnqueueBatch = recycleEnqueueBatch(mFirstEnqueueBatch);

		if (mFirstEnqueueBatch == null)
			mLastEnqueueBatch = null;
	}
}
