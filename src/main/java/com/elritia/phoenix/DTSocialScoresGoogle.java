/*
 * Keeps Google Play Games achievements and leaderboard scores in step with per-player local caches
 * that are stored as serialized maps in private app files. The constructor loads both caches for
 * the current player ID. After sign-in, achievement clients are created and a forced achievement
 * load runs the success listener, which records server progress and pushes any local progress the
 * server lacks. Achievement updates change the cached progress first and call the server client
 * only when one exists. Leaderboards keep only the best score per ID locally and send every
 * submission to the server while signed in.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class DTSocialScoresGoogle extends DTSocialScores
{
	private static final String LOCAL_ACHIEVEMENT_FILENAME_PREFIX = "GPSAchievement_";
	private static final String LOCAL_LEADERBOARD_FILENAME_PREFIX = "GPSScores_";

	/**
	 * Supplies the sign-in state, the account and the player IDs that choose which cache files are
	 * read and written.
	 */
	private DMSocialServicesGoogle mDMSocialServices;

	/**
	 * Progress as last reported by the server, keyed by achievement ID; updates also add 0/100
	 * incremental placeholders here for IDs the server has not reported.
	 */
	private HashMap<String, AchievementProgress> mAchievements;
	/**
	 * Persisted progress for the current player, so progress made while offline survives until the
	 * next sync.
	 */
	private HashMap<String, AchievementProgress> mLocalAchievements;
	/**
	 * Best score seen per leaderboard ID, persisted per player.
	 */
	private HashMap<String, Long> mLocalLeaderboards;

	/**
	 * Runs only when the achievement load succeeds; any exception inside is caught and dropped,
	 * which ends the merge part way.
	 */
	private OnSuccessListener<AnnotatedData<AchievementBuffer>> mLoadAchievements = new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
		@Override
		public void onSuccess(AnnotatedData<AchievementBuffer> data) {
			try {
				if (data == null) {
					return;
				}

				AchievementBuffer achievementBuffer = data.get();
				if (achievementBuffer == null) {
					return;
				}

				int achievementCount = achievementBuffer.getCount();
				for (int i = 0; i < achievementCount; i++) {
					Achievement achievement = achievementBuffer.get(i);
					AchievementProgress progress = new AchievementProgress();
					progress.mType = achievement.getType();
					// Standard achievements are stored as 0/1 or 1/1 so the percent math treats
					// both kinds alike.
					if (progress.mType == Achievement.TYPE_STANDARD) {
						progress.mCurrentStep = (achievement.getState() == Achievement.STATE_UNLOCKED) ? 1 : 0;
						progress.mTotalStep = 1;
					} else {
						progress.mCurrentStep = achievement.getCurrentSteps();
						progress.mTotalStep = achievement.getTotalSteps();
					}

					String id = achievement.getAchievementId();
					mAchievements.put(id, progress);

					AchievementProgress local = mLocalAchievements.get(id);
					if (local != null) {
						// Float division compares progress across different step counts. For
						// example, local 3/4 (0.75) against server 1/4 (0.25) re-submits 75
						// percent. The percent is rounded up, so 2/3 re-submits 67 and so 2 steps.
						float localPercent = local.mCurrentStep * 1.0f / local.mTotalStep;
						float percent = progress.mCurrentStep * 1.0f / progress.mTotalStep;
						if (localPercent > percent) {
							setAchievementProgress(id, (local.mCurrentStep * 100 + local.mTotalStep - 1) / local.mTotalStep);
						}
					} else {
						// The same object goes into both maps, so later updates through either map
						// change both.
						mLocalAchievements.put(id, progress);
						saveLocalAchievements();
					}
				}
				achievementBuffer.release();

				// Local entries the server did not return are pushed with a floored percent.
				// setAchievementProgress then creates a 0/100 placeholder and resets the local
				// entry to it; for example, local 3/4 sends 75 and ends as 75/100 after
				// incrementing 75 steps.
				for (Map.Entry<String, AchievementProgress> entry : mLocalAchievements.entrySet())
				{
					String id = entry.getKey();
					AchievementProgress local = entry.getValue();
					if (!mAchievements.containsKey(id)) {
						setAchievementProgress(id, (local.mCurrentStep * 100) / local.mTotalStep);
					}
				}
			}
			catch (Exception e) {
			}
		}
	};
	
	private AchievementsClient mAchievementsClient = null;
	private LeaderboardsClient mLeaderboardsClient = null;

	/**
	 * Loads the caches for the player ID known at construction; a player change is handled again
	 * in onSignInSucceeded.
	 */
	public DTSocialScoresGoogle(DMSocialServicesGoogle socialServices)
	{
		mDMSocialServices = socialServices;

		mAchievements = new HashMap<String, AchievementProgress>();
		mLocalAchievements = new HashMap<String, AchievementProgress>();
		mLocalLeaderboards = new HashMap<String, Long>();
		
		loadLocalLeaderboardScores();
		loadLocalAchievements();
	}

	public void onSignInSucceeded()
	{
		if (!mDMSocialServices.isScoringSignedIn()) {
			return;
		}

		GoogleSignInAccount account = mDMSocialServices.getAccount();
		// With no account the clients stay null, and every server call below becomes a no-op.
		if (account != null)
		{
			Activity activity = DCCore.getInstance().getActivity();

			mAchievementsClient = Games.getAchievementsClient(activity, account);
			mLeaderboardsClient = Games.getLeaderboardsClient(activity, account);
		}

		String lastId = mDMSocialServices.getScoringLastPlayerID();
		// A different player has signed in since the last session. The caches are loaded again from
		// this player's files so the previous player's progress is not pushed to this account.
		if (!lastId.isEmpty() && lastId.compareTo(mDMSocialServices.getScoringCurrentPlayerID()) != 0) {
			loadLocalLeaderboardScores();
			loadLocalAchievements();
		}
		
		// The achievement sync is asynchronous, so mAchievements is filled only once the load
		// listener runs.
		syncAchievements();
		syncScores();
	}

	public void onSignInFailed()
	{
	}

	// Achievements

	public void showAchievements()
	{
		if (!mDMSocialServices.isScoringSignedIn()) {
			return;
		}

		if (mAchievementsClient == null) {
			return;
		}
		
		mAchievementsClient.getAchievementsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
			@Override
			public void onComplete( Task<Intent> task) {
				if (task.isSuccessful())
				{
					// Show achievements dialog.
					Intent intent = task.getResult();
					// All three dialogs use the same request code, so their results reach the
					// activity indistinguishably.
					DCCore.getInstance().getActivity().startActivityForResult(intent, 9002);
				}
			}
		});
	}

	/**
	 * Reads server-side progress only and floors it, so 2/3 gives 66; an unknown ID gives 0.
	 */
	public int getAchievementProgress(String achievementName)
	{
		AchievementProgress progress = mAchievements.get(achievementName);
		if (progress != null) {
			return (progress.mCurrentStep * 100) / progress.mTotalStep;
		}
		return 0;
	}

	public void completeAchievement(String achievementName)
	{
		// Unlike setAchievementProgress, nothing is cached when there is no client.
		if (mAchievementsClient == null) {
			return;
		}

		AchievementProgress local = mLocalAchievements.get(achievementName);
		AchievementProgress current = mAchievements.get(achievementName);

		boolean save = false;
		if (local == null) {
			local = new AchievementProgress();
			mLocalAchievements.put(achievementName, local);
			save = true;
		}

		if (current == null) {
			current = new AchievementProgress();
			current.mCurrentStep = 0;
			current.mTotalStep = 100;
			current.mType = Achievement.TYPE_INCREMENTAL;
			mAchievements.put(achievementName, current);
		}

		// The local entry is reset to the server view before it is marked complete.
		if (local.mType != current.mType || local.mCurrentStep != current.mCurrentStep || local.mTotalStep != current.mTotalStep) {
			save = true;
			local.mType = current.mType;
			local.mCurrentStep = current.mCurrentStep;
			local.mTotalStep = current.mTotalStep;
		}

		// An already complete entry is not unlocked again, and nothing is saved unless something
		// changed.
		if (local.mCurrentStep != local.mTotalStep)
		{
			local.mCurrentStep = current.mCurrentStep = local.mTotalStep;
			save = true;
			mAchievementsClient.unlockImmediate(achievementName);
		}

		if (save) {
			saveLocalAchievements();
		}
	}

	public void setAchievementProgress(String achievementName, int percentProgress)
	{
		AchievementProgress local = mLocalAchievements.get(achievementName);
		AchievementProgress current = mAchievements.get(achievementName);

		boolean save = false;
		if (local == null) {
			local = new AchievementProgress();
			mLocalAchievements.put(achievementName, local);
			save = true;
		}

		if (current == null) {
			current = new AchievementProgress();
			current.mCurrentStep = 0;
			current.mTotalStep = 100;
			current.mType = Achievement.TYPE_INCREMENTAL;
			mAchievements.put(achievementName, current);
		}

		// Resetting the local entry to the server view makes the step delta below relative to
		// server progress.
		if (local.mType != current.mType || local.mCurrentStep != current.mCurrentStep || local.mTotalStep != current.mTotalStep) {
			save = true;
			local.mType = current.mType;
			local.mCurrentStep = current.mCurrentStep;
			local.mTotalStep = current.mTotalStep;
		}

		if (local.mType == Achievement.TYPE_STANDARD)
		{
			// Standard achievements ignore any percent below 100; there is no partial progress.
			if (percentProgress >= 100)
			{
				local.mCurrentStep = current.mCurrentStep = local.mTotalStep;
				save = true;
				if (mAchievementsClient != null) {
					mAchievementsClient.unlockImmediate(achievementName);
				}
			}
		}
		else
		{
			// Floored step delta. For example, with 4 total steps, 1 current and 75 percent: 300 /
			// 100 = 3, minus 1 gives 2 steps. A zero or negative delta never lowers progress.
			int steps = ((percentProgress * local.mTotalStep) / 100) - local.mCurrentStep;
			if (steps > 0)
			{
				// Clamped at the total, although the full delta is still sent to the server.
				local.mCurrentStep= current.mCurrentStep = Math.min(local.mCurrentStep + steps, local.mTotalStep);
				save = true;
				if (mAchievementsClient != null) {
					mAchievementsClient.incrementImmediate(achievementName, steps);
				}
			}
		}

		if (save) {
			saveLocalAchievements();
		}
	}

	public void syncAchievements()
	{
		if (mAchievementsClient != null) {
			// Passing true forces a fresh load from the server instead of cached data.
			mAchievementsClient.load(true).addOnSuccessListener(mLoadAchievements);
		}
	}

	// Scores

	public void showLeaderboards()
	{
		if (!mDMSocialServices.isScoringSignedIn()) {
			return;
		}

		if (mLeaderboardsClient == null) {
			return;
		}

		mLeaderboardsClient.getAllLeaderboardsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
			@Override
			public void onComplete(Task<Intent> task) {
				if (task.isSuccessful())
				{
					// Show leaderboards dialog.
					Intent intent = task.getResult();
					DCCore.getInstance().getActivity().startActivityForResult(intent, 9002);
				}
			}
		});
	}

	public void showLeaderboard(String name)
	{
		if (!mDMSocialServices.isScoringSignedIn()) {
			return;
		}

		if (mLeaderboardsClient == null) {
			return;
		}

		mLeaderboardsClient.getLeaderboardIntent(name).addOnCompleteListener(new OnCompleteListener<Intent>() {
			@Override
			public void onComplete(Task<Intent> task) {
				if (task.isSuccessful())
				{
					// Show leaderboard dialog.
					Intent intent = task.getResult();
					DCCore.getInstance().getActivity().startActivityForResult(intent, 9002);
				}
			}
		});
	}

	public long getLeaderboardScore(String id)
	{
		// Comes from the local cache, so it reflects the best submission on this device, not the
		// server.
		Long score = mLocalLeaderboards.get(id);
		return (score != null) ? score.longValue() : 0;
	}

	public long getLeaderboardRank(String id)
	{
		// Rank is never available here.
		return -1;
	}

	public void submitLeaderboardScore(String id, long score)
	{
		Long best = mLocalLeaderboards.get(id);
		// Only a strictly higher score replaces the cached one, but the server still receives
		// every submission below.
		if (best == null || score > best.longValue())
		{
			mLocalLeaderboards.put(id, score);
			saveLocalLeaderboardScores();
		}

		if (!mDMSocialServices.isScoringSignedIn()) {
			return;
		}

		if (mLeaderboardsClient == null) {
			return;
		}

		mLeaderboardsClient.submitScoreImmediate(id, score);
	}

	public void syncScores()
	{
		// Leaderboards don't need to be synced ... you just read and write the scores
	}

	public void getLeaderboardTable(String leaderboardID, final int callbackID, int timeSpan, int collection)
	{
		// Answers at once with nulls; no table is ever fetched.
		nativeLeaderboardTableCallback(callbackID, null, null, null);
	}

	// Local cache

	private void loadLocalAchievements()
	{
		// Resetting first leaves an empty map whenever the file is missing or unreadable.
		mLocalAchievements = new HashMap<String, AchievementProgress>();

		try
		{
			// One file per player ID keeps different players' progress apart.
			String filename = LOCAL_ACHIEVEMENT_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID();
			try (FileInputStream file = DCCore.getInstance().getApplication().openFileInput(filename);
				 ObjectInputStream stream = new ObjectInputStream(file))
			{
				mLocalAchievements = (HashMap<String, AchievementProgress>) stream.readObject();
			}
		}
		catch (Exception e)
		{
		}
	}

	private void saveLocalAchievements()
	{
		try
		{
			String filename = LOCAL_ACHIEVEMENT_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID();
			// Overwrites the whole file with the full map each time.
			try (FileOutputStream file = DCCore.getInstance().getApplication().openFileOutput(filename, Context.MODE_PRIVATE);
				 ObjectOutputStream stream = new ObjectOutputStream(file))
			{
				stream.writeObject(mLocalAchievements);
			}
		}
		catch (Exception e)
		{
		}
	}

	private void loadLocalLeaderboardScores()
	{
		// Resetting first leaves an empty map whenever the file is missing or unreadable.
		mLocalLeaderboards = new HashMap<String, Long>();

		try
		{
			String filename = LOCAL_LEADERBOARD_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID();
			try (FileInputStream file = DCCore.getInstance().getApplication().openFileInput(filename);
				 ObjectInputStream stream = new ObjectInputStream(file))
			{
				mLocalLeaderboards = (HashMap<String, Long>) stream.readObject();
			}
		}
		catch (Exception e)
		{
		}
	}

	private void saveLocalLeaderboardScores()
	{
		try
		{
			String filename = LOCAL_LEADERBOARD_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID();
			try (FileOutputStream file = DCCore.getInstance().getApplication().openFileOutput(filename, Context.MODE_PRIVATE);
				 ObjectOutputStream stream = new ObjectOutputStream(file))
			{
				stream.writeObject(mLocalLeaderboards);
			}
		}
		catch (Exception e)
		{
		}
	}
}
