/*
 * Hosts the Unity player and forwards Android lifecycle, result, permission and intent events to
 * the DCCore singleton, but only after initialisation has finished. onCreate runs a loader through
 * reflection and creates DCCore. Static flags record start and resume state meanwhile. When
 * finishInitialisation runs, it completes DCCore setup on the UI thread and replays start and
 * resume from those flags.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

public class PhoenixUnityActivity extends UnityPlayerActivity
{
    /**
     * Gate for every forwarded callback; set only by finishInitialisation and cleared in
     * onDestroy.
     */
    private static boolean sInitialised = false;
    /**
     * Tracked even before initialisation so a pending start can be replayed.
     */
    private static boolean sStarted = false;
    private static boolean sActive = false;
    private static Activity sActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Stored first so finishInitialisation has an activity to post to and pass on.
        sActivity = this;

        // Looks up the loader class by name and calls its static no-argument doLoad; any failure
        // is only printed, and creation continues.
        loadClasses();

        try
        {
            DCCore.createInstance(this, savedInstanceState);
        }
        catch (Exception e)
        {
            Log.e("Phoenix", "Failed to create DCCore: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (sInitialised)
        {
            DCCore.getInstance().start(this);
        }
        // The flag is updated whether or not events were forwarded, so finishInitialisation sees
        // the current state.
        sStarted = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (sInitialised)
        {
            DCCore.getInstance().stop(this);
        }
        sStarted = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (sInitialised)
        {
            DCCore.getInstance().pause(this);
        }
        sActive = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (sInitialised)
        {
            DCCore.getInstance().resume(this);
        }
        sActive = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (sInitialised)
        {
            DCCore.getInstance().destroy(this);
            // Cleared so that a later activity instance forwards nothing until initialisation
            // finishes again.
            sInitialised = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        if (sInitialised)
        {
            DCCore.getInstance().activityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (sInitialised)
        {
            DCCore.getInstance().permissionResult(requestCode, permissions, grantResults);
        }
    }

    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (sInitialised)
        {
            DCCore.getInstance().saveInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (sInitialised)
        {
            DCCore.getInstance().newIntent(this, intent);
        }
    }

    private static void loadClasses()
    {
        try
        {
            Class loaderClass = Class.forName("com.elritia.phoenix.PhoenixLoader");
            Method method = loaderClass.getMethod("doLoad");
            method.invoke(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void finishInitialisation()
    {
        // Posted to the UI thread so DCCore setup happens on the same thread as the lifecycle
        // callbacks; the sInitialised check makes repeated calls no-ops.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!sInitialised)
                {
                    DCCore.getInstance().finishInitialisation();
                    // Replays start and resume that arrived before initialisation finished, in
                    // lifecycle order.
                    if (sStarted)
                    {
                        DCCore.getInstance().start(sActivity);
                    }
                    if (sActive)
                    {
                        DCCore.getInstance().resume(sActivity);
                    }
                    sInitialised = true;
                }
            }
        });
    }
}
