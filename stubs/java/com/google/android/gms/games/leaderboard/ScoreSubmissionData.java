/* Stand-in for Play Games' ScoreSubmissionData: the answer to a submitted score (no members are read). */
package com.google.android.gms.games.leaderboard;

public final class ScoreSubmissionData {
    public ScoreSubmissionData() {
    }
}
