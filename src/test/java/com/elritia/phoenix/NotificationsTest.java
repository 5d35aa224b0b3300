/*
 * Tests DMNotifications in a fully initialised game. Notifications shown now go to native code
 * while the game is active and to the system bar while it is paused. Scheduled notifications
 * become RTC_WAKEUP alarms. Stored ones are reported or scheduled again when a new DMNotifications
 * is built. Remote messages pass through GoogleRemoteNotifications on the next frame.
 * Robolectric's notification and alarm shadows expose what was posted and scheduled, and records()
 * reads the private map of stored notifications.
 */
package com.elritia.phoenix;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import static com.elritia.phoenix.NativeShadows.called;
import static com.elritia.phoenix.NativeShadows.count;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    private Application mApplication;
    private DMNotifications mNotifications;
    private ShadowNotificationManager mBar;
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp()
    {
        // Host.start finishes initialisation, so DCCore already holds the notifications.
        mApplication = Host.start().getApplication();
        mNotifications = DCCore.getInstance().getDMNotifications();
        mBar = shadowOf((NotificationManager)mApplication.getSystemService(Context.NOTIFICATION_SERVICE));
        mAlarms = shadowOf((AlarmManager)mApplication.getSystemService(Context.ALARM_SERVICE));
    }

    /** Alarm ids come from the clock: one millisecond apart, two alarms are two. */
    private static void tick()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    private ShadowAlarmManager.ScheduledAlarm alarmAt(long time)
    {
        // Finds an alarm by its trigger time, or gives null when none matches.
        return mAlarms.getScheduledAlarms().stream().filter(a -> a.getTriggerAtMs() == time).findFirst().orElse(null);
    }

    private Map<?, ?> records()
    {
        // Reads the private mNotifications map by reflection.
        return ReflectionHelpers.getField(mNotifications, "mNotifications");
    }

    @Test
    public void shownNowGoesToTheBarInTheBackgroundAndItsTapReachesNativeCodeOnce()
    {
        // While paused, both notifications go to the bar, each tagged with its identifier and id
        // 0, and native code is not told.
        Host.controller.pause();
        mNotifications.showNotificationNow("n1", "Come back", "data1", false);
        mNotifications.showNotificationNow("n0", "Later", "data0", false);

        Notification notification = mBar.getNotification("n1", 0);
        assertEquals("Game", shadowOf(notification).getContentTitle());
        assertEquals("Come back", shadowOf(notification).getContentText());
        assertEquals(0x7f08008d, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // The tap opens PhoenixUnityActivity with the identifier and user data as extras.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PhoenixUnityActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("n1", tap.getStringExtra(DMNotifications.IDENTIFIER_KEY));
        assertEquals("data1", tap.getStringExtra(DMNotifications.USER_DATA_KEY));
        assertEquals("data0", shadowOf(mBar.getNotification("n0", 0).contentIntent).getSavedIntent().getStringExtra(DMNotifications.USER_DATA_KEY));
        assertEquals(0, count("nativeReceiveLocalNotification"));

        // Delivering the tap intent and resuming reports the notification once. The second pause
        // and resume do not report it again, and the bar entry is gone.
        Host.controller.newIntent(tap).resume();
        Host.controller.pause().resume();
        assertEquals(1, count("nativeReceiveLocalNotification:n1,data1"));
        assertNull(mBar.getNotification("n1", 0));

        // While resumed, the notification goes straight to native code and never reaches the bar.
        mNotifications.showNotificationNow("n2", "In game", "data2", false);
        assertTrue(called("nativeReceiveLocalNotification:n2,data2"));
        assertNull(mBar.getNotification("n2", 0));
    }

    @Test
    public void scheduledNotificationsSetWakeUpAlarmsThatShowThem()
    {
        long now = ShadowSystem.currentTimeMillis();
        // The delay is in seconds, so 60 gives an alarm at now + 60000 ms. The Unix time is taken
        // in milliseconds as given. showNotificationAtTime's 60 gives 978307260000, which is
        // 978307200000 + 60000.
        mNotifications.showNotificationDelayed("delay", 60, "A minute", "d");
        tick();
        mNotifications.showNotificationAtUnixTime("unix", 2000000000000L, "Unix", null);
        tick();
        mNotifications.showNotificationAtTime("epoch", 60, "2001", null);

        assertEquals(3, mAlarms.getScheduledAlarms().size());
        for (long time : new long[] {now + 60000, 2000000000000L, 978307260000L})
        {
            assertEquals(AlarmManager.RTC_WAKEUP, alarmAt(time).getType());
        }

        Host.controller.pause();
        // Firing the alarm while paused shows the notification in the bar through the alarm
        // receiver.
        mAlarms.fireAlarm(alarmAt(now + 60000));
        Host.idle();
        assertEquals("A minute", shadowOf(mBar.getNotification("delay", 0)).getContentText());
        mNotifications.cancelNotification("delay");
        assertNull(mBar.getNotification("delay", 0));

        // Cancelling removes both the pending alarm and the stored record; cancelAllNotifications
        // does the same for every one that remains.
        mNotifications.cancelNotification("unix");
        assertNull(alarmAt(2000000000000L));
        assertFalse(records().containsKey("unix"));
        mNotifications.cancelAllNotifications();
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
        assertTrue(records().isEmpty());

        mNotifications.showNotificationAtUnixTime("again", 2000000000000L, "First", null);
        tick();
        // Showing the same identifier again replaces its earlier alarm, so only one alarm is left
        // to cancel.
        mNotifications.showNotificationAtUnixTime("again", 2100000000000L, "Second", null);
        assertNull(alarmAt(2000000000000L));
        mNotifications.cancelNotification("again");
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void storedNotificationsAreReportedWhenDueOrScheduledAgain()
    {
        long now = ShadowSystem.currentTimeMillis();
        mNotifications.showNotificationDelayed("soon", 10, "Soon", "s");
        tick();
        mNotifications.showNotificationDelayed("later", 3600, "Later", null);
        // The clock passes the 10-second notification but not the one-hour one. The alarms are
        // then cancelled directly, so only the stored records are left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms())
        {
            ((AlarmManager)mApplication.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }

        // A new DMNotifications reads the stored records. The overdue one reaches native code and
        // is dropped. The later one gets a new alarm at its original time, now + 1 + 3600000,
        // where the 1 is the tick between the two calls.
        mNotifications = new DMNotifications(mApplication);
        assertTrue(called("nativeReceiveLocalNotification:soon,s"));
        assertFalse(records().containsKey("soon"));
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        assertNotNull(alarmAt(now + 1 + 3600000));
    }

    private static void push(String id, String body)
    {
        // Builds the intent the messaging service reads a RemoteMessage from: a message ID, a
        // notification body and one data entry, match=42.
        Intent message = new Intent()
                .putExtra(RemoteMessage.EXTRA_MESSAGE_ID, id)
                .putExtra(RemoteMessage.EXTRA_NOTIFICATION_BODY, body)
                .putExtra("match", "42");
        // startCommand hands the intent to the service, whose onMessageReceived only queues the
        // message.
        Robolectric.buildService(GoogleRemoteNotifications.MessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void remoteMessagesReachNativeCodeOrTheBarOnTheNextUpdate()
    {
        push("m1", "Kick-off");
        assertEquals(0, count("nativeReceiveRemoteNotification"));
        // The frame's update drains the queue; while the game is active, the data map reaches
        // native code as JSON.
        Host.frame();
        assertTrue(called("nativeReceiveRemoteNotification:{\"match\":\"42\"}"));

        Host.controller.pause();
        // While paused, the remote message goes to the bar tagged with its message ID, and native
        // code is not called a second time.
        push("m2", "Full time");
        Host.frame();
        Notification notification = mBar.getNotification("m2", 0);
        assertEquals("Full time", shadowOf(notification).getContentText());
        PendingIntent tap = notification.contentIntent;
        // The tap intent carries the remote-notify action.
        assertEquals("com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY", shadowOf(tap).getSavedIntent().getAction());
        assertEquals(1, count("nativeReceiveRemoteNotification"));
    }
}
