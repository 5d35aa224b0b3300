// Stand-in for Google Play services' Tasks factory.
package com.google.android.gms.tasks;

public final class Tasks
{
    public static <T> Task<T> forResult(T result)
    {
        return new Task<T>(result, null);
    }

    public static <T> Task<T> forException(Exception exception)
    {
        return new Task<T>(null, exception);
    }
}
