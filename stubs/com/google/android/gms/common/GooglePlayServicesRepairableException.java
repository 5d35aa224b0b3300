// Stand-in for Google Play services' exception for a services app that the user can repair.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception
{
    private final int mConnectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message)
    {
        super(message);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode()
    {
        return mConnectionStatusCode;
    }
}
