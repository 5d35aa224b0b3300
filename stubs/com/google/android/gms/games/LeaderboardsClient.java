// Stand-in for Play Games' leaderboards client and the games server behind it: each player's
// submitted scores are kept in memory.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient
{
    private static final Map<String, List<Long>> sScores = new HashMap<>();

    private final String mPlayerId;

    LeaderboardsClient(String playerId)
    {
        mPlayerId = playerId;
    }

    public Task<Void> submitScoreImmediate(String leaderboardId, long score)
    {
        submittedScores(mPlayerId, leaderboardId).add(score);
        return Tasks.forResult(null);
    }

    public Task<Intent> getAllLeaderboardsIntent()
    {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId)
    {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
    }

    /** The scores that a player submitted to a leaderboard, oldest first. */
    public static List<Long> submittedScores(String playerId, String leaderboardId)
    {
        return sScores.computeIfAbsent(playerId + "/" + leaderboardId, key -> new ArrayList<>());
    }
}
