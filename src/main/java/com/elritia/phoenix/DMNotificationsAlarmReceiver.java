package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes a scheduled notification's alarm and shows it through the running game's
 * DMNotifications, or through one made here when the game is not running.
 */
public class DMNotificationsAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		DCCore core = DCCore.getInstance();
		DMNotifications notifications = (core != null) ? core.getDMNotifications() : null;
		if (notifications == null)
		{
			notifications = new DMNotifications(context);
		}

		notifications.showNotificationNow(intent.getStringExtra(DMNotifications.IDENTIFIER_KEY),
										  intent.getStringExtra(DMNotifications.BODY_KEY),
										  intent.getStringExtra(DMNotifications.USER_DATA_KEY),
										  false);
	}
}
