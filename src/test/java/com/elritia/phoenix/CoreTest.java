/*
 * Checks on Robolectric how PhoenixUnityActivity brings up the Google core in two stages.
 * Launching builds DCCore and its modules. finishInitialisation, the call the native library
 * makes, then adds the store and the notifications and replays the start and resume that came
 * before it. Host drives the lifecycle, and NativeShadows shows which native calls were made.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elritia.distinctivemultidex.DistinctiveApplication;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static com.elritia.phoenix.NativeShadows.called;
import static com.elritia.phoenix.NativeShadows.count;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreTest
{
    @Test
    public void startBuildsTheGoogleCoreAndInitialisationReplaysStartAndResume()
    {
        PhoenixUnityActivity activity = Host.launch();
        DCCore core = DCCore.getInstance();
        assertTrue(activity.getApplication() instanceof DistinctiveApplication);
        assertTrue(core instanceof DCCoreGoogle);
        assertSame(activity, core.getActivity());
        assertTrue(core.getDMSocialServices() instanceof DMSocialServicesGoogle);
        assertNotNull(core.getDCPlatform());
        assertNotNull(core.getDCFile());
        assertNotNull(core.getDCApp());
        assertNotNull(core.getDCReachability());
        assertNotNull(core.getDCHttpManager());
        assertNotNull(core.mDCUuid);
        assertNull(DDStoreGoogle.getInstance());
        assertNull(core.getDMNotifications());
        // The resume that setup ran has not yet reached native code, because initialisation is not
        // finished.
        assertFalse(called("nativeResume:"));

        // A player who signed in before: the replayed start signs in silently.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent());
        Host.finishInitialisation();

        assertNotNull(DDStoreGoogle.getInstance());
        assertTrue(core.getDMNotifications().isActive());
        assertTrue(called("nativeResume:"));
        assertTrue(core.getDMSocialServices().isScoringSignedIn());
    }

    @Test
    public void lifecycleReachesTheModulesOnlyAfterInitialisation()
    {
        PhoenixUnityActivity activity = Host.launch();
        // The pause and the permission result both come before initialisation, so neither is
        // passed on to native code.
        Host.controller.pause();
        activity.onRequestPermissionsResult(32496, new String[] {"p"}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(0, count("nativePause"));
        assertEquals(0, count("nativePermissionResult"));

        Host.controller.resume();
        Host.finishInitialisation();
        DCCore core = DCCore.getInstance();
        Host.controller.pause();
        assertTrue(called("nativePause:"));
        // Pausing after initialisation reaches native code and marks the notifications inactive.
        assertFalse(core.getDMNotifications().isActive());

        // An intent carrying a notification's identifier and user data, delivered before resume,
        // reaches native code as a local notification with those two values.
        Host.controller.newIntent(new Intent().putExtra(DMNotifications.IDENTIFIER_KEY, "n1").putExtra(DMNotifications.USER_DATA_KEY, "data"));
        Host.controller.resume();
        assertTrue(called("nativeReceiveLocalNotification:n1,data"));

        core.getDMSocialServices().scoringSignIn(true);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Returns the sign-in screen's result; idling the main looper then lets the account and
        // player tasks complete.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        Host.idle();
        assertTrue(core.getDMSocialServices().isScoringSignedIn());

        activity.onRequestPermissionsResult(32496, new String[] {"p"}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(called("nativePermissionResult:true"));

        Host.controller.stop().destroy();
        // Stopping and destroying the activity resets the static sInitialised flag to false.
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(PhoenixUnityActivity.class, "sInitialised"));
    }

    @Test
    public void storedTimeSyncIsLoadedCutToWholeNumbersUntilReset()
    {
        Host.start();
        assertEquals(0, count("nativeLoadTimeSynchronicity"));
        // Stores 1234.9, 56.7 and 890.1; the next start loads 1234.0, 56.0 and 890.0, with each
        // fraction dropped.
        DCCore.getInstance().storeTimeSynchronicity(1234.9, 56.7, 890.1);

        Host.start();
        assertTrue(called("nativeLoadTimeSynchronicity:1234.0,56.0,890.0"));
        DCCore.getInstance().resetTimeSynchronicity();

        Host.start();
        // After resetTimeSynchronicity, a start loads no stored value.
        assertEquals(0, count("nativeLoadTimeSynchronicity"));
    }
}
