/*
 * Plays real races started from the main menu and checks what happens as wall-clock time passes:
 * the race clock, steering by keys and by dragging, planks burning and moving to the far end of
 * the track, ice balls, and failing off the side. Each test taps the start button, sends input
 * through the harness, and waits with a time limit for the effect to show in the physics world or
 * in what is drawn. Helpers read the player's body, its drawn transform and the dark pixels of the
 * shadow map, all on the GL thread.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.List;

import static com.alrolio.skyrunner3d.GameHarness.entities;
import static com.alrolio.skyrunner3d.GameHarness.field;
import static com.alrolio.skyrunner3d.GameHarness.player;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 2 to 7: a race started from the main menu, steered, burning, with ice balls, failing. */
class RaceTest {
    /**
     * A copy, so the value read on the GL thread stays as it was at that moment.
     */
    private static Vector3 velocity() {
        return player().getPhysicalBody().getLinearVelocity().cpy();
    }

    /** Where the ball is drawn, which follows the physics through its MotionState. */
    private static float drawnX() {
        return player().getTransform().val[Matrix4.M03];
    }

    /** Draws the scene and counts the dark pixels of the light's shadow map. */
    private static int shadowPixels(Racing racing) {
        // Draws one scene with zero time and no force before the shadow map is read.
        racing.renderScene(0, Vector3.Zero);
        Pixmap shadow = GameHarness.shadowMap(racing);
        int dark = 0;
        // The scan covers a fixed 512 by 512 area and counts pixels whose top byte is below 0x40.
        for (int y = 0; y < 512; y++)
            for (int x = 0; x < 512; x++)
                if ((shadow.getPixel(x, y) >>> 24) < 0x40) dark++;
        return dark;
    }

    @Test
    void startButtonBeginsARaceWhoseClockRuns() throws Exception {
        try (GameHarness game = new GameHarness()) {
            game.tap("mainStart");
            assertInstanceOf(GameScreen.class, game.screen());
            // Starting a race asks the action resolver only to load an interstitial.
            assertEquals(List.of("loadInterstitial"), game.actionResolver.calls);
            int start = game.gl(() -> game.racing().getRacingTimeMilliseconds());
            // More than 500 ms of race time within 5 s of wall time shows that the clock advances.
            game.waitUntil("the clock runs", 5, () -> game.racing().getRacingTimeMilliseconds() > start + 500);
        }
    }

    @Test
    void arrowKeysPushTheBallAndTwoKeysAreNoStrongerThanOne() throws Exception {
        try (GameHarness game = new GameHarness()) {
            game.tap("mainStart");
            float startX = game.gl(RaceTest::drawnX);
            game.key(GLFW.GLFW_KEY_RIGHT, true);
            // RIGHT and UP together give +x and -z; the sum is cut to length 2.125 instead of
            // reaching 2.125 on each axis.
            game.key(GLFW.GLFW_KEY_UP, true);
            game.frames(2);
            Vector3 force = game.gl(() -> game.controller.getForce().cpy());
            assertEquals(2.125f, force.len(), 1e-4f);
            assertTrue(force.x > 0 && force.z < 0, force.toString());
            // Checks the drawn transform rather than the body, so the link from physics to drawing
            // is tested too.
            game.waitUntil("the ball is pushed right", 5, () -> drawnX() > startX + 0.5f);
        }
    }

    @Test
    void draggingPushesTheBallWithFullForceAtAQuarterOfTheHeight() throws Exception {
        try (GameHarness game = new GameHarness(new TouchscreenForceController())) {
            game.tap("mainStart");
            float startX = game.gl(RaceTest::drawnX);
            game.move(100, 240);
            game.press(true);
            game.frames(2);
            // The first pressed frames only set the anchor, so no force is applied yet.
            assertEquals(Vector3.Zero, game.gl(() -> game.controller.getForce().cpy()));
            // 480 / 4 = 120 pixels to the right is full force.
            game.move(220, 240);
            game.frames(2);
            Vector3 force = game.gl(() -> game.controller.getForce().cpy());
            assertTrue(force.epsilonEquals(2.125f, 0, 0, 1e-4f), force.toString());
            game.waitUntil("the ball is pushed right", 5, () -> drawnX() > startX + 0.5f);
            game.press(false);
            game.frames(2);
            // Releasing the button drops the force back to zero.
            assertEquals(Vector3.Zero, game.gl(() -> game.controller.getForce().cpy()));
        }
    }

