// Stand-in for Firebase Cloud Messaging's message: the id, the notification's body and the data
// payload, read from the extras that the push service delivers.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
    public static final String EXTRA_MESSAGE_ID = "google.message_id";
    public static final String EXTRA_NOTIFICATION_BODY = "gcm.notification.body";

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle)
    {
        mBundle = bundle;
    }

    public String getMessageId()
    {
        return mBundle.getString(EXTRA_MESSAGE_ID);
    }

    public Map<String, String> getData()
    {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet())
        {
            // Unlike Firebase, whose data map also leaves out the from, message_type and
            // collapse_key entries, this stub keeps those keys.
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && mBundle.get(key) instanceof String)
            {
                data.put(key, mBundle.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification()
    {
        return mBundle.containsKey(EXTRA_NOTIFICATION_BODY) ? new Notification(mBundle.getString(EXTRA_NOTIFICATION_BODY)) : null;
    }

    public static class Notification
    {
        private final String mBody;

        Notification(String body)
        {
            mBody = body;
        }

        public String getBody()
        {
            return mBody;
        }
    }
}
