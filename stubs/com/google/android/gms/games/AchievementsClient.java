// Stand-in for Play Games' achievements client and the games server behind it: the game's
// achievements exist only where a test's own call defines them, and each player's progress is
// kept in memory.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AchievementsClient
{
    private static final Map<String, int[]> sDefinitions = new LinkedHashMap<>();
    private static final Map<String, Map<String, Integer>> sSteps = new HashMap<>();

    private final Map<String, Integer> mSteps;

    AchievementsClient(String playerId)
    {
        mSteps = sSteps.computeIfAbsent(playerId, id -> new HashMap<>());
    }

    /** For tests: defines an achievement of the game. */
    public static void define(String id, int type, int totalSteps)
    {
        sDefinitions.put(id, new int[] {type, type == Achievement.TYPE_STANDARD ? 1 : totalSteps});
    }

    /**
     * forceReload is ignored and each load reads the current in-memory progress, while Play Games
     * may answer from its cache unless a reload is forced.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload)
    {
        List<Achievement> achievements = new ArrayList<>();
        for (Map.Entry<String, int[]> entry : sDefinitions.entrySet())
        {
            int[] definition = entry.getValue();
            achievements.add(new Achievement(entry.getKey(), definition[0], steps(entry.getKey()), definition[1]));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }

    public Task<Void> unlockImmediate(String id)
    {
        if (!sDefinitions.containsKey(id))
        {
            return Tasks.forException(new IllegalArgumentException("Unknown achievement " + id));
        }
        mSteps.put(id, sDefinitions.get(id)[1]);
        return Tasks.forResult(null);
    }

    /**
     * Takes any numSteps, even zero or a negative count that lowers progress, while Play Games
     * requires more than zero.
     */
    public Task<Boolean> incrementImmediate(String id, int numSteps)
    {
        if (!sDefinitions.containsKey(id) || sDefinitions.get(id)[0] != Achievement.TYPE_INCREMENTAL)
        {
            return Tasks.forException(new IllegalArgumentException("Not an incremental achievement " + id));
        }
        int total = sDefinitions.get(id)[1];
        boolean wasUnlocked = steps(id) >= total;
        mSteps.put(id, Math.min(total, steps(id) + numSteps));
        return Tasks.forResult(!wasUnlocked && steps(id) >= total);
    }

    public Task<Intent> getAchievementsIntent()
    {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    private int steps(String id)
    {
        return mSteps.getOrDefault(id, 0);
    }
}
