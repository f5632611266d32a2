package io.renvaza.os;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A lock free thread pool executor is an executor with a pool of thread to execute runnable through a lock free queue. The thread pool allows you to
 * execute runnables concurrently.
 */
public class LockFreeThreadPoolExecutor implements Executor
{
	private final LockFreeQueue<Runnable> mQueue;
	private final List<Thread> mThreads;

	private class Worker implements Runnable
	{
		@Override
		public void run()
		{
			Runnable r;

			// A worker thread ends once dequeue returns null. Exceptions from a runnable are
			// swallowed so one failing task does not end the thread.
			while ((r = mQueue.dequeue()) != null)
			{
				try
				{
					r.run();
				}
				catch (final Throwable e)
				{
				}
			}
		}
	}

	public LockFreeThreadPoolExecutor(final int size)
	{
		this(size, "renvaza-lock-free-worker");
	}

	/**
	 * Instantiate thread pool
	 * 
	 * @param size
	 *            Number of threads on the pool
	 * @param threadName
	 *            Prefix of the thread names
	 */
	public LockFreeThreadPoolExecutor(final int size, final String threadName)
	{
		mQueue = new LockFreeQueue<Runnable>();
		mThreads = new ArrayList<Thread>();

		Thread thread;

		// Threads are started here and numbered from 1, named prefix-1 to prefix-size. A size of 0
		// or less starts none.
		for (int i = 1; i <= size; i++)
		{
			thread = new Thread(new Worker(), threadName + "-" + i);
			mThreads.add(thread);

			thread.start();
		}
	}

	@Override
	public void execute(Runnable r)
	{
		// Only queues the runnable; it never runs on the caller's thread.
		mQueue.enqueue(r);
	}
}
