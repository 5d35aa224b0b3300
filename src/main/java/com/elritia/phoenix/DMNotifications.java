package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
Class handling pushing notifications to NotificationManager
*/
@SuppressWarnings("unused")
public class DMNotifications
{
	/**
	Constructor being called when application has been invoked.
	@param context context of the application
	@param intentName name of action called
	@param intentExtra data added to this intent
	*/
	public DMNotifications(Context context, String intentName, Bundle intentExtra)
	{
		// Runs the startup constructor first, so mContext, mNotifications and the icon fields are
		// set before the channel, bundle and native steps below use them.
		this(context);

		logMsg("DMNotifications.<init>(" + context + ", " + intentName + ", " + intentExtra + ")");

		// Create the channel that notifications are posted to (Android O and later).
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// On Android O and later, posting requires a channel with this ID to exist. Creating
			// it again on a later launch does not add a second channel.
			NotificationChannel notificationChannel =
				new NotificationChannel(CHANNEL_ID,
										"Notifications",
										NotificationManager.IMPORTANCE_DEFAULT);
			getNotificationManager().createNotificationChannel(notificationChannel);
		}

		// Records the notification that launched the app, if any, and removes it from the bar. The
		// data is passed to native code later, by processStartup() on resume.
		processBundle(intentExtra, intentName);

