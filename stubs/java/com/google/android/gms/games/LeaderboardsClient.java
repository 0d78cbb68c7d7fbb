/*
 * Stand-in for Play Games' LeaderboardsClient. Each account's best score per leaderboard is kept
 * in a static map. The leaderboards screen is an Intent with the marker action
 * SHOW_LEADERBOARDS_ACTION that the host answers with an activity result.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    public static final String SHOW_LEADERBOARDS_ACTION = "stub.google.games.SHOW_LEADERBOARDS";

    private static final Map<String, Map<String, Long>> BEST_SCORES = new HashMap<String, Map<String, Long>>();

    private final String accountId;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.accountId = account.getId();
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (BEST_SCORES) {
            Map<String, Long> byBoard = BEST_SCORES.get(accountId);
            if (byBoard == null) {
                byBoard = new HashMap<String, Long>();
                BEST_SCORES.put(accountId, byBoard);
            }
            Long best = byBoard.get(leaderboardId);
            // Higher always wins here; Play Games follows each leaderboard's own order, which may
            // prefer lower.
            if (best == null || score > best) {
                byBoard.put(leaderboardId, score);
            }
        }
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        submitScore(leaderboardId, score);
        return Tasks.forResult(new ScoreSubmissionData());
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(SHOW_LEADERBOARDS_ACTION));
    }
}