    @Test
    void touchedPlanksBurnBreakAndFallWhileTheTrackGrows() throws Exception {
        try (GameHarness game = new GameHarness()) {
            game.tap("mainStart");
            game.waitUntil("a plank burns", 10, () -> PhysicalPlank.getLastBurningPlank() != null);
            // The wall time when burning was first seen, compared below with the time the track
            // grows.
            long lit = System.nanoTime();
            // Plank and progress read between the same two frames, as the ring shows them.
            game.run(() -> assertEquals((PhysicalPlank.getLastBurningPlank().getIndex() + 1) / 256f,
                    game.racing().getProgress(), 1e-6f));
            // Once broken, the oldest plank moves on to the far end of the track.
            game.waitUntil("the track grows", 5, () -> GameHarness.lastPlank().getIndex() > 64);
            // The wait from first burn to growth, in seconds, must fall between 1.2 and 4, which
            // brackets the plank endurance checked in GameRulesTest.
            double burnt = (System.nanoTime() - lit) / 1e9;
            assertTrue(burnt > 1.2 && burnt < 4, "burnt for " + burnt + " s");
            game.run(() -> {
                PhysicalPlank last = GameHarness.lastPlank();
                PhysicalPlank before = entities(PhysicalPlank.class).stream()
                        .filter(p -> p.getIndex() == last.getIndex() - 1).findFirst().orElseThrow();
                Vector3 a = last.getTransform().getTranslation(new Vector3());
                // The newest plank must sit Map.dplank from the one before it, within 0.2.
                assertEquals(Map.dplank, a.dst(before.getTransform().getTranslation(new Vector3())), 0.2f);
            });
            // A dynamic plank takes the broken plank's place and falls away.
            PhysicalPlank falling = game.gl(() -> entities(PhysicalPlank.class).stream()
                    .filter(p -> p.getIndex() == -1 && p.getState() == PhysicalPlank.STATE_BROKEN).findFirst().orElseThrow());
            // Its height now; the wait below needs it to drop by more than one unit.
            float y = game.gl(falling::getY);
            game.waitUntil("the broken plank falls", 5, () -> falling.getY() < y - 1);
        }
    }

    @Test
    void iceBallsAreLaunchedAtTheBallEveryThreeSecondsAndClearedOnReset() throws Exception {
        try (GameHarness game = new GameHarness()) {
            // Taken before the tap, so the measured wait includes the whole race so far.
            long start = System.nanoTime();
            game.tap("mainStart");
            game.waitUntil("an ice ball", 10, () -> !entities(IceBall.class).isEmpty());
            // Game time never runs ahead of the clock on the wall.
            assertTrue((System.nanoTime() - start) / 1e9 >= 3);
            // Exactly one ice ball exists at this point.
            assertEquals(1, game.gl(() -> entities(IceBall.class).size()));
            game.run(() -> {
                IceBall ice = entities(IceBall.class).get(0);
                // The body's pose: the drawn transform follows it from the next physics step on.
                Vector3 at = ice.getPhysicalBody().getWorldTransform().getTranslation(new Vector3());
                Vector3 ball = player().getTransform().getTranslation(new Vector3());
                // Ahead of the ball down the track, flying back toward it.
                assertTrue(at.z < ball.z, at + " " + ball);
                // A z speed above 10 means it flies toward +z, where the ball is.
                assertTrue(ice.getPhysicalBody().getLinearVelocity().z > 10);
            });
            // Drawn with its shadow: set beside the fire ball it adds its own dark disc to the
            // light's shadow map, and set in front of the camera it fills the middle of the frame.
            game.run(() -> {
                IceBall ice = entities(IceBall.class).get(0);
                Vector3 ball = player().getTransform().getTranslation(new Vector3());
                // Two units to the side of the fire ball, where its shadow lands in the light's
                // map.
                ice.setTransform(new Matrix4().setToTranslation(ball.add(2, 0, 0)));
                int shadows = shadowPixels(game.racing());
                // Then far below the scene, to count the pixels without it; more than 100 extra
                // dark pixels show that it cast a shadow.
                ice.setTransform(new Matrix4().setToTranslation(0, -1000, 0));
                assertTrue(shadows > shadowPixels(game.racing()) + 100);

                PerspectiveCamera camera = field(game.racing(), "camera");
                // Two units straight ahead of the camera, so it covers the middle pixel (320, 240)
                // of the 640 by 480 window.
                ice.setTransform(new Matrix4().setToTranslation(camera.position.cpy().mulAdd(camera.direction, 2)));
                game.racing().renderScene(0, Vector3.Zero);
                Color middle = new Color(GameHarness.frame().getPixel(320, 240));
                // Blue above red in that pixel is taken as the ice ball's colour.
                assertTrue(middle.b > middle.r, "ice " + middle);
            });
            game.cancel();
            // Cancelling the race must clear every ice ball.
            assertTrue(game.gl(() -> entities(IceBall.class).isEmpty()));
        }
    }

    @Test
    void fallingOffTheTrackFailsFadesToBlackAndOpensTheFailureScreen() throws Exception {
        try (GameHarness game = new GameHarness()) {
            game.tap("mainStart");
            GameScreen screen = (GameScreen) game.screen();
            // Holding LEFT steers the ball off the side of the track.
            game.key(GLFW.GLFW_KEY_LEFT, true);
            game.waitUntil("the race fails", 20, () -> field(screen, "currentState") == field(screen, "stateFailed"));
            long failed = System.nanoTime();
            game.run(() -> {
                PhysicalPlank last = PhysicalPlank.getLastBurningPlank();
                // Read as (a last burning plank exists and the ball is below it) or the ball falls
                // faster than 15 units per second, either one counting as a fall.
                assertTrue(last != null && player().getY() < last.getY() || velocity().y < -15);
            });
            game.waitUntil("the failure screen", 10, () -> game.screen() instanceof FailureScreen);
            // More than 2.8 s of fade to black must pass between failing and the failure screen.
            assertTrue((System.nanoTime() - failed) / 1e9 > 2.8);
            // Failing shows the interstitial that was loaded when the race started.
            assertEquals(List.of("loadInterstitial", "showInterstitial"), game.actionResolver.calls);
            game.run(() -> {
                // button throws when no restart button exists, so the call itself is the check.
                game.button("restart");
                assertEquals(List.of("YOU FAILED!"), GameHarness.labels());
            });
        }
    }
}
