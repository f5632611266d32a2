package io.renvaza.os;

import java.util.concurrent.Executor;

/**
 * This class allow you to perform background operations and publish results on the thread that created the task without
 * have to manipulate threads.
 * 
 * @param <Params>
 *            The type of the parameters sent to the task upon execution.
 * @param <Progress>
 *            The type of the progress units published during the background computation.
 * @param <Result>
 *            The type of the result of the background computation.
 */
public abstract class AsyncTask<Params, Progress, Result>
{
	/**
	 * Message types that InternalHandler dispatches on; any other type is ignored there.
	 */
	private static final int MESSAGE_POST_RESULT = 0x1;
	private static final int MESSAGE_POST_EXCEPTION = 0x2;
	private static final int MESSAGE_POST_PROGRESS = 0x3;

	private static volatile Executor sDefaultExecutor;

	/**
	 * Indicates the current status of the task. Each status will be set only once during the lifetime of a task.
	 */
	public enum Status
	{
		/**
		 * Indicates that the task has not been executed yet.
		 */
		PENDING,
		/**
		 * Indicates that the request is currently running.
		 */
		RUNNING,
		/**
		 * Indicates that request has finished.
		 */
		FINISHED
	}

	private volatile Status mStatus = Status.PENDING;

	private volatile boolean mCancelled = false;
	private final Handler mHandler;

	@SuppressWarnings("unchecked")
	public AsyncTask()
	{
		// The handler is bound to Looper.myQueue() of the constructing thread, so finish, fail and
		// progress callbacks run on that thread rather than on the worker.
		mHandler = new InternalHandler();

		mWorker = new WorkerRunnable<Params, Result>()
		{
			@Override
			public void run()
			{
				try
				{
					// Any Throwable from doInBackground, Errors included, is delivered to fail
					// instead of escaping into the executor thread.
					postResult(doInBackground(mParams));
				}
				catch (final Throwable e)
				{
					postException(e);
				}
			}
		};
	}

	private void postResult(final Result result)
	{
		// The result goes through varargs as a one-element array; InternalHandler reads it back as
		// mData[0].
		final Message message = new Message(MESSAGE_POST_RESULT, new AsyncTaskResult<Result>(this, result));

		mHandler.sendMessage(message);
	}

	private void postException(final Throwable cause)
	{
		final Message message = new Message(MESSAGE_POST_EXCEPTION, new AsyncTaskException(this, cause));

		mHandler.sendMessage(message);
	}

	/**
	 * Publishes progress from doInBackground: onProgressUpdate receives the values on the thread that created the task.
	 */
	protected final void publishProgress(final Progress... values)
	{
		final Message message = new Message(MESSAGE_POST_PROGRESS, new AsyncTaskResult<Progress>(this, values));

		mHandler.sendMessage(message);
	}

	/**
	 * Cancels the task: onCancelled is called instead of onFinish or onFailure.
	 */
	public final void cancel()
	{
		// This does not stop doInBackground. The flag is read only when the outcome is delivered,
		// so cancelling after delivery has no effect.
		mCancelled = true;
	}

	/**
	 * Overrides default executor for the async task
	 * 
	 * @param pool
	 *            Pool of threads for task execution
	 */
	public static void setDefaultExecutor(final Executor pool)
	{
		// The executor can be set only once, and only before getDefaultExecutor has created one;
		// any later call throws.
		synchronized (AsyncTask.class)
		{
			if (sDefaultExecutor != null)
				throw new UnsupportedOperationException();

			sDefaultExecutor = pool;
		}
	}

