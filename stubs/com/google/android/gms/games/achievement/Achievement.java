// Stand-in for Play Games' achievement, with the type and state values of the real API.
package com.google.android.gms.games.achievement;

public class Achievement
{
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String mId;
    private final int mType;
    private final int mCurrentSteps;
    private final int mTotalSteps;

    public Achievement(String id, int type, int currentSteps, int totalSteps)
    {
        mId = id;
        mType = type;
        mCurrentSteps = currentSteps;
        mTotalSteps = totalSteps;
    }

    public String getAchievementId()
    {
        return mId;
    }

    public int getType()
    {
        return mType;
    }

    /**
     * The state comes from the steps alone, so an achievement here is never STATE_HIDDEN, as Play
     * Games' achievements can be.
     */
    public int getState()
    {
        return mCurrentSteps >= mTotalSteps ? STATE_UNLOCKED : STATE_REVEALED;
    }

    public int getCurrentSteps()
    {
        return mCurrentSteps;
    }

    public int getTotalSteps()
    {
        return mTotalSteps;
    }
}
