/*
 * Runs the start-up path once through Host, runs three frames and prints the values DCCore's
 * modules report; with no assertions, the test fails only if a call throws.
 */
package com.elritia.phoenix;

import com.elritia.distinctivetouch.TouchResponder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android launches the game, the native library finishes initialisation, Unity's
 * scripts hook touch, and a few frames run. Prints what the modules report.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start()
    {
        Host.start();
        // The setup status is printed as returned; TouchTest expects 0.
        System.out.println("TouchResponder.Setup: " + TouchResponder.Setup());
        for (int frame = 0; frame < 3; frame++)
        {
            Host.frame();
        }

        DCCore core = DCCore.getInstance();
        DCApp app = core.getDCApp();
        DCPlatform platform = core.getDCPlatform();
        System.out.println("Platform: " + core.getPlatformName());
        System.out.println("App name: " + app.getAppName() + " (" + app.getPackageName() + ")");
        System.out.println("Current version: " + app.getCurrentVersion());
        System.out.println("First version: " + app.getFirstVersion());
        System.out.println("Country: " + platform.getCountryCode() + ", language: " + platform.getLanguageCode());
        System.out.println("Device features: " + platform.getDeviceFeatures());
        // generateUuid makes a new UUID on each call, so this line differs from run to run.
        System.out.println("UUID: " + core.mDCUuid.generateUuid());
        // Prints only whether the store singleton and the notifications module exist.
        System.out.println("Store: " + (DDStoreGoogle.getInstance() != null) + ", notifications: " + (core.getDMNotifications() != null));
    }
}
