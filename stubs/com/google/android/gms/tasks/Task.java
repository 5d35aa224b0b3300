// Stand-in for Google Play services' Task: a finished result or failure whose listeners run on
// the main looper, after the call that added them has returned, as the real ones do.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T>
{
    private final T mResult;
    private final Exception mException;

    Task(T result, Exception exception)
    {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful()
    {
        return mException == null;
    }

    public T getResult()
    {
        if (mException != null)
        {
            throw new IllegalStateException(mException);
        }
        return mResult;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener)
    {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener)
    {
        if (isSuccessful())
        {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(mResult));
        }
        return this;
    }
}
