/*
 * A single static helper that runs an AsyncTask, with its parameters, on the shared pool instead
 * of through execute.
 */
package com.elvovel.util;

import android.os.AsyncTask;

/**
 * Starts tasks on the shared thread pool, so concurrent requests do not wait for each other on
 * the serial executor.
 */
public class AsyncTaskHelper {

	@SafeVarargs
	public static <P> void startMyTask(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

}
