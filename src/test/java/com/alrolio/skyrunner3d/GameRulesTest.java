/*
 * Checks game rules inside a live game window, each test opening its own GameHarness and closing
 * it through try-with-resources: how a plank moves between states, that a race reports failure
 * only once, and that both force controllers cap the push at 2.125. The plank and race tests call
 * game objects directly on the GL thread through run and gl, stepping them with chosen time steps
 * instead of waiting for frames. The force test sends real key events and mouse moves through the
 * harness, then updates a fresh controller by hand so each reading follows the input just given.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static com.alrolio.skyrunner3d.GameHarness.player;
import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on, run inside the game's window: planks, outcomes and force caps. */
class GameRulesTest {
    @Test
    void plankBurnsOnTouchBreaksAfterItsEnduranceAndIsProtectedAtFirst() throws Exception {
        try (GameHarness game = new GameHarness()) {
            game.run(() -> {
                FireBall ball = player();
                // The burning state is static and shared by every plank, so it is cleared first;
                // otherwise planks of the harness's own track could already have set the last
                // burning or broken index.
                PhysicalPlank.resetBurningState();
                PhysicalPlank plank = new PhysicalPlank(PhysicalPlank.TYPE_STATIC);
                plank.activate(new Matrix4(), PhysicalPlank.STATE_NORMAL, 100);
                plank.onCollideByPlayer(ball);
                assertEquals(PhysicalPlank.STATE_BURNING, plank.getState());
                assertTrue(ball.getIsRollingOnPlank());
                assertSame(plank, PhysicalPlank.getLastBurningPlank());
                assertEquals(100, PhysicalPlank.getLastBurningIndex());
                // After 1.3 s of burning the plank still stands, and 0.03 s more breaks it, so the
                // endurance is pinned between 1.3 and 1.33 s; until then the last broken index
                // stays -1.
                plank.update(1.3f);
                assertEquals(PhysicalPlank.STATE_BURNING, plank.getState());
                assertEquals(-1, PhysicalPlank.getLastBrokenIndex());
                plank.update(0.03f);
                assertEquals(PhysicalPlank.STATE_BROKEN, plank.getState());
                assertEquals(100, PhysicalPlank.getLastBrokenIndex());

                // A new plank is protected for a second, then catches fire.
                PhysicalPlank next = new PhysicalPlank(PhysicalPlank.TYPE_STATIC);
                next.activate(new Matrix4(), PhysicalPlank.STATE_PROTECTED, 101);
                next.onCollideByPlayer(ball);
                next.update(1.0f);
                assertEquals(PhysicalPlank.STATE_PROTECTED, next.getState());
                // The protection ends between 1.0 and 1.01 s; a second touch is needed because the
                // first one came while the plank was still protected.
                next.update(0.01f);
                next.onCollideByPlayer(ball);
                assertEquals(PhysicalPlank.STATE_BURNING, next.getState());
                assertEquals(101, PhysicalPlank.getLastBurningIndex());

                // An older plank catching fire later does not move the last burning plank back.
                plank.activate(new Matrix4(), PhysicalPlank.STATE_NORMAL, 99);
                // Plank 99 now burns after plank 101 did, yet the lower index must not replace 101
                // as the last burning plank.
                plank.onCollideByPlayer(ball);
                assertSame(next, PhysicalPlank.getLastBurningPlank());

                // A broken plank that has fallen far enough leaves the game.
                plank.activate(new Matrix4().setToTranslation(0, -600, 0), PhysicalPlank.STATE_BROKEN, 99);
                // With only 0.01 s to fall, the test expects the start depth of 600 below the
                // origin alone to take the plank out.
                plank.update(0.01f);
                assertEquals(PhysicalPlank.STATE_INACTIVE, plank.getState());
            });
        }
    }

    @Test
    void aFailureIsReportedOncePerRace() throws Exception {
        try (GameHarness game = new GameHarness()) {
            // One-element arrays let the anonymous class count calls, since it can only capture
            // effectively final locals.
            int[] failures = {0};
            int[] successes = {0};
            // A fresh Racing, separate from the game's own, is built on the GL thread through gl;
            // overriding the two outcome callbacks turns them into counters.
            Racing racing = game.gl(() -> new Racing() {
                @Override
                public void onSucceeded(int time) { successes[0]++; }

                @Override
                public void onFailed() { failures[0]++; }
            });
            // Pushed off the side of the track, the ball falls; the race keeps running after that.
            game.run(() -> {
                // 600 steps of 1/60 s make ten seconds of race time under a sideways force of 20,
                // far above the 2.125 cap of either controller, so the ball leaves the track early
                // and the remaining frames show that no second failure is reported.
                for (int frame = 0; frame < 600; frame++) racing.render(1f / 60, new Vector3(-20, 0, 0));
            });
            assertEquals(1, failures[0]);
            assertEquals(0, successes[0]);
        }
    }

    @Test
    void bothControllersCapTheForceAt2125() throws Exception {
        try (GameHarness game = new GameHarness()) {
            // This controller is not the game's, so its update is called by hand right after each
            // key event and reads exactly the keys held at that moment.
            KeyboardForceController keyboard = new KeyboardForceController();
            game.key(GLFW.GLFW_KEY_LEFT, true);
            game.run(() -> {
                keyboard.update(0);
                assertEquals(new Vector3(-2.125f, 0, 0), keyboard.getForce());
            });
            // RIGHT is pressed while LEFT is still held, and the two opposite keys cancel to zero.
            game.key(GLFW.GLFW_KEY_RIGHT, true);
            game.run(() -> {
                keyboard.update(0);
                assertEquals(Vector3.Zero, keyboard.getForce());
            });
            game.key(GLFW.GLFW_KEY_LEFT, false);
            // With LEFT released, RIGHT and DOWN are held: the diagonal is cut to length 2.125, so
            // each component is about 2.125 / sqrt 2 ≈ 1.503, both positive.
            game.key(GLFW.GLFW_KEY_DOWN, true);
            game.run(() -> {
                keyboard.update(0);
                assertEquals(2.125f, keyboard.getForce().len(), 1e-5f);
                assertEquals(keyboard.getForce().x, keyboard.getForce().z, 1e-5f);
            });

            TouchscreenForceController touch = new TouchscreenForceController();
            // The press at (300, 200) sets the anchor that later moves are measured from.
            game.move(300, 200);
            game.press(true);
            game.run(() -> {
                touch.update(0); // the first touched frame anchors
                assertEquals(Vector3.Zero, touch.getForce());
            });
            // An eighth of the 480 pixel height is half force; far beyond a quarter stays capped.
            game.move(300, 260);
            // The drag is 60 pixels straight down, which pushes along +z.
            game.run(() -> {
                touch.update(0);
                assertTrue(touch.getForce().epsilonEquals(0, 0, 1.0625f, 1e-4f), touch.getForce().toString());
            });
            // From the anchor this is 200 pixels left and 200 up, both beyond the 120 pixels of a
            // quarter height, so the force is capped at length 2.125 with equal, negative x and z.
            game.move(100, 0);
            game.run(() -> {
                touch.update(0);
                assertEquals(2.125f, touch.getForce().len(), 1e-4f);
                assertEquals(touch.getForce().x, touch.getForce().z, 1e-4f);
            });
            game.press(false);
            // One update with the button up comes between the two touches, so the next press
            // starts a new touch instead of continuing this one.
            game.run(() -> touch.update(0));
            game.move(500, 400);
            game.press(true);
            game.run(() -> {
                touch.update(0); // a new touch anchors afresh
                assertEquals(Vector3.Zero, touch.getForce());
            });
            game.press(false);
        }
    }
}