	/**
	 * Gets the default executor for the async task
	 * 
	 * @return Default executor
	 */
	public static Executor getDefaultExecutor()
	{
		// Double-checked lazy creation, valid because sDefaultExecutor is volatile. Pool size is
		// max(3, 2 * cpus - 1): 4 cores give 7 threads, 1 core gives 3.
		if (sDefaultExecutor == null)
			synchronized (AsyncTask.class)
			{
				if (sDefaultExecutor == null)
					sDefaultExecutor = new LockFreeThreadPoolExecutor(Math.max(3, Runtime.getRuntime().availableProcessors() * 2 - 1), "renvaza-async-task-executor");
			}

		return sDefaultExecutor;
	}

	/**
	 * Executes the task on the default executor and with the specified parameters
	 * 
	 * @param params
	 *            The parameters of the task.
	 * @return current task (which allow the call chaining)
	 */
	public final AsyncTask<Params, Progress, Result> execute(Params... params)
	{
		return executeOnExecutor(getDefaultExecutor(), params);
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(final Executor exec, Params... params)
	{
		// A task runs at most once; both RUNNING and FINISHED reject a second execute.
		if (mStatus != Status.PENDING)
			switch (mStatus)
			{
				case RUNNING:
					throw new IllegalStateException("Cannot execute task: the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task: the task has already been executed "
							+ "(a task can be executed only once)");
			}

		// onPreExecute runs on the calling thread before the worker is queued. Params are stored
		// before the handoff so the worker sees them.
		mStatus = Status.RUNNING;
		onPreExecute();
		mWorker.mParams = params;
		exec.execute(mWorker);

		return this;
	}

	/**
	 * Cancellation picks which callback runs. FINISHED is set before onPostExecute, which runs on
	 * every outcome.
	 */
	private void finish(final Result result)
	{
		if (mCancelled)
			onCancelled();
		else
			onFinish(result);

		mStatus = Status.FINISHED;
		onPostExecute();
	}

	private void fail(final Throwable cause)
	{
		if (mCancelled)
			onCancelled();
		else
			onFailure(cause);

		mStatus = Status.FINISHED;
		onPostExecute();
	}

	protected void onPreExecute()
	{
	}

	protected abstract Result doInBackground(Params... params) throws Throwable;

	protected void onProgressUpdate(Progress... values)
	{
	}

	protected void onFinish(final Result result)
	{
	}

	protected void onFailure(final Throwable cause)
	{
	}

	protected void onCancelled()
	{
	}

	protected void onPostExecute()
	{
	}

	private static class AsyncTaskResult<Data>
	{
		final AsyncTask mTask;
		/**
		 * Holds the varargs array as passed: one element for a result, the whole array for
		 * progress.
		 */
		final Data[] mData;

		AsyncTaskResult(final AsyncTask task, final Data... data)
		{
			mTask = task;
			mData = data;
		}
	}

	private static class AsyncTaskException
	{
		final AsyncTask mTask;
		final Throwable mCause;

		AsyncTaskException(final AsyncTask task, final Throwable cause)
		{
			mTask = task;
			mCause = cause;
		}
	}

	private static abstract class WorkerRunnable<Params, Result> implements Runnable
	{
		Params[] mParams;
	}

	@SuppressWarnings("unchecked")
	private static class InternalHandler extends Handler
	{
		public InternalHandler()
		{
			super(Looper.myQueue());
		}

		@Override
		public void handleMessage(final Message msg)
		{
			switch (msg.mType)
			{
				case MESSAGE_POST_RESULT:
					AsyncTaskResult result = (AsyncTaskResult) msg.mArg;

					result.mTask.finish(result.mData[0]);
					break;
				case MESSAGE_POST_EXCEPTION:
					AsyncTaskException ex = (AsyncTaskException) msg.mArg;

					ex.mTask.fail(ex.mCause);
					break;
				case MESSAGE_POST_PROGRESS:
					result = (AsyncTaskResult) msg.mArg;

					result.mTask.onProgressUpdate(result.mData);
					break;
			}
		}
	}

	/**
	 * Assigned in the constructor; a single worker per task, consistent with execute-once.
	 */
	private final WorkerRunnable<Params, Result> mWorker;
}
