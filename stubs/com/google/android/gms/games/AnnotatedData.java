// Stand-in for Play Games' annotated data: a value loaded from the server.
package com.google.android.gms.games;

public class AnnotatedData<T>
{
    private final T mData;

    AnnotatedData(T data)
    {
        mData = data;
    }

    public T get()
    {
        return mData;
    }
}
