// Stand-in for Google Play services' availability check (the services app is not on these
// machines): it answers SUCCESS unless a test's own call gives another status, and has no dialog
// to show.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GooglePlayServicesUtil
{
    private static int sStatus = ConnectionResult.SUCCESS;

    public static int isGooglePlayServicesAvailable(Context context)
    {
        return sStatus;
    }

    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode)
    {
        return false;
    }

    /** For tests: the status that the services app reports. */
    public static void setStatus(int status)
    {
        sStatus = status;
    }
}
