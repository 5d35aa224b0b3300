package com.elritia.phoenix;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues the remote messages that the messaging service receives, and hands them on, on the
 * game's thread, to the running DMNotifications as remote notifications.
 */
public class GoogleRemoteNotifications
{
	private static GoogleRemoteNotifications sInstance = null;

	private final ConcurrentLinkedQueue<RemoteMessage> mMessages = new ConcurrentLinkedQueue<RemoteMessage>();

	public static synchronized GoogleRemoteNotifications getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new GoogleRemoteNotifications();
		}
		return sInstance;
	}

	/**
	 * Messages stay queued until the notifications exist, after finishInitialisation.
	 */
	public void update()
	{
		DMNotifications notifications = DCCore.getInstance().getDMNotifications();
		if (notifications == null)
		{
			return;
		}

		RemoteMessage message;
		while ((message = mMessages.poll()) != null)
		{
			RemoteMessage.Notification notification = message.getNotification();
			notifications.showNotificationNow(message.getMessageId(),
											  (notification != null) ? notification.getBody() : null,
											  new JSONObject(message.getData()).toString(),
											  true);
		}
	}

	/**
	 * The app's messaging service, registered in the manifest.
	 */
	public static class MessagingService extends FirebaseMessagingService
	{
		@Override
		public void onMessageReceived(RemoteMessage message)
		{
			getInstance().mMessages.add(message);
		}
	}
}
