/*
 * Collects the app's package name, display label, current version name and the version it was
 * first installed at, then hands that first version to native code. Every lookup goes through the
 * DCCore singleton's application and shared preferences and runs once, from the constructor; any
 * failure is swallowed and leaves the remaining fields null.
 */
package com.elritia.phoenix;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class DCApp {
    private static final String FIRST_VERSION_NAME = "FirstVersion";

    private String mPackageName = null;
    private String mAppName = null;
    private String mCurrentVersion = null;
    private String mFirstVersion = null;


    public String getAppName() {
        return mAppName;
    }

    public String getCurrentVersion() {
        return mCurrentVersion;
    }

    public String getFirstVersion() {
        return mFirstVersion;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public DCApp() {
        buildInfo();
    }

    private native void nativeInit(String firstVersion);

    private void buildInfo() {
        try {
            Application application;
            DCCore core;

            core = DCCore.getInstance();
            // With no core instance every field stays null and native code is never initialised.
            if (core == null) {
                return;
            }

            application = core.getApplication();
            mPackageName = application.getPackageName();

            PackageManager packageManager;
            packageManager = application.getApplicationContext().getPackageManager();

            PackageInfo packageInfo;
            packageInfo = packageManager.getPackageInfo(mPackageName, 0);

            ApplicationInfo applicationInfo;
            applicationInfo =
                    packageManager.getApplicationInfo(mPackageName, 0);
            // Get app name as string
            mAppName = (String)packageManager.getApplicationLabel(applicationInfo);

            // Get current version
            mCurrentVersion = packageInfo.versionName;

            // Get first install version. This will be the same as current version on first run
            SharedPreferences sharedPreferences = DCCore.getInstance().getSharedPreferences();

            // An empty string marks a first run: the current version is then stored as the first
            // version, so later upgrades keep reporting the original one. commit writes
            // synchronously, so the value is saved before native code receives it.
            mFirstVersion = sharedPreferences.getString(FIRST_VERSION_NAME, "");
            if (mFirstVersion.isEmpty()) {
                mFirstVersion = mCurrentVersion;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(FIRST_VERSION_NAME, mFirstVersion);
                editor.commit();
            }

            nativeInit(mFirstVersion);
        } catch (Exception e) {
            // Unable to get the app info
        }
    }
}
