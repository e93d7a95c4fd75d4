package com.brabetix.android.helpers.async;

/**
 * Interface for scheduling tasks
 *
 */
public interface TaskManager {

    /**
     * @return true when application is ready to execute commands
     */
    boolean isReady();

    /**
     * Used to run some task when application is ready to execute commands
     *
     * @param task - Runnables to schedule
     */
    void runWhenReady(Runnable task);
}
