package com.brabetix.android.helpers.async;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.AsyncTask;

/**
 * AsyncTask-like task that survives a rotation. It registers itself in a retained
 * TaskManagerFragment under its fragment tag; getActivity returns the activity that fragment is
 * attached to now, and the results and progress are delivered through it only while an activity
 * is there.
 *
 * It wraps an AsyncTask rather than extending one, because AsyncTask.cancel is final and
 * subclasses override cancel to abort their requests as well.
 */
public abstract class ManagedAsyncTask<Params, Progress, Result> {

    private final Activity mActivity;
    private final String mFragmentTag;
    private final Task mTask = new Task();
    private TaskManagerFragment<Params, Progress, Result> mManager;

    /**
     * Tasks made without a tag share one tag per task class.
     */
    public ManagedAsyncTask(Activity activity) {
        this(activity, null);
    }

    @SuppressWarnings("unchecked")
    public ManagedAsyncTask(Activity activity, String fragmentTag) {
        mActivity = activity;
        mFragmentTag = fragmentTag != null ? fragmentTag : getClass().getName();

        FragmentManager fm = activity.getFragmentManager();
        mManager = (TaskManagerFragment<Params, Progress, Result>) fm.findFragmentByTag(mFragmentTag);
        if (mManager == null) {
            mManager = new TaskManagerFragment<Params, Progress, Result>();
            fm.beginTransaction().add(mManager, mFragmentTag).commitAllowingStateLoss();
        }
        mManager.setTask(this);
    }

    /**
     * The activity the task's fragment is attached to now, else the one the task was made with.
     */
    public Activity getActivity() {
        Activity activity = mManager.getActivity();
        return activity != null ? activity : mActivity;
    }

    @SafeVarargs
    public final ManagedAsyncTask<Params, Progress, Result> execute(Params... params) {
        mTask.execute(params);
        return this;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    @SuppressWarnings({"unchecked"})
    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }

    @SafeVarargs
    protected final void publishProgress(Progress... values) {
        mTask.publish(values);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return mTask.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mTask.isCancelled();
    }

    /**
     * The last callback has run: the task's fragment is no longer needed, unless a newer task
     * took it over.
     */
    private void finished() {
        if (mManager.getTask() == this && mManager.getFragmentManager() != null) {
            mManager.getFragmentManager().beginTransaction().remove(mManager).commitAllowingStateLoss();
        }
    }

    private class Task extends AsyncTask<Params, Progress, Result> {

        @SafeVarargs
        final void publish(Progress... values) {
            publishProgress(values);
        }

        @Override
        protected void onPreExecute() {
            ManagedAsyncTask.this.onPreExecute();
        }

        @SafeVarargs
        @Override
        protected final Result doInBackground(Params... params) {
            return ManagedAsyncTask.this.doInBackground(params);
        }

        @SafeVarargs
        @Override
        protected final void onProgressUpdate(final Progress... values) {
            mManager.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    ManagedAsyncTask.this.onProgressUpdate(values);
                }
            });
        }

        @Override
        protected void onPostExecute(final Result result) {
            mManager.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    ManagedAsyncTask.this.onPostExecute(result);
                    finished();
                }
            });
        }

        @Override
        protected void onCancelled(Result result) {
            mManager.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    ManagedAsyncTask.this.onCancelled();
                    finished();
                }
            });
        }
    }
}
