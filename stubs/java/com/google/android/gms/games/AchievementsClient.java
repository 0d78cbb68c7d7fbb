/*
 * Stand-in for Play Games' AchievementsClient. Achievement states are kept per account id in a
 * static map, so later calls (and later clients for the same account) see them. The achievements
 * screen is an Intent with the marker action SHOW_ACHIEVEMENTS_ACTION that the host answers with an
 * activity result.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    public static final String SHOW_ACHIEVEMENTS_ACTION = "stub.google.games.SHOW_ACHIEVEMENTS";

    private static final Map<String, Map<String, Achievement>> ACHIEVEMENTS = new HashMap<String, Map<String, Achievement>>();

    private static final class Achievement {
        boolean revealed;
        boolean unlocked;
        int steps;
    }

    private final String accountId;

    AchievementsClient(GoogleSignInAccount account) {
        this.accountId = account.getId();
    }

    private Achievement get(String id) {
        synchronized (ACHIEVEMENTS) {
            Map<String, Achievement> byId = ACHIEVEMENTS.get(accountId);
            if (byId == null) {
                byId = new HashMap<String, Achievement>();
                ACHIEVEMENTS.put(accountId, byId);
            }
            Achievement a = byId.get(id);
            if (a == null) {
                a = new Achievement();
                byId.put(id, a);
            }
            return a;
        }
    }

    public void reveal(String id) {
        get(id).revealed = true;
    }

    public Task<Void> revealImmediate(String id) {
        reveal(id);
        return Tasks.forResult(null);
    }

    public void unlock(String id) {
        Achievement a = get(id);
        a.revealed = true;
        a.unlocked = true;
    }

    public Task<Void> unlockImmediate(String id) {
        unlock(id);
        return Tasks.forResult(null);
    }

    public void increment(String id, int numSteps) {
        Achievement a = get(id);
        a.revealed = true;
        a.steps += numSteps;
    }

    /** The stand-in knows no step totals, so an increment never unlocks: the answer is false. */
    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        increment(id, numSteps);
        return Tasks.forResult(Boolean.FALSE);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(SHOW_ACHIEVEMENTS_ACTION));
    }
}
