/*
 * Google Play variant of the core that adds a store, remote notifications and Google social
 * services to the base lifecycle. It creates the store in finishInitialisation before the base
 * setup runs, and updates and resumes the store ahead of the base work. One permission request
 * code is routed to the expansion file helper. It also reads the advertising ID on a background
 * thread, then enables or disables it on the platform module from the UI thread.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class DCCoreGoogle extends DCCore
{
	public DCCoreGoogle(Activity activity, Bundle savedInstanceState)
	{
		super(activity, savedInstanceState);
	}
	
	@Override
	public void doUpdate()
	{
		if(DDStoreGoogle.getInstance() != null)
		{
            DDStoreGoogle.getInstance().update();
		}

        GoogleRemoteNotifications.getInstance().update();

        super.doUpdate();
	}

    @Override
    public void buildModules()
    {
        // Set before super, so the base buildModules, which only fills nulls, keeps this instance.
        if (mDMSocialServices == null)
        {
            mDMSocialServices = new DMSocialServicesGoogle();
        }

        super.buildModules();
    }

    @Override
    public void finishInitialisation()
    {
        // Create the store.
        DDStoreGoogle.createInstance();

        checkAdvertisingID();

        super.finishInitialisation();
    }

    @Override
    public void resume(Activity activity)
    {
        if(DDStoreGoogle.getInstance() != null)
        {
            DDStoreGoogle.getInstance().resume();
        }

        super.resume(activity);
    }

    @Override
    public void destroy(Activity activity)
    {
        super.destroy(activity);
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data)
    {
        super.activityResult(requestCode, resultCode, data);
    }

    @Override
    public void permissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only this request code is handled; other codes are ignored, and the empty base method is
        // not called.
        switch(requestCode)
        {
            case 32496:
            {
                ExpansionFileHelper.permissionResult(permissions, grantResults);
            }
            break;
        }
    }

    private void checkAdvertisingID()
    {
        // getAdvertisingIdInfo blocks, so it runs on a new thread; every outcome is posted back
        // through the static runOnUiThread, which drops it if there is no activity.
        Runnable advertisingIdRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                final DCPlatform platform = getDCPlatform();
                final Runnable disableAdIDRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        platform.disableAdvertisingID();
                    }
                };

                AdvertisingIdClient.Info adInfo = null;
                try
                {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivity());

                }
                catch (IOException e)
                {
                    // Any of these three Play services failures disables the ID on the platform
                    // module.
                    runOnUiThread(disableAdIDRunnable);
                    return;
                }
                catch (GooglePlayServicesRepairableException e)
                {
                    runOnUiThread(disableAdIDRunnable);
                    return;
                }
                catch (GooglePlayServicesNotAvailableException e)
                {
                    runOnUiThread(disableAdIDRunnable);
                    return;
                }

                final String advID = adInfo.getId();
                // When the user limits ad tracking the ID is disabled; otherwise the fetched ID is
                // passed to the platform module.
                if (adInfo.isLimitAdTrackingEnabled() == false)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            platform.enableAdvertisingID(advID);
                        }
                    });
                }
                else
                {
                    runOnUiThread(disableAdIDRunnable);
                }
            }
        };

        new Thread(advertisingIdRunnable).start();
    }

    @Override
    public String getPlatformName()
    {
        return "Google";
    }
}
