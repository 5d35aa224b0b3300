package com.elritia.phoenix;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests and the start example: Android starts the activity, and the
 * native library, once loaded, calls finishInitialisation.
 */
final class Host
{
    static ActivityController<PhoenixUnityActivity> controller;

    /** A fresh process: the statics that Android would lose with the process are cleared. */
    static void reset()
    {
        ReflectionHelpers.setStaticField(DCCore.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PhoenixUnityActivity.class, "sInitialised", false);
        ReflectionHelpers.setStaticField(PhoenixUnityActivity.class, "sStarted", false);
        ReflectionHelpers.setStaticField(PhoenixUnityActivity.class, "sActive", false);
        ReflectionHelpers.setStaticField(DDStoreGoogle.class, "s_instance", null);
        ReflectionHelpers.setStaticField(GoogleRemoteNotifications.class, "sInstance", null);
        ReflectionHelpers.setStaticField(GoogleSignIn.class, "sSignedIn", null);
        BillingClient.reset();
        GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
        AdvertisingIdClient.setFailure(null);
        AdvertisingIdClient.setLimitAdTracking(false);
        NativeShadows.CALLS.clear();
    }

    /** Starts the activity through its lifecycle, without the native library's call. */
    static PhoenixUnityActivity launch()
    {
        reset();
        return build();
    }

    /** Starts the activity in the process as it is. */
    static PhoenixUnityActivity build()
    {
        controller = Robolectric.buildActivity(PhoenixUnityActivity.class).setup();
        return controller.get();
    }

    /** Starts the activity, then finishes initialisation as the native library does. */
    static PhoenixUnityActivity start()
    {
        PhoenixUnityActivity activity = launch();
        finishInitialisation();
        return activity;
    }

    static void finishInitialisation()
    {
        ReflectionHelpers.callStaticMethod(PhoenixUnityActivity.class, "finishInitialisation");
        idle();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One frame, as the native side runs it. */
    static void frame()
    {
        DCCore.getInstance().getDCPlatform().doUpdate();
        idle();
    }
}
