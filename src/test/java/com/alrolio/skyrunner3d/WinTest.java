/*
 * Drives whole races through the game harness to check winning and restarting. The static win
 * helper starts a race and, inside a polling wait, keeps burning the track and holding the ball
 * above the newest plank until the finish is laid. It then parks the ball in the finish detector.
 * The tests read the screen's state fields, the race clock and the action resolver's call log to
 * confirm one score submission, the shown time, the leaderboard contents and that restarting gives
 * a fresh track from either result screen.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static com.alrolio.skyrunner3d.GameHarness.entities;
import static com.alrolio.skyrunner3d.GameHarness.field;
import static com.alrolio.skyrunner3d.GameHarness.player;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 8 and 9: winning a race, and racing again from either result screen. */
class WinTest {
    /**
     * Starts a race and burns the whole track from under a ball held high above it, until the
     * finish gate stands above plank 256; then moves the ball into the gate.
     */
    static void win(GameHarness game) {
        game.tap("mainStart");
        // Each pass that finds the track short burns every track plank except index 0 by a
        // collision with the ball. It then sets the ball 60 units above the newest plank with zero
        // velocity, so it stays clear of the burning track while more planks are laid.
        game.waitUntil("the finish is laid", 60, () -> {
            PhysicalPlank last = GameHarness.lastPlank();
            if (last.getIndex() >= Racing.RACE_DIST) return true;
            FireBall ball = player();
            for (PhysicalPlank plank : entities(PhysicalPlank.class))
                if (plank.getIndex() > 0) plank.onCollideByPlayer(ball);
            ball.setTransform(new Matrix4().setToTranslation(last.getTransform().getTranslation(new Vector3()).add(0, 60, 0)));
            ball.getPhysicalBody().setLinearVelocity(Vector3.Zero);
            return false;
        });
        game.run(() -> {
            Detector finish = entities(Detector.class).get(0);
            Vector3 gate = finish.transform.getTranslation(new Vector3());
            Vector3 plank = GameHarness.lastPlank().getTransform().getTranslation(new Vector3());
            assertEquals(Racing.RACE_DIST, GameHarness.lastPlank().getIndex());
            // The finish gate must stand exactly 0.875 from plank RACE_DIST and above it before
            // the ball is placed on the gate's transform and stopped.
            assertEquals(0.875f, gate.dst(plank), 1e-3f);
            assertTrue(gate.y > plank.y);
            player().setTransform(finish.transform);
            player().getPhysicalBody().setLinearVelocity(Vector3.Zero);
        });
    }

    @Test
    void touchingTheFinishWinsSubmitsTheTimeOnceAndShowsIt() throws Exception {
        try (GameHarness game = new GameHarness()) {
            game.tap("leaderboard"); // signs in
            win(game);
            GameScreen screen = (GameScreen) game.screen();
            game.waitUntil("the race is won", 5, () -> field(screen, "currentState") == field(screen, "stateSucceeded"));
            // Taken when the winning state is seen; the assertion below requires more than 2.8
            // seconds to pass before the success screen appears.
            long won = System.nanoTime();
            int time = game.gl(() -> game.racing().getRacingTimeMilliseconds());
            game.waitUntil("the success screen", 10, () -> game.screen() instanceof SuccessScreen);
            assertTrue((System.nanoTime() - won) / 1e9 > 2.8);
            // Filtering the call log to submissions shows the time went out exactly once and
            // equals the race clock read at the win.
            List<String> submitted = game.actionResolver.calls.stream()
                    .filter(call -> call.startsWith("submitScoreGPGS")).collect(Collectors.toList());
            assertEquals(List.of("submitScoreGPGS " + time), submitted);
            assertEquals(List.of(Utils.milliseconds2String(time)), game.gl(GameHarness::labels));

            game.tap("leaderboard");
            List<String> calls = game.actionResolver.calls;
            // The leaderboard call logs the submitted times sorted; with one submission the list
            // is just that time.
            assertEquals("showLeaderboardGPGS [" + time + "]", calls.get(calls.size() - 1));

            game.hostKey(Input.Keys.BACK);
            game.frames(1);
            assertInstanceOf(MainScreen.class, game.screen());
        }
    }

    private static void assertFreshRace(GameHarness game) {
        assertInstanceOf(GameScreen.class, game.screen());
        game.run(() -> {
            // A fresh race has a clock under one second, a track reset to its initial static
            // planks and no ice balls.
            assertTrue(game.racing().getRacingTimeMilliseconds() < 1000);
            assertEquals(Racing.staticPlanksCapacity, GameHarness.lastPlank().getIndex());
            assertTrue(entities(IceBall.class).isEmpty());
        });
    }

    @Test
    void restartRacesAgainOnAFreshTrackFromBothResultScreens() throws Exception {
        try (GameHarness game = new GameHarness()) {
            game.cancelledRace();
            game.tap("restart");
            assertFreshRace(game);

            game.cancel();
            game.hostKey(Input.Keys.BACK);
            game.frames(1);
            win(game);
            game.waitUntil("the success screen", 10, () -> game.screen() instanceof SuccessScreen);
            game.tap("restart");
            assertFreshRace(game);
            // Restarting from the success screen also loads an interstitial, which must be the
            // last logged call.
            assertEquals("loadInterstitial", game.actionResolver.calls.get(game.actionResolver.calls.size() - 1));
        }
    }
}