		// Runs last, after the startup notification fields are set.
		nativeInit();
	}

	/**
	Constructor being called on application startup.
	@param context context of the application
	*/
	public DMNotifications(Context context)
	{
		logMsg("DMNotifications.<init>(" + context + ")");

		mContext = context;
		// Stays empty when manifest meta-data cannot be read, because loadNotifications() only
		// runs below when it can.
		mNotifications = new HashMap<>();

		ApplicationInfo applicationInfo = null;
		String packageName = mContext.getPackageName();
		Resources resources = mContext.getResources();
		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null)
		{
			try
			{
				applicationInfo = packageManager.getApplicationInfo(packageName,
																	PackageManager.GET_META_DATA);
			}
			catch (Exception e)
			{
				applicationInfo = null;
			}
		}

		if (applicationInfo != null && applicationInfo.metaData != null)
		{
			mStartupActivity = applicationInfo.metaData.getString(LAUNCH_ACTIVITY_KEY);

			String smallNotificationIconName =
				applicationInfo.metaData.getString(SMALL_ICON_KEY);
			// Falls back to DEFAULT_SMALL_ICON when the meta-data key is absent. getIdentifier()
			// returns 0 when no drawable by that name exists.
			mSmallNotificationIconResource =
				resources.getIdentifier((smallNotificationIconName != null) ?
										smallNotificationIconName :
										DEFAULT_SMALL_ICON,
										"drawable",
										packageName);

			// The large icon is an optional feature so simply calls with 0 icons if not found.
			String largeNotificationIconName =
				applicationInfo.metaData.getString(LARGE_ICON_KEY);
			// A value of 0 means no large icon, and getNotificationBuilder() then skips
			// setLargeIcon().
			mLargeNotificationIconResource =
				resources.getIdentifier((largeNotificationIconName != null) ?
										largeNotificationIconName :
										DEFAULT_LARGE_ICON,
										"drawable",
										packageName);

			// Restores the saved schedule: entries already due go to native code, and the rest get
			// their alarms set again.
			loadNotifications();
		}
	}

	/**
	show a notification right now
	@param identifier identification string of this notification
	@param message message to display
	@param userData user data to be stored with this notification
	@param remoteNotification if the notification stems from a server push
	*/
	public void showNotificationNow(String identifier, String message, String userData, boolean remoteNotification)
	{
		logMsg("DMNotifications.showNotificationNow(" + identifier + ", " + message + ", " + userData + "); mActive = " + mActive);

		// While the app is in the foreground nothing goes to the notification bar; the data goes
		// straight to native code. mActive is false until resume() is first called.
		if (mActive)
		{
			// We're in foreground so native app code will handle pending / received notification data.
			if (userData != null)
			{
				if (remoteNotification)
				{
					nativeReceiveRemoteNotification(userData);
				}
				else
				{
					nativeReceiveLocalNotification(identifier, userData);
				}
			}
			else
			{
				if (remoteNotification)
				{
					nativeReceiveRemoteNotification(null);
				}
				else
				{
					nativeReceiveLocalNotification(identifier, null);
				}
			}
		}
		else
		{
			NotificationCompat.Builder builder =
				getNotificationBuilder(identifier, message, userData, remoteNotification);
			NotificationManager notificationManager = getNotificationManager();
			// The tag is the identifier and the ID is always 0, which is the pair the unrecorded
			// branch of cancelNotification() cancels.
			notificationManager.notify(identifier, 0, builder.build());
		}
	}

	/**
	show a notification at a given UNIX time
	@param identifier identification string of this notification
	@param unixTime time when to display in milliseconds from 1970
	@param message message to display
	@param userData user data to be stored with this notification
	*/
	public void showNotificationAtUnixTime(String identifier,
										   long unixTime,
										   String message,
										   String userData)
	{
		logMsg("DMNotifications.showNotificationAtUnixTime(" + identifier + ", " + unixTime + ", " + message + ", " + userData + ")");

		// The current time in milliseconds, truncated to int, serves as the alarm ID and so as the
		// PendingIntent request code. The result can be negative.
		showNotificationAtUnixTime(identifier,
								   unixTime,
								   message,
								   userData,
								   (int)System.currentTimeMillis());
	}

	/**
	show a notification at a given time
	@param identifier identification string of this notification
	@param unixTime time when to display in milliseconds from 1970
	@param message message to display
	@param userData user data to be stored with this notification
	@param alarmID alarm id to pass the notification
	*/
	public void showNotificationAtUnixTime(String identifier,
										   long unixTime,
										   String message,
										   String userData,
										   int alarmID)
	{
		logMsg("DMNotifications.showNotificationAtUnixTime(" + identifier + ", " + unixTime + ", " + message + ", " + userData + ", " + alarmID + ")");

		PendingIntent pendingIntent = getAlarmPendingIntent(identifier,
															message,
															userData,
															alarmID);

		AlarmManager alarmManager = getAlarmManager();
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device. On API 19 and later set()
		// is inexact, so delivery may come after unixTime.
		alarmManager.set(AlarmManager.RTC_WAKEUP,
						 unixTime,
						 pendingIntent);

		// Stored after the alarm is set, so the map and the saved file include it. A later call
		// with the same identifier replaces this entry and cancels its alarm.
		storeNotification(identifier,
						  unixTime,
						  message,
						  userData,
						  alarmID,
						  pendingIntent);
	}

	/**
	show a notification at a given time
	@param identifier identification string of this notification
	@param dcTime time when to display in seconds from 2001-01-01
	@param message message to display
	@param userData user data to be stored with this notification
	*/
	public void showNotificationAtTime(String identifier,
									   long dcTime,
									   String message,
									   String userData)
	{
		logMsg("DMNotifications.showNotificationAtTime(" + identifier + ", " + dcTime + ", " + message + ", " + userData + ")");

		// Converts seconds from dcTime's epoch to Unix milliseconds. Example: dcTime 60 gives (60
		// + 978307200) * 1000 = 978307260000.
		showNotificationAtUnixTime(identifier,
								   ((dcTime + SECONDS_TO_DISTINCTIVE_EPOCH) * 1000),
								   message,
								   userData);
	}

	/**
	show a notification at a delayed time
	@param identifier identification string of this notification
	@param delaySeconds time in seconds when to display the notification
	@param message message to display
	@param userData user data to be stored with this notification
	*/
	public void showNotificationDelayed(String identifier,
										long delaySeconds,
										String message,
										String userData)
	{
		// Two calls in the same millisecond get the same ID and share one PendingIntent, so the
		// later call's extras replace the earlier ones.
		int alarmID = (int)System.currentTimeMillis();

		logMsg("DMNotifications.showNotificationDelayed(" + identifier + ", " + delaySeconds + ", " + message + ", " + userData + ")");

		// Example: a delaySeconds of 3600 fires 3,600,000 ms from now. The multiply is done in
		// long, so large delays do not wrap as int.
		long unixTime = System.currentTimeMillis() + (1000 * delaySeconds);
		PendingIntent pendingIntent = getAlarmPendingIntent(identifier,
															message,
															userData,
															alarmID);

		AlarmManager alarmManager = getAlarmManager();
		alarmManager.set(AlarmManager.RTC_WAKEUP,
						 unixTime,
						 pendingIntent);

		storeNotification(identifier,
						  unixTime,
						  message,
						  userData,
						  alarmID,
						  pendingIntent);
	}

	/**
	cancel a specific notification
	@param identifier identification string of the notification to be canceled
	*/
	public void cancelNotification(String identifier)
	{
		logMsg("DMNotifications.cancelNotification(" + identifier + ")");

		if (mNotifications.containsKey(identifier))
		{
			StoredNotification storedNotification = mNotifications.get(identifier);

			// Cancel the pending alarm intent so that it won't fire in the future.
			if (storedNotification.mPendingIntent != null)
			{
				AlarmManager alarmManager = getAlarmManager();
				alarmManager.cancel(storedNotification.mPendingIntent);
			}

			// Remove any pending notification already in the notification bar.
			NotificationManager notificationManager = getNotificationManager();
			// The tag plus ID 0 matches what showNotificationNow() posts when the alarm fires.
			notificationManager.cancel(identifier, 0);

			mNotifications.remove(identifier);
		}
		else
		{
			// However, if we have no record of this notification then it might have already gone off.
			// Therefore we still want to try to error on the side of caution; if a user ever cancels
			// a notification then it will definitely be prevented from being placed in the
			// notification bar. If in the unlikely event it has been placed in the notification bar
			// by another piece of app code or the SDK then this next call will guarantee removal from
			// the notification bar.
			NotificationManager notificationManager = getNotificationManager();
			// The tag plus ID 0 matches what showNotificationNow() posts.
			notificationManager.cancel(identifier, 0);
		}

		// Saved on both branches, so the file always matches the map after a cancel.
		saveNotifications();
	}

	/**
	cancel all notifications
	*/
	public void cancelAllNotifications()
	{
		logMsg("DMNotifications.cancelAllNotifications()");

		NotificationManager notificationManager = getNotificationManager();
		AlarmManager alarmManager = getAlarmManager();
		for (String key : mNotifications.keySet())
		{
			StoredNotification storedNotification = mNotifications.get(key);
			// Each alarm and each bar entry (tag plus ID 0, as showNotificationNow() posts it) is
			// cancelled before the map is emptied.
			alarmManager.cancel(storedNotification.mPendingIntent);
			notificationManager.cancel(key, 0);
		}

		mNotifications.clear();
		saveNotifications();
	}

	/**
	process startup
	*/
	public void processStartup()
	{
		logMsg("DMNotifications.processStartup()");

		// Startup data is passed on once. The fields are cleared after the callback, so a later
		// resume() does not repeat it.
		if (mStartupNotificationID != null)
		{
			if (mStartupUserData != null)
			{
				if (mStartupRemote)
				{
					nativeReceiveRemoteNotification(mStartupUserData);
				}
				else
				{
					nativeReceiveLocalNotification(mStartupNotificationID, mStartupUserData);
				}
			}
			else
			{
				if (mStartupRemote)
				{
					nativeReceiveRemoteNotification(null);
				}
				else
				{
					nativeReceiveLocalNotification(mStartupNotificationID, null);
				}
			}

			mStartupNotificationID = null;
			mStartupUserData = null;
		}
	}

	/**
	returns if application is active
	@return TRUE if application is active
	*/
	public boolean isActive()
	{
		return mActive;
	}

	/**
	Sets this activity's Intent to the passed value
	@param activity Activity instance
	@param intent Intent that arrived
	 */
	public void newIntent(Activity activity, Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		Bundle intentExtra = intent.getExtras();
		if (intentExtra == null)
		{
			return;
		}

		// Overwrites any startup data not yet passed on; the next resume() then sends it to native
		// code.
		processBundle(intentExtra, intent.getAction());
	}

	/**
	pause application
	@param activity Activity instance
	*/
	public void pause(Activity activity)
	{
		logMsg("DMNotifications.pause(" + activity + ")");

		mActive = false;
	}

	/**
	resume application
	@param activity Activity instance
	*/
	public void resume(Activity activity)
	{
		logMsg("DMNotifications.resume(" + activity + ")");

		mActive = true;
		// Passes on data from a tapped notification that the constructor or newIntent() recorded.
		processStartup();
	}

