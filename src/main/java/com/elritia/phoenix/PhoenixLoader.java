package com.elritia.phoenix;

/**
 * Loaded by name from PhoenixUnityActivity; sets the initializer that DCCore.createInstance uses
 * to build the Google core.
 */
public class PhoenixLoader
{
    public static void doLoad()
    {
        DCCore.setInitializer(DCCoreGoogle::new);
    }
}
