package com.elritia.phoenix;

import android.content.pm.PackageManager;

/**
 * Receives the result of the permission request that the expansion-file download makes.
 */
public class ExpansionFileHelper
{
    /**
     * An empty result means the request was cancelled, which counts as denied.
     */
    public static void permissionResult(String[] permissions, int[] grantResults)
    {
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults)
        {
            granted &= (grantResult == PackageManager.PERMISSION_GRANTED);
        }
        nativePermissionResult(granted);
    }

    private static native void nativePermissionResult(boolean granted);
}
