package com.calvotro.common.http;

import android.app.ProgressDialog;

import java.util.concurrent.Executor;

/**
 * A Task that can be done in the background.
 * @param <T> class of the result from the server
 */
public interface Task<T> {
	/**
	 * Returns this task so calls can be chained before execute.
	 */
	public abstract Task<T> withDialog(ProgressDialog newDialog);

	/**
	 * Attaches a dialog that can be cancelled while the task progresses invoking a task callback's
	 * onCancel method.
	 */
	public abstract Task<T> withCancelDialog(String title, String message);

	/**
	 * Executes the Task 
	 */
	public abstract void execute();
	public abstract void executeOnExecutor(Executor exec);
	/**
	 * A cancelled task reports through the callback's onCancel instead of onSuccess or onFailure.
	 */
	public abstract void cancel();
}
