/*
 * Callback pair run before async work and after, receiving its result.
 */
package com.brabetix.android.interfaces;

public interface IAsyncTaskController<T> {
	public void postExecute(T result);
	public void preExecute();

}