//////////////////////////////////////////////////////////////////////////

	/**
	process data bundle for notification
	@param bundle bundle containing passed data
	@param action action called
	*/
	private void processBundle(Bundle bundle, String action)
	{
		logMsg("DMNotifications.processBundle(" + bundle + ", " + action + ")");

		if (bundle == null)
		{
			return;
		}

		mStartupNotificationID = bundle.getString(IDENTIFIER_KEY);
		mStartupUserData = bundle.getString(USER_DATA_KEY);
		// Only REMOTE_NOTIFY_ACTION_NAME marks a remote notification. Any other action, including
		// null, counts as local.
		mStartupRemote =
			(action != null && action.equals(REMOTE_NOTIFY_ACTION_NAME));

		// Cancel the notification now that we've processed its data.
		cancelNotification(mStartupNotificationID);
	}

	/**
	store notification
	@param identifier identification string of the notification
	@param triggerTime time in milliseconds when it should be triggered
	@param message message to display
	@param userData user data to store with the notification
	@param id id of the notification
	@param pendingIntent pending intent id
	*/
	private void storeNotification(String identifier,
								   long triggerTime,
								   String message,
								   String userData,
								   int id,
								   PendingIntent pendingIntent)
	{
		logMsg("DMNotifications.storeNotification(" + identifier + ", " + message + ", " + userData + ", " + id + ", " + pendingIntent + ")");

		StoredNotification storedNotification = new StoredNotification();
		storedNotification.mDesiredTime = triggerTime;
		storedNotification.mBody = message;
		storedNotification.mUserData = userData;
		storedNotification.mID = id;
		storedNotification.mPendingIntent = pendingIntent;
		// Keyed by identifier, so a repeated identifier overwrites the earlier record; its alarm is
		// cancelled unless it is the one just set.
		StoredNotification previous = mNotifications.put(identifier, storedNotification);
		if (previous != null && previous.mPendingIntent != null && !previous.mPendingIntent.equals(pendingIntent))
		{
			getAlarmManager().cancel(previous.mPendingIntent);
		}

		// The whole map is rewritten on every store.
		saveNotifications();
	}

	/**
	load notifications from file
	*/
	private void loadNotifications()
	{
		// If the file is missing or unreadable, readObject() never assigns, and this empty map
		// stays.
		mNotifications = new HashMap<>();

		try (FileInputStream inStream = mContext.openFileInput(PENDING_NOTIFICATIONS_FILENAME);
			 ObjectInputStream in = new ObjectInputStream(inStream))
		{
			mNotifications = (HashMap<String, StoredNotification>)in.readObject();

			long currentTime = System.currentTimeMillis();

			// Iterate over a copy of the keys since expired entries are removed while looping.
			for (String key : new ArrayList<>(mNotifications.keySet()))
			{
				// mPendingIntent is transient, so every loaded entry has none until
				// showNotificationAtUnixTime() builds a new one with the stored ID.
				StoredNotification storedNotification = mNotifications.get(key);
				// A due time already passed is reported to native code and its record dropped. A
				// due time equal to now counts as future and is registered again.
				if (storedNotification.mDesiredTime < currentTime)
				{
					// Ensure that we call back to the native layer about this notification.
					if (storedNotification.mUserData != null)
					{
						nativeReceiveLocalNotification(key, storedNotification.mUserData);
					}
					else
					{
						nativeReceiveLocalNotification(key, null);
					}

					// And remove all records of this notification now since it's gone off.
					cancelNotification(key);
				}
				else
				{
					// Re-register this notification if its due time is still in the future.
					showNotificationAtUnixTime(key,
											   storedNotification.mDesiredTime,
											   storedNotification.mBody,
											   storedNotification.mUserData,
											   storedNotification.mID);
				}
			}
		}
		catch (Exception e)
		{
			// we failed to load the stored notifications, just forget about them.
		}
	}

	/**
	save pending notifications to file
	*/
	private void saveNotifications()
	{
		// Save all notifications to file.
		// MODE_PRIVATE replaces the previous file contents on each save.
		try (FileOutputStream outputStream = mContext.openFileOutput(PENDING_NOTIFICATIONS_FILENAME, Context.MODE_PRIVATE);
			 ObjectOutputStream out = new ObjectOutputStream(outputStream))
		{
			// mPendingIntent is transient, so only the time, body, user data and ID are written.
			out.writeObject(mNotifications);
		}
		catch (Exception e)
		{
			// we failed to save the stored notifications
		}
	}

	/**
	return notification builder filled with set parameters
	@param identifier id of the notification
	@param message message of the notification
	@param userData user data
	@param remoteNotification sent from server or not
	@return returns prepared notification builder
	*/
	private NotificationCompat.Builder getNotificationBuilder(String identifier, String message, String userData, boolean remoteNotification)
	{
		logMsg("DMNotifications.getNotificationBuilder(" + identifier + ", " + message + ", " + userData + ", " + remoteNotification + ")");

		// CHANNEL_ID must match the channel created in the constructor. Versions before Android O
		// ignore it.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
		// A resource ID of 0 here means the drawable was not found or the meta-data could not be
		// read.
		builder.setSmallIcon(mSmallNotificationIconResource);
		if (mLargeNotificationIconResource != 0)
		{
			builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mLargeNotificationIconResource));
		}
		// May be null when the package info cannot be read.
		builder.setContentTitle(getAppFullName());
		builder.setContentText(message);
		builder.setTicker(message);
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

		PendingIntent pendingIntent = getImmediatePendingIntent(identifier, userData, remoteNotification);
		builder.setContentIntent(pendingIntent);

		return builder;
	}

	/**
	get pending intent for immediate notification
	@param identifier id of the notification
	@param userData user data
	@param remoteNotification sent from server or not
	@return returns pending intent for notification builders
	*/
	private PendingIntent getImmediatePendingIntent(String identifier, String userData, boolean remoteNotification)
	{
		logMsg("DMNotifications.getImmediatePendingIntent(" + identifier + ", " + userData + ", " + remoteNotification + ")");

		try
		{
			// A null or unknown class name throws here. The catch then returns null, and the
			// notification has no tap action.
			Class startupActivityClass = Class.forName(mStartupActivity);
			Intent intent = new Intent(mContext, startupActivityClass);
			intent.setAction(remoteNotification ? REMOTE_NOTIFY_ACTION_NAME : LOCAL_NOTIFY_ACTION_NAME);
			if (identifier != null)
			{
				intent.putExtra(IDENTIFIER_KEY, identifier);
				intent.setData(Uri.fromParts("notification", identifier, null));
			}
			if (userData != null)
			{
				intent.putExtra(USER_DATA_KEY, userData);
			}

			// FLAG_IMMUTABLE exists from API 23, and Android 12 and later require a mutability
			// flag.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}

			// Immediate notifications share the fixed REQUEST_CODE; the data set from the
			// identifier gives each one its own PendingIntent, as the bar gives it its own entry.
			return PendingIntent.getActivity(mContext,
											 REQUEST_CODE,
											 intent,
											 flags);
		}
		catch (Exception e)
		{
			// We failed to turn the class string into a class object. Therefore clicking on the
			// notification won't work. This is unlikely, but let's not crash just for a lack of
			// notification support.
		}
		return null;
	}

	/**
	get pending intent for delayed notification
	@param identifier id of the notification
	@param message message of the notification
	@param userData user data
	@param id alarm id of the notification
	@return returns pending intent for notification builders
	*/
	private PendingIntent getAlarmPendingIntent(String identifier,
													   String message,
													   String userData,
													   int id)
	{
		logMsg("DMNotifications.getAlarmPendingIntent(" + identifier + ", " + message + ", " + userData + ")");

		Intent intent = new Intent(mContext, DMNotificationsAlarmReceiver.class);
		intent.setAction(ALARM_NOTIFY_ACTION_NAME);
		if (identifier != null)
		{
			intent.putExtra(IDENTIFIER_KEY, identifier);
		}
		if (message != null)
		{
			intent.putExtra(BODY_KEY, message);
		}
		if (userData != null)
		{
			intent.putExtra(USER_DATA_KEY, userData);
		}

		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}

		// Extras do not count when Android matches PendingIntents, so the request code id is what
		// keeps separate alarms apart.
		return PendingIntent.getBroadcast(mContext,
										  id,
										  intent,
										  flags);
	}

	/**
	get full name of the application (non-contracted if possible)
	@return returns app name if found
	*/
	private String getAppFullName()
	{
		try
		{
			PackageManager packageManager = mContext.getPackageManager();
			if (packageManager == null)
			{
				return null;
			}

			ApplicationInfo applicationInfo =
				packageManager.getApplicationInfo(mContext.getPackageName(),
													PackageManager.GET_META_DATA);
			String commonAppName = (String)packageManager.getApplicationLabel(applicationInfo);
			try
			{
				Bundle metaData = applicationInfo.metaData;
				if (metaData != null)
				{
					// When this manifest entry is present, it replaces the label as the
					// notification title.
					String fullAppName = metaData.getString("com.elritia.phoenix.AppNameFull");
					if (fullAppName != null)
					{
						return fullAppName;
					}
				}
			}
			catch (Exception e)
			{
				// continue and return the common app name because something may be wrong with the manifest
			}

			// Used when no full-name meta-data is set.
			return commonAppName;
		}
		catch (Exception exception)
		{
			// we're boned because something's gone strange
		}
		return null;
	}

	/**
	get the notification manager instance
	@return returns notification manager
	*/
	private NotificationManager getNotificationManager()
	{
		return (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	get AlarmManager instance
	@return returns AlarmManager
	*/
	private AlarmManager getAlarmManager()
	{
		return (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	custom object for serialization
	*/
	private static class StoredNotification implements Serializable
	{
		/**
		 * Must stay fixed. Changing it makes saved files fail to deserialize, and
		 * loadNotifications() then drops every pending entry.
		 */
		private static final long serialVersionUID = -6825080636586755497L;

		public long mDesiredTime = 0;
		public String mBody = null;
		public String mUserData = null;
		public int mID = 0;
		/**
		 * Not serialized, so it is null after loading until the alarm is set again.
		 */
		public transient PendingIntent mPendingIntent = null;
	}

	private static void logMsg(String msg)
	{
	}

	private native void nativeReceiveLocalNotification(String notificationID, String userData);
	private native void nativeReceiveRemoteNotification(String userData);
	private native void nativeInit();

////////////////////////////////////////////////////////////////////////
// Private variables.

	private static final boolean DEBUG = false;
	/**
	 * Seconds between the Unix epoch and the epoch dcTime counts from; used by
	 * showNotificationAtTime().
	 */
	private static final long SECONDS_TO_DISTINCTIVE_EPOCH = 978307200L;
	/**
	 * Shared request code for every tap intent built by getImmediatePendingIntent().
	 */
	private static final int REQUEST_CODE = 194765;
	private static final String CHANNEL_ID = "PhoenixUnity";
	private static final String DEFAULT_SMALL_ICON = "ic_notification";
	private static final String DEFAULT_LARGE_ICON = "ic_notification_large";
	private static final String LOCAL_NOTIFY_ACTION_NAME = "com.elritia.phoenix.DMNotifications.ACTION_LOCAL_NOTIFY";
	private static final String REMOTE_NOTIFY_ACTION_NAME = "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY";
	private static final String ALARM_NOTIFY_ACTION_NAME = "com.elritia.phoenix.DMNotifications.ACTION_ALARM_NOTIFY";
	static final String IDENTIFIER_KEY = "com.elritia.phoenix.DMNotifications.identifier";
	static final String BODY_KEY = "com.elritia.phoenix.DMNotifications.body";
	static final String USER_DATA_KEY = "com.elritia.phoenix.DMNotifications.userdata";
	/**
	 * Private app file holding the serialized map of pending notifications.
	 */
	private static final String PENDING_NOTIFICATIONS_FILENAME = "pending.not";
	private static final String LAUNCH_ACTIVITY_KEY = "com.elritia.phoenix.DMNotifications.LaunchActivity";
	private static final String SMALL_ICON_KEY = "com.elritia.phoenix.DMNotifications.SmallNotificationIcon";
	private static final String LARGE_ICON_KEY = "com.elritia.phoenix.DMNotifications.LargeNotificationIcon";

	private Map<String, StoredNotification> mNotifications = null;
	private Context mContext = null;
	private int mSmallNotificationIconResource = 0;
	private int mLargeNotificationIconResource = 0;
	private String mStartupActivity = null;
	private String mStartupNotificationID = null;
	private String mStartupUserData = null;
	private boolean mStartupRemote = false;
	/**
	 * False until resume(); pause() sets it back to false.
	 */
	private boolean mActive = false;
}
