/*
 * Adapts AsyncTask so that subclasses get their owner passed into each step. The owner is fetched
 * again from the WeakReference at every step, and the final overrides route AsyncTask's lifecycle
 * to the abstract versions that take the owner.
 */
package com.yolanda.health.qnblesdk.utils;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * 弱引用持有其所有者的 AsyncTask：所有者被回收后不再执行各步骤
 *
 * @param <T> 所有者
 */
public abstract class BaseAsyncTask<Params, Progress, Result, T> extends AsyncTask<Params, Progress, Result> {

    private final WeakReference<T> ownerRef;

    public BaseAsyncTask(T owner) {
        ownerRef = new WeakReference<>(owner);
    }

    protected abstract void onPreExecute(T owner);

    protected abstract Result doInBackground(T owner, Params... params);

    protected abstract void onPostExecute(T owner, Result result);

    @Override
    protected final void onPreExecute() {
        T owner = ownerRef.get();
        if (owner != null) {
            onPreExecute(owner);
        }
    }

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        T owner = ownerRef.get();
        // Each step checks on its own. If the owner is collected between steps, earlier steps have
        // run and later ones are skipped; a skipped background step yields null.
        return owner == null ? null : doInBackground(owner, params);
    }

    @Override
    protected final void onPostExecute(Result result) {
        // Holding the owner in a local keeps it reachable for the length of the call.
        T owner = ownerRef.get();
        if (owner != null) {
            onPostExecute(owner, result);
        }
    }
}
