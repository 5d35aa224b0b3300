/*
 * Tests of the Google social services module: sign-in through the sign-in screen, sign-out,
 * support checks, and the achievement and leaderboard caches in DTSocialScoresGoogle. Achievements
 * are registered on AchievementsClient before the activity starts. The sign-in screen is answered
 * through Robolectric's activity shadow, and the main looper is idled so posted callbacks finish
 * before state is read. Private caches and the scores object are read by reflection, and fresh
 * DTSocialScoresGoogle instances show what outlives a single object.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

import static com.elritia.phoenix.NativeShadows.count;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialTest
{
    private PhoenixUnityActivity mActivity;
    private DMSocialServicesGoogle mSocial;

    @Before
    public void setUp()
    {
        // "steps" has a total of 10 steps, "trophy" is a standard achievement, and "thirds" has 3
        // steps, a total that does not divide a hundred.
        AchievementsClient.define("steps", Achievement.TYPE_INCREMENTAL, 10);
        AchievementsClient.define("trophy", Achievement.TYPE_STANDARD, 1);
        AchievementsClient.define("thirds", Achievement.TYPE_INCREMENTAL, 3);
        mActivity = Host.start();
        mSocial = (DMSocialServicesGoogle)DCCore.getInstance().getDMSocialServices();
    }

    /** The player goes through the sign-in screen, which returns with data unless cancelled. */
    private void signIn(String playerId, boolean cancel)
    {
        mSocial.scoringSignIn(true);
        assertTrue(mSocial.isScoringSigningIn());
        // The sign-in screen must have been started for result; if it was not, the next lines fail
        // with a NullPointerException.
        ShadowActivity.IntentForResult screen = shadowOf(mActivity).getNextStartedActivityForResult();
        // A cancelled sign-in returns RESULT_CANCELED with no data. A successful one returns the
        // account id and the display name "Name " plus that id.
        Intent data = cancel ? null : new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, playerId).putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Name " + playerId);
        shadowOf(mActivity).receiveResult(screen.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        // Lets the posted result handling finish before the signing-in flag is checked again.
        Host.idle();
        assertFalse(mSocial.isScoringSigningIn());
    }

    private DTSocialScoresGoogle scores()
    {
        return ReflectionHelpers.getField(mSocial, "mDTSocialScores");
    }

    /** The steps that the games server holds for the signed-in player. */
    private int serverSteps(String achievementId)
    {
        // Loads with a forced reload for the current account and returns the current steps of the
        // matching achievement, or -1 when the id is not in the buffer.
        AchievementBuffer buffer = Games.getAchievementsClient(mActivity, mSocial.getAccount()).load(true).getResult().get();
        for (int i = 0; i < buffer.getCount(); i++)
        {
            if (buffer.get(i).getAchievementId().equals(achievementId)) return buffer.get(i).getCurrentSteps();
        }
        return -1;
    }

    @Test
    public void userSignInTellsNativeCodeOnceAndKeepsThePlayer()
    {
        assertTrue(mSocial.isScoringSupported());
        signIn("p1", true);
        // A cancelled screen leaves the player signed out.
        assertFalse(mSocial.isScoringSignedIn());

        signIn("p1", false);
        assertTrue(mSocial.isScoringSignedIn());
        assertEquals("p1", mSocial.getScoringCurrentPlayerID());
        assertEquals("Name p1", mSocial.getScoringCurentPlayerDisplayName());
        assertEquals("p1", mSocial.getScoringLastPlayerID());
        Host.frame();
        Host.frame();
        // Two frames pass but nativeScoringSignedIn is counted once, so one sign-in is reported
        // once.
        assertEquals(1, count("nativeScoringSignedIn"));

        mSocial.scoringSignOut();
        assertFalse(mSocial.isScoringSignedIn());
        // The player id survives sign-out.
        assertEquals("p1", mSocial.getScoringCurrentPlayerID());
        // A later start does not sign the player back in after a user sign-out.
        mSocial.start(mActivity);
        Host.idle();
        assertFalse(mSocial.isScoringSignedIn());
    }

    @Test
    public void scoringIsUnsupportedWithoutTheAppId()
    {
        // Removing the games app id and then resuming makes scoring unsupported, so the id is
        // checked at resume.
        DCCore.getInstance().getMetadataBundle().remove("com.google.android.gms.games.APP_ID");
        mSocial.resume(mActivity);
        assertFalse(mSocial.isScoringSupported());
    }

    @Test
    public void withoutPlayServicesScoresAreKeptLocallyAndNothingIsShown()
    {
        Host.reset();
        GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_MISSING);
        // A fresh activity is built after Play Services is marked missing.
        mActivity = Host.build();
        Host.finishInitialisation();
        mSocial = (DMSocialServicesGoogle)DCCore.getInstance().getDMSocialServices();
        assertFalse(mSocial.isScoringSupported());

        DTSocialScoresGoogle scores = scores();
        scores.submitLeaderboardScore("season_points", 300);
        // With no services, the score is still kept and read back locally.
        assertEquals(300, scores.getLeaderboardScore("season_points"));
        scores.showAchievements();
        scores.showLeaderboards();
        scores.showLeaderboard("season_points");
        Host.idle();
        // None of the three show calls started an activity.
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
        assertFalse(mSocial.isScoringSignedIn());
    }

    @Test
    public void achievementProgressSendsOnlyTheDifference()
    {
        signIn("p2", false);
        DTSocialScoresGoogle scores = scores();
        scores.setAchievementProgress("steps", 35);
        scores.setAchievementProgress("steps", 50);
        scores.setAchievementProgress("steps", 20);
        // Progress is a percentage of the step total: with 10 steps, 50 percent puts 5 on the
        // server. The later 20 adds nothing and the cached value stays 50, so progress never goes
        // back.
        assertEquals(5, serverSteps("steps"));
        assertEquals(50, scores.getAchievementProgress("steps"));
        scores.setAchievementProgress("steps", 150);
        // 150 percent is capped at 100.
        assertEquals(100, scores.getAchievementProgress("steps"));

        scores.setAchievementProgress("trophy", 99);
        // A standard achievement below 100 percent is not reported.
        assertEquals(0, serverSteps("trophy"));
        scores.completeAchievement("trophy");
        // completeAchievement unlocks it (one step), and its progress then reads 100.
        assertEquals(1, serverSteps("trophy"));
        assertEquals(100, scores.getAchievementProgress("trophy"));
    }

    @Test
    public void syncSubmitsLocalProgressTheServerLacksAndTheCacheIsPerPlayer()
    {
        DTSocialScoresGoogle scores = scores();
        scores.setAchievementProgress("steps", 50);
        scores.setAchievementProgress("unlisted", 30);
        signIn("p3", false);
        // Progress set while signed out is synced at sign-in: 50 percent of 10 steps gives 5.
        assertEquals(5, serverSteps("steps"));
        // "unlisted" is not defined on the server but stays in the local cache at 30.
        assertEquals(30, scores.getAchievementProgress("unlisted"));

        Map<?, ?> cache = ReflectionHelpers.getField(new DTSocialScoresGoogle(mSocial), "mLocalAchievements");
        // A fresh instance sees the synced entry with 5 steps, so the cache outlives the object.
        assertEquals(5, ((DTSocialScores.AchievementProgress)cache.get("steps")).mCurrentStep);

        mSocial.scoringSignOut();
        signIn("p4", false);
        cache = ReflectionHelpers.getField(new DTSocialScoresGoogle(mSocial), "mLocalAchievements");
        // After switching to p4, a fresh instance no longer has p3's "unlisted" entry.
        assertFalse(cache.containsKey("unlisted"));

        // Local steps ahead of the server, in a step total that does not divide a hundred.
        scores.setAchievementProgress("thirds", 34);
        DTSocialScores.AchievementProgress local = ReflectionHelpers.<Map<String, DTSocialScores.AchievementProgress>>getField(scores, "mLocalAchievements").get("thirds");
        // The cached step count is forced to 2, ahead of the server, before syncing.
        local.mCurrentStep = 2;
        scores.syncAchievements();
        Host.idle();
        // Sync raises the server to the local step count.
        assertEquals(2, serverSteps("thirds"));
    }

    @Test
    public void leaderboardScoresAreKeptAndSentWhenSignedIn()
    {
        DTSocialScoresGoogle scores = scores();
        scores.submitLeaderboardScore("league", 70);
        signIn("p5", false);
        scores.submitLeaderboardScore("league", 100);
        scores.submitLeaderboardScore("league", 80);
        // The kept score is the best one, not the latest.
        assertEquals(100, scores.getLeaderboardScore("league"));
        assertEquals(100, new DTSocialScoresGoogle(mSocial).getLeaderboardScore("league"));
        // The 70 set before sign-in is absent from p5's server list; 80 is still sent even though
        // it is below the best.
        assertEquals(Arrays.asList(100L, 80L), LeaderboardsClient.submittedScores("p5", "league"));

        scores.showLeaderboards();
        Host.idle();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());
        scores.showLeaderboard("league");
        Host.idle();
        ShadowActivity.IntentForResult one = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals("league", one.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        // A single leaderboard opens with its id in an extra and request code 9002.
        assertEquals(9002, one.requestCode);
        scores.showAchievements();
        Host.idle();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());
    }
}
