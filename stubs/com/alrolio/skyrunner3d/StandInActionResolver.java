package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Play Games sign-in and leaderboard and for interstitial ads, services
 * that are not rebuilt here. It starts signed out, signs in at once when asked, keeps the
 * submitted times in memory and logs every call instead of showing anything.
 */
public class StandInActionResolver implements ActionResolver {
    /** Every call in the order it came, for the player (and the tests) to read. */
    public final List<String> calls = new ArrayList<>();
    private final List<Integer> times = new ArrayList<>();
    private boolean signedIn = false;
    private boolean leaderboardOnSignIn = false;

    private void log(String call) {
        calls.add(call);
        Gdx.app.log("ActionResolver", call);
    }

    @Override
    public boolean isSignedInGPGS() {
        return signedIn;
    }

    @Override
    public void submitScoreGPGS(int score) {
        times.add(score);
        log("submitScoreGPGS " + score);
    }

    @Override
    public void unlockAchievementGPGS(String achievementId) {
        log("unlockAchievementGPGS " + achievementId);
    }

    @Override
    public void getAchievementsGPGS() {
        log("getAchievementsGPGS");
    }

    @Override
    public void showLeaderboardGPGS() {
        // Best (lowest) time first.
        Collections.sort(times);
        log("showLeaderboardGPGS " + times);
    }

    @Override
    public void showLeaderboardOnSignIn() {
        leaderboardOnSignIn = true;
        log("showLeaderboardOnSignIn");
    }

    @Override
    public void loadInterstitial() {
        log("loadInterstitial");
    }

    @Override
    public void showInterstitial() {
        log("showInterstitial");
    }

    @Override
    public void signIn() {
        signedIn = true;
        log("signIn");
        if (leaderboardOnSignIn) {
            leaderboardOnSignIn = false;
            showLeaderboardGPGS();
        }
    }
}
