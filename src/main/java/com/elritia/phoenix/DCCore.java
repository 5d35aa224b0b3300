/*
 * Abstract base of a process-wide core that owns the platform modules, forwards activity lifecycle
 * calls to them and to native code, saves time-sync values and queues error reports. A subclass
 * registers an initializer; createInstance builds the single instance through it, then
 * buildModules fills in any module the subclass left null. Lifecycle methods pass the activity to
 * the social services and notifications modules when they exist, and pause and resume also notify
 * native code. Notifications and the saved time sync are set up later, in finishInitialisation.
 * Error reports that cannot be sent yet are kept and retried on each doUpdate.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

public abstract class DCCore {
    // -------- Singleton Stuff
    public interface DCCoreInitializer {
        DCCore init(Activity activity, Bundle savedInstanceState);
    }

    /**
     * Volatile so that an initializer or instance set on one thread is visible to other threads.
     */
    private static volatile DCCoreInitializer sInitializer;
    private static final String PREFERENCES_NAME = "Preferences";
    private static final String SYNC_RECEIVED_TIME_NAME = "SyncReceviedTime";
    private static final String SYNC_RECEIVED_STARTUP_TIME_NAME = "SyncReceivedStartupTime";
    private static final String SYNC_TIME_NAME = "SyncTime";

    protected static void setInitializer(DCCoreInitializer init) {
        sInitializer = init;
    }

    private static volatile DCCore sInstance;

    public static DCCore getInstance() {
        return sInstance;
    }

    /**
     * Later calls return the existing instance and ignore their arguments. The instance is
     * assigned before buildModules runs, so modules created there, such as DCApp, can already
     * reach it through getInstance.
     */
    public static DCCore createInstance(Activity activity, Bundle savedInstanceState) throws Exception {
        if (sInstance != null) {
            return sInstance;
        }

        if (sInitializer == null) {
            throw new Exception("Cannot create a DCCore instance - no initializer has been set!");
        }

        sInstance = sInitializer.init(activity, savedInstanceState);

        sInstance.buildModules();

        return sInstance;
    }


    private Activity mActivity = null;
    private boolean mHasStarted = false;
    private boolean mBackPressed = false;
    private Bundle mMetadataBundle = null;

    /**
     * Silently drops the runnable when there is no instance or no activity yet.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (sInstance == null) {
            return;
        }

        Activity activity = sInstance.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(runnable);
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Requires an activity; without one this dereferences null.
     */
    public Application getApplication() {
        return getActivity().getApplication();
    }

    public void saveInstanceState(Bundle outState) {

    }

    public Bundle getMetadataBundle() {
        return mMetadataBundle;
    }

    // --------- Generic interface
    protected DCPlatform mDCPlatform = null;
    protected DCFile mDCFile = null;
    protected DCApp mDCApp = null;
    protected DCReachability mDCReachability = null;
    protected DCHttpManager mDCHttpManager = null;
    protected DMSocialServices mDMSocialServices = null;
    protected DMNotifications mDMNotifications = null;
    protected DCUuid mDCUuid = null;
    private ArrayList<ErrorReport> mErrorReports = new ArrayList<ErrorReport>();

    /**
     * Social services update first, then the queued error reports are retried.
     */
    public void doUpdate() {
        Activity activity = getActivity();
        if (mDMSocialServices != null) {
            mDMSocialServices.update(activity);
        }

        // sending of error reports if we can
        updateErrorReports();
    }

    public void permissionResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void newIntent(Activity activity, Intent intent) {
        if (mDMNotifications != null) {
            mDMNotifications.newIntent(activity, intent);
        }
    }

    public void start(Activity activity) {
        if (mDMSocialServices != null) {
            mDMSocialServices.start(activity);
        }
    }

    public void stop(Activity activity) {
        if (mDMSocialServices != null) {
            mDMSocialServices.stop(activity);
        }
    }

    public void pause(Activity activity) {
        if (mDMSocialServices != null) {
            mDMSocialServices.pause(activity);
        }

        if (mDMNotifications != null) {
            mDMNotifications.pause(activity);
        }

        // Native pause comes after the modules; resume mirrors this by calling nativeResume after
        // them.
        nativePause();
    }

    public void resume(Activity activity) {
        if (mDMSocialServices != null) {
            mDMSocialServices.resume(activity);
        }

        if (mDMNotifications != null) {
            mDMNotifications.resume(activity);
        }

        nativeResume();
    }

    public void destroy(Activity activity) {
        if (mDMSocialServices != null) {
            mDMSocialServices.destroy(activity);
        }
    }

    public void resetTimer() {
        nativeResetTimer();
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        if (mDMSocialServices != null) {
            mDMSocialServices.activityResult(requestCode, resultCode, data);
        }
    }

    public String getPlatformName() {
        return "Unknown";
    }

    /**
     * Reads the singleton's preferences rather than this object's, so the instance must already be
     * assigned by createInstance.
     */
    public SharedPreferences getSharedPreferences() {
        return getInstance().getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public DCPlatform getDCPlatform() {
        return mDCPlatform;
    }

    public DCFile getDCFile() {
        return mDCFile;
    }

    public DCApp getDCApp() {
        return mDCApp;
    }

    public DCReachability getDCReachability() {
        return mDCReachability;
    }

    public DCHttpManager getDCHttpManager() {
        return mDCHttpManager;
    }

    public DMSocialServices getDMSocialServices() {
        return mDMSocialServices;
    }

    public DMNotifications getDMNotifications() {
        return mDMNotifications;
    }

    public DCCore(Activity activity, Bundle savedInstanceState) {
        // The native library must be loaded before nativeStart and every other native call.
        System.loadLibrary("PhoenixUnity");

        // Keep the activity
        mActivity = activity;

        PackageManager m = activity.getPackageManager();
        ApplicationInfo a = null;
        if (m != null) {
            try {
                // GET_META_DATA fills metaData from the manifest; if the lookup fails or there is
                // no metadata, the bundle stays null.
                a = m.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            } catch (Exception ex) {
            }

            if (a != null) {
                mMetadataBundle = a.metaData;
            }
        }

        nativeStart();
    }

    /**
     * Only null modules are created, so a subclass can install its own before calling this. Social
     * services and notifications are never created here.
     */
    public void buildModules() {
        // Check other modules that have been initialised, otherwise create and default a null one
        if (mDCPlatform == null) {
            mDCPlatform = new DCPlatform();
        }

        if (mDCFile == null) {
            mDCFile = new DCFile();
        }

        if (mDCApp == null) {
            mDCApp = new DCApp();
        }

        if (mDCReachability == null) {
            mDCReachability = new DCReachability();
        }

        if (mDCHttpManager == null) {
            mDCHttpManager = new DCHttpManager();
        }

        if (mDCUuid == null) {
            mDCUuid = new DCUuid();
        }

    }

    /**
     * Needs an activity with a launching intent; notifications are built from that intent's action
     * and extras and resumed at once, and then the saved time sync is restored.
     */
    public void finishInitialisation() {
        // Setup the notifications stuff
        Activity activity;
        activity = getActivity();

        Intent intent;
        intent = activity.getIntent();

        mDMNotifications = new DMNotifications(activity, intent.getAction(), intent.getExtras());
        mDMNotifications.resume(activity);

        // now load any stored time syncronisation
        loadTimeSynchronicity();
    }


    // Time synchronisation save/load methods
    public void resetTimeSynchronicity() {
        SharedPreferences.Editor editor;
        editor = getSharedPreferences().edit();

        editor.remove(SYNC_RECEIVED_TIME_NAME);
        editor.remove(SYNC_RECEIVED_STARTUP_TIME_NAME);
        editor.remove(SYNC_TIME_NAME);

        editor.apply();
    }

    /**
     * The doubles are cut to long when stored, so 1234.9 is saved as 1234; apply writes in the
     * background.
     */
    public void storeTimeSynchronicity(double receivedTime, double receivedStartupTime, double time) {

        SharedPreferences.Editor editor;
        editor = getSharedPreferences().edit();

        editor.putLong(SYNC_RECEIVED_TIME_NAME, (long) receivedTime);
        editor.putLong(SYNC_RECEIVED_STARTUP_TIME_NAME, (long) receivedStartupTime);
        editor.putLong(SYNC_TIME_NAME, (long) time);

        editor.apply();
    }

    private void loadTimeSynchronicity() {
        long receivedTime;
        long receivedStartupTime;
        long time;

        SharedPreferences sharedPreferences;
        sharedPreferences = getSharedPreferences();

        // Native restore runs only when the checked keys exist; a missing key read falls back to
        // 0, and the longs widen back to double for the native call.
        if (sharedPreferences.contains(SYNC_RECEIVED_TIME_NAME) && sharedPreferences.contains(SYNC_RECEIVED_STARTUP_TIME_NAME) && sharedPreferences.contains(SYNC_RECEIVED_TIME_NAME)) {
            receivedTime = sharedPreferences.getLong(SYNC_RECEIVED_TIME_NAME, 0);
            receivedStartupTime = sharedPreferences.getLong(SYNC_RECEIVED_STARTUP_TIME_NAME, 0);
            time = sharedPreferences.getLong(SYNC_TIME_NAME, 0);

            nativeLoadTimeSynchronicity(receivedTime, receivedStartupTime, time);
        }
    }

    // error reporting
    public void sendErrorReport(String errorQuestion, String errorAnswer) {
        // The report is sent at once when the app and HTTP modules exist; otherwise it is queued
        // for updateErrorReports.
        ErrorReport errorReport;
        errorReport = new ErrorReport(errorQuestion, errorAnswer);

        // attempt to send the error report
        if (errorReport.canReport()) {
            errorReport.report();
        } else {
            mErrorReports.add(errorReport);
        }
    }

    private void updateErrorReports() {
        if (mErrorReports.isEmpty()) {
            return;
        }

        // check to see if all of these items can report
        for (int i = 0; i < mErrorReports.size(); i++) {
            // All or nothing: if any queued report cannot send, none are sent and the whole queue
            // waits for the next update.
            if (!mErrorReports.get(i).canReport()) {
                return;
            }
        }

        // report ... and clear them
        for (int i = 0; i < mErrorReports.size(); i++) {
            mErrorReports.get(i).report();
        }

        // The queue is cleared only after every report was handed to the HTTP manager, so each
        // queued report is sent once.
        mErrorReports.clear();
    }

    private native void nativeResetTimer();

    private native void nativePause();

    private native void nativeResume();

    private native void nativeStart(); // get everything started
    private native void nativeLoadTimeSynchronicity(double receivedTime, double receivedStartupTime, double time);

    /**
     * Inner class that reads modules through the singleton; canReport depends only on that shared
     * state, so all reports give the same answer at any given moment.
     */
    private class ErrorReport {
        private static final String ERROR_REPORT_URL = "http://www.logger.example/reportruntimeerror";

        private String mErrorCode;
        private String mErrorDetail;

        public boolean canReport() {
            return (getInstance().getDCApp() != null && getInstance().getDCHttpManager() != null);
        }

        public void report() {
            if (!canReport()) {
                return;
            }

            DCApp app;
            app = getInstance().getDCApp();

            String postData;
            String newLine;

            newLine = System.getProperty("line.separator");

            // The body is plain text with one item per line: package, error code, detail, app
            // name, version, device maker and model, then OS release with no line separator after
            // it.
            postData = app.getPackageName() + newLine;

            postData += mErrorCode + newLine;
            postData += mErrorDetail + newLine;

            postData += "App name: " + app.getAppName() + newLine;
            postData += "App version: " + app.getCurrentVersion() + newLine;
            postData += "Device name: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + newLine;
            postData += "OS: " + Build.VERSION.RELEASE;

            byte[] bytes;

            // getBytes uses the platform's default charset.
            bytes = postData.getBytes();
            getInstance().getDCHttpManager().request(
                    ERROR_REPORT_URL,
                    DCHttpConnection.HTTP_METHODS.METHOD_POST.ordinal(), null, bytes, 30000, null, false);
        }

        private ErrorReport(String errorCode, String errorDetail) {
            super();

            mErrorCode = errorCode;
            mErrorDetail = errorDetail;
        }
    }


}
