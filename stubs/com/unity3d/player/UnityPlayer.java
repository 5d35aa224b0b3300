// Stand-in for Unity's player view (the host engine, which is not rebuilt): an empty view that
// names the activity showing it in currentActivity, as the engine's does.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static Activity currentActivity;

    public UnityPlayer(Activity activity)
    {
        super(activity);
        currentActivity = activity;
    }
}
