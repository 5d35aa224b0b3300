// Stand-in for Google Play services' advertising-ID client (the ad service is not rebuilt): it
// answers an id made once per process with ad tracking not limited, unless a test's own call
// limits tracking or makes the look-up throw.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
    private static final String sId = UUID.randomUUID().toString();
    private static boolean sLimitAdTracking = false;
    private static Exception sFailure = null;

    public static final class Info
    {
        private final String mId;
        private final boolean mLimitAdTracking;

        Info(String id, boolean limitAdTracking)
        {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId()
        {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return mLimitAdTracking;
        }
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
    {
        if (sFailure instanceof IOException) throw (IOException)sFailure;
        if (sFailure instanceof GooglePlayServicesNotAvailableException) throw (GooglePlayServicesNotAvailableException)sFailure;
        if (sFailure instanceof GooglePlayServicesRepairableException) throw (GooglePlayServicesRepairableException)sFailure;
        return new Info(sId, sLimitAdTracking);
    }

    /** For tests: the user's ad-tracking choice. */
    public static void setLimitAdTracking(boolean limit)
    {
        sLimitAdTracking = limit;
    }

    /** For tests: the exception that the next look-ups throw, or null. */
    public static void setFailure(Exception failure)
    {
        sFailure = failure;
    }
}
