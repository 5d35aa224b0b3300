/*
 * Robolectric tests that start the game activity through Host and then check what DCCore's
 * platform, app, UUID, file and permission modules report. Checks go through getters and through
 * the native calls recorded as strings in NativeShadows.CALLS. Each test shapes the device before
 * or after launch: locale, build fields, sensors, keyboard, input devices, package version or the
 * advertising-id client. The JVM default locale is captured once and restored after each test,
 * because one test changes it.
 */
package com.elritia.phoenix;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import static com.elritia.phoenix.NativeShadows.called;
import static com.elritia.phoenix.NativeShadows.count;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest
{
    /**
     * Captured when the class loads, before any test calls Locale.setDefault, so tearDown can
     * restore the JVM-wide default.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    @After
    public void tearDown()
    {
        // Without this, FRANCE would leak into later tests in the same JVM that compare country or
        // language codes.
        Locale.setDefault(DEFAULT_LOCALE);
    }

    @Test
    public void platformInfoFollowsTheDevice()
    {
        Locale.setDefault(Locale.FRANCE);
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setBrand("acme");
        // The model contains an e-acute written as a Unicode escape. The expected nativeInit
        // string lists each name both with that character and with it dropped ("Pixl 9").
        ShadowBuild.setModel("Pix\u00e9l 9");
        PhoenixUnityActivity activity = Host.launch();
        SensorManager sensors = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Configuration configuration = activity.getResources().getConfiguration();
        configuration.keyboard = Configuration.KEYBOARD_QWERTY;
        configuration.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        InputDevice touchScreen = ShadowInputDevice.makeInputDeviceNamed("touch");
        // The sources field is written by reflection so the device reports SOURCE_TOUCHSCREEN.
        ReflectionHelpers.setField(touchScreen, "mSources", InputDevice.SOURCE_TOUCHSCREEN);
        shadowOf((InputManager)activity.getSystemService(Context.INPUT_SERVICE)).addInputDevice(touchScreen);

        DCPlatform platform = DCCore.getInstance().getDCPlatform();
        assertEquals("FR", platform.getCountryCode());
        assertEquals("fr", platform.getLanguageCode());
        // Keyboard, touch screen and accelerometer; no gyroscope, and the touch screen is no mouse.
        assertEquals(1 | 2 | 8, platform.getDeviceFeatures());

        // Round-tripping through UUID.fromString checks that the value stored under "UUID" is a
        // canonical UUID string.
        String uuid = DCCore.getInstance().getSharedPreferences().getString("UUID", "");
        assertEquals(uuid, UUID.fromString(uuid).toString());
        // Expected arguments: manufacturer and model, then brand and model, each with and without
        // the non-ASCII character, then the stored UUID and the OS release, separated by commas.
        String init = "DCPlatform.nativeInit:Acme Pix\u00e9l 9,acme Pix\u00e9l 9,Acme Pixl 9,acme Pixl 9," + uuid + "," + Build.VERSION.RELEASE;
        assertTrue(called(init));
        new DCPlatform();
        // A second DCPlatform sends the identical string again, so the UUID is the same across
        // instances rather than regenerated.
        assertEquals(2, NativeShadows.CALLS.stream().filter(init::equals).count());
    }

    @Test
    public void firstVersionIsKeptAfterTheVersionChanges() throws Exception
    {
        PhoenixUnityActivity activity = Host.launch();
        assertEquals("1.0.2.45", DCCore.getInstance().getDCApp().getFirstVersion());

        // Changes the version name in Robolectric's package record, so the next Host.launch sees
        // an upgraded app.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.0";
        Host.launch();
        DCApp app = DCCore.getInstance().getDCApp();
        assertEquals("2.0", app.getCurrentVersion());
        assertEquals("1.0.2.45", app.getFirstVersion());
        // Native code receives the first version, not the current "2.0".
        assertTrue(called("DCApp.nativeInit:1.0.2.45"));
    }

    @Test
    public void generatedUuidsAreNewAndValid()
    {
        DCUuid uuids = new DCUuid();
        String first = uuids.generateUuid();
        assertEquals(first, UUID.fromString(first).toString());
        // Two calls on the same object give different values.
        assertNotEquals(first, uuids.generateUuid());
    }

    /** The look-up runs on its own thread and posts its answer to the main thread. */
    private static String advertisingIdCall()
    {
        // Polls up to 500 times, idling the main looper and sleeping 10 ms between tries (roughly
        // five seconds at most). It returns the first recorded call containing "AdvertisingID", or
        // null if none arrives.
        Host.finishInitialisation();
        for (int i = 0; i < 500; i++)
        {
            Host.idle();
            String call = NativeShadows.CALLS.stream().filter(c -> c.contains("AdvertisingID")).findFirst().orElse(null);
            if (call != null) return call;
            // An interruption is ignored and the loop simply tries again.
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        return null;
    }

    @Test
    public void advertisingIdIsEnabledOnlyWhenTrackingIsAllowed() throws Exception
    {
        Host.launch();
        String call = advertisingIdCall();
        assertTrue(call.startsWith("nativeEnableAdvertisingID:"));
        // The id is the text after the first colon.
        String id = call.substring(call.indexOf(':') + 1);
        assertEquals(id, UUID.fromString(id).toString());

        Host.reset();
        // The flag is set between reset and build, so the fresh activity's look-up sees it.
        AdvertisingIdClient.setLimitAdTracking(true);
        Host.build();
        assertEquals("nativeDisableAdvertisingID:", advertisingIdCall());

        Host.reset();
        // A failing look-up ends like limited tracking: a disable call with an empty argument.
        AdvertisingIdClient.setFailure(new IOException("no service"));
        Host.build();
        assertEquals("nativeDisableAdvertisingID:", advertisingIdCall());
    }

    @Test
    public void expansionFilePermissionResultTellsWhetherAllWereGranted()
    {
        PhoenixUnityActivity activity = Host.start();
        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        // One denial among the permissions gives false.
        activity.onRequestPermissionsResult(32496, permissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // An empty result list also gives false.
        activity.onRequestPermissionsResult(32496, new String[0], new int[0]);
        // Another request code produces no result at all, so only two false results are counted.
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(2, count("nativePermissionResult:false"));
        assertEquals(0, count("nativePermissionResult:true"));

        activity.onRequestPermissionsResult(32496, permissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(called("nativePermissionResult:true"));
    }

    @Test
    public void filePathsReachNativeCode()
    {
        Application application = Host.launch().getApplication();
        // nativeInit receives the absolute files and cache directories joined by a comma.
        assertTrue(called("DCFile.nativeInit:" + application.getFilesDir().getAbsolutePath() + "," + application.getCacheDir().getAbsolutePath()));
    }
}
