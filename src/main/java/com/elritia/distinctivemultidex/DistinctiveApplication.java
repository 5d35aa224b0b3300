/*
 * Application class that installs multidex support once the base context is attached, so classes
 * in secondary dex files can load.
 */
package com.elritia.distinctivemultidex;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class DistinctiveApplication extends MultiDexApplication {
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
