/*
 * Replaces each native method the tests reach with a Robolectric shadow that records the call in
 * CALLS instead of entering a native library. record builds the entry from the method name and its
 * arguments. called checks for one exact entry, and count counts entries by prefix. Host.reset
 * clears CALLS before each launch, so the list holds only the calls of the current test.
 */
package com.elritia.phoenix;

import com.elritia.distinctivetouch.TouchResponder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test shadows of the native methods (registered in robolectric.properties): each call that
 * reaches native code is recorded as "name:arg,arg".
 */
public final class NativeShadows
{
    /**
     * A static list that lasts across tests until Host.reset clears it.
     */
    public static final List<String> CALLS = new ArrayList<>();

    static void record(String name, Object... args)
    {
        // For example, record("nativePause") gives "nativePause:". The colon is added even with no
        // arguments, which is why tests look for "nativePause:".
        StringBuilder call = new StringBuilder(name).append(':');
        for (int i = 0; i < args.length; i++)
        {
            Object arg = args[i];
            // A comma goes before every argument except the first, so the arguments n1 and data
            // give "n1,data".
            call.append(i > 0 ? "," : "");
            // Float and long arrays are printed element by element, because String.valueOf would
            // give only the array's type and hash. Other values go through String.valueOf, so null
            // prints as null and the double 1234.0 prints as 1234.0.
            call.append(arg instanceof float[] ? Arrays.toString((float[])arg) : arg instanceof long[] ? Arrays.toString((long[])arg) : String.valueOf(arg));
        }
        CALLS.add(call.toString());
    }

    public static boolean called(String call)
    {
        // Matches a whole recorded entry exactly, arguments included.
        return CALLS.contains(call);
    }

    public static long count(String prefix)
    {
        // Matches by prefix, so a bare name counts every call of that method whatever its
        // arguments.
        return CALLS.stream().filter(c -> c.startsWith(prefix)).count();
    }

    @Implements(DCCore.class)
    public static class ShadowDCCore
    {
        @Implementation protected void nativePause() { record("nativePause"); }
        @Implementation protected void nativeResume() { record("nativeResume"); }
        @Implementation protected void nativeLoadTimeSynchronicity(double receivedTime, double receivedStartupTime, double time) { record("nativeLoadTimeSynchronicity", receivedTime, receivedStartupTime, time); }
    }

    @Implements(DCPlatform.class)
    public static class ShadowDCPlatform
    {
        /**
         * The name is recorded with the class in front, so this nativeInit and the ones in DCApp
         * and DCFile stay distinct in CALLS.
         */
        @Implementation protected void nativeInit(String manufacturerAndModel, String brandAndModel, String ascii7manufacturerAndModel, String ascii7brandAndModel, String uuid, String release) { record("DCPlatform.nativeInit", manufacturerAndModel, brandAndModel, ascii7manufacturerAndModel, ascii7brandAndModel, uuid, release); }
        @Implementation protected void nativeEnableAdvertisingID(String id) { record("nativeEnableAdvertisingID", id); }
        @Implementation protected void nativeDisableAdvertisingID() { record("nativeDisableAdvertisingID"); }
    }

    @Implements(DCApp.class)
    public static class ShadowDCApp
    {
        @Implementation protected void nativeInit(String firstVersion) { record("DCApp.nativeInit", firstVersion); }
    }

    @Implements(DCFile.class)
    public static class ShadowDCFile
    {
        @Implementation protected void nativeInit(String filesPath, String cachePath) { record("DCFile.nativeInit", filesPath, cachePath); }
    }

    @Implements(DDStore.class)
    public static class ShadowDDStore
    {
        @Implementation protected void nativePurchaseError(String productID, int error) { record("nativePurchaseError", productID, error); }
        /**
         * Every validation returns 0, and that is the value the store code receives from native
         * validation in tests.
         */
        @Implementation protected int nativeValidatePurchase(String productID, String transactionID, String payload, String token, String currency, long currencyMicros, String customData1, String customData2, boolean restore) { record("nativeValidatePurchase", productID, transactionID, payload, token, currency, currencyMicros, customData1, customData2, restore); return 0; }
        @Implementation protected void nativePendingPurchase(String productID, String transactionID) { record("nativePendingPurchase", productID, transactionID); }
        @Implementation protected void nativeConsumeCompleted(String productID, boolean success) { record("nativeConsumeCompleted", productID, success); }
        @Implementation protected void nativeAcknowledgeCompleted(String productID, boolean success) { record("nativeAcknowledgeCompleted", productID, success); }
        @Implementation protected void nativeEnableIAP(boolean enable) { record("nativeEnableIAP", enable); }
    }

    @Implements(DMNotifications.class)
    public static class ShadowDMNotifications
    {
        @Implementation protected void nativeReceiveLocalNotification(String notificationID, String userData) { record("nativeReceiveLocalNotification", notificationID, userData); }
        @Implementation protected void nativeReceiveRemoteNotification(String userData) { record("nativeReceiveRemoteNotification", userData); }
    }

    @Implements(DMSocialServices.class)
    public static class ShadowDMSocialServices
    {
        @Implementation protected void nativeScoringSignedIn() { record("nativeScoringSignedIn"); }
    }

    @Implements(ExpansionFileHelper.class)
    public static class ShadowExpansionFileHelper
    {
        /**
         * Static, like the native method it replaces.
         */
        @Implementation protected static void nativePermissionResult(boolean granted) { record("nativePermissionResult", granted); }
    }

    @Implements(TouchResponder.class)
    public static class ShadowTouchResponder
    {
        @Implementation protected static void AddPointerEvent(int pointerId, int phase, float x, float y, long eventTime) { record("AddPointerEvent", pointerId, phase, x, y, eventTime); }
        /**
         * Only the first count entries of each array are recorded; entries past count are left out
         * of the call.
         */
        @Implementation protected static void AddPointerMovements(int pointerId, int count, float[] xPoints, float[] yPoints, long[] times) { record("AddPointerMovements", pointerId, count, Arrays.copyOf(xPoints, count), Arrays.copyOf(yPoints, count), Arrays.copyOf(times, count)); }
    }
}
