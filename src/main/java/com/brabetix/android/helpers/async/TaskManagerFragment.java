package com.brabetix.android.helpers.async;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Headless fragment, retained across rotations, that holds one ManagedAsyncTask under the task's
 * tag. It is ready while attached to a created activity; work handed to it meanwhile waits until
 * the new activity is there.
 */
public class TaskManagerFragment<Params, Progress, Result> extends Fragment implements TaskManager {

    private ManagedAsyncTask<Params, Progress, Result> mTask;
    private boolean mReady = false;
    private final ArrayList<Runnable> mPending = new ArrayList<Runnable>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mReady = true;
        ArrayList<Runnable> pending = new ArrayList<Runnable>(mPending);
        mPending.clear();
        for (Runnable task : pending) {
            task.run();
        }
    }

    @Override
    public void onDetach() {
        mReady = false;
        super.onDetach();
    }

    void setTask(ManagedAsyncTask<Params, Progress, Result> task) {
        mTask = task;
    }

    public ManagedAsyncTask<Params, Progress, Result> getTask() {
        return mTask;
    }

    @Override
    public boolean isReady() {
        Activity activity = getActivity();
        return mReady && activity != null;
    }

    @Override
    public void runWhenReady(Runnable task) {
        if (isReady()) {
            task.run();
        } else {
            mPending.add(task);
        }
    }
}
