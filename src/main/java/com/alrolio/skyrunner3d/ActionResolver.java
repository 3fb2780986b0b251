/*
 * Declares the platform-side services the game calls: sign-in, score and achievement submission,
 * leaderboard display, and loading and showing interstitial ads.
 */
package com.alrolio.skyrunner3d;

public interface ActionResolver {
  boolean isSignedInGPGS();
  void submitScoreGPGS(int score);
  void unlockAchievementGPGS(String achievementId);
  void getAchievementsGPGS();
  void showLeaderboardGPGS();
  void showLeaderboardOnSignIn();
  void loadInterstitial();
  void showInterstitial();
  void signIn();
}
