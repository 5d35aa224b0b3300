package com.elritia.phoenix;

import java.io.Serializable;

/**
 * Base of the platform's achievements and leaderboards.
 */
public abstract class DTSocialScores
{
	/**
	 * Saved with ObjectOutputStream in the local achievement cache.
	 */
	public static class AchievementProgress implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public int mType;
		public int mCurrentStep;
		public int mTotalStep;
	}

	protected native void nativeLeaderboardTableCallback(int callbackID, String[] playerNames, long[] scores, long[] ranks);
}
