/*
 * Exercises the menus in a live window through GameHarness: quitting and cancelling with BACK,
 * keeping the mute setting across restarts, the sign-in order of the leaderboard button, and
 * resizing. Input reaches the menus either as a real mouse click through tap or as a key handed
 * straight to the input processor through hostKey, and every check on game state runs on the GL
 * thread through gl or run.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Stage;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;

import static com.alrolio.skyrunner3d.GameHarness.field;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 10, 11, 12 and 14: the BACK key, muting, the leaderboard and resizing. */
class MenuTest {
    @Test
    void backQuitsFromTheMainMenu() throws Exception {
        // No try-with-resources here: BACK ends the game by itself, and the later close only joins
        // the finished thread and rethrows any failure it recorded.
        GameHarness game = new GameHarness();
        game.hostKey(Input.Keys.BACK);
        assertTrue(game.ended());
        game.close();
        // The game's disposal must have cleared the shared physics world.
        assertNull(Singleton.physicalWorld);
    }

    @Test
    void backCancelsARaceAsAFailureAndReturnsFromTheFailureScreen() throws Exception {
        try (GameHarness game = new GameHarness()) {
            game.cancelledRace();
            game.hostKey(Input.Keys.BACK);
            game.frames(1);
            assertInstanceOf(MainScreen.class, game.screen());
        }
    }

    private static boolean audioChecked(GameHarness game) {
        return game.gl(() -> game.button("audio").isChecked());
    }

    @Test
    void muteIsSavedOnExitAndReadAtTheNextStart() throws Exception {
        // Deleting the saved preferences, kept under the harness's target/test-prefs folder, makes
        // the first start unmuted whatever earlier runs left behind.
        new File("target/test-prefs/com.alrolio.skyrunner3d.gameSetting").delete();
        try (GameHarness game = new GameHarness()) {
            assertFalse(audioChecked(game));
            game.tap("audio");
            assertTrue(audioChecked(game));
            assertEquals(0f, Singleton.gameSetting.getAudioVolume());
        }
        // The second start must read the mute saved when the first one exited; the third start
        // checks that unmuting was saved as well.
        try (GameHarness game = new GameHarness()) {
            assertEquals(0f, Singleton.gameSetting.getAudioVolume());
            assertTrue(audioChecked(game));
            game.tap("audio");
            assertEquals(1f, Singleton.gameSetting.getAudioVolume());
        }
        try (GameHarness game = new GameHarness()) {
            assertFalse(audioChecked(game));
        }
    }

    @Test
    void leaderboardSignsInFirstThenShows() throws Exception {
        try (GameHarness game = new GameHarness()) {
            game.tap("leaderboard");
            // Not yet signed in, the first tap asks to show the leaderboard on sign-in, signs in,
            // then shows it; the second tap, already signed in, adds only one show call.
            assertEquals(List.of("showLeaderboardOnSignIn", "signIn", "showLeaderboardGPGS []"), game.actionResolver.calls);
            game.tap("leaderboard");
            assertEquals(4, game.actionResolver.calls.size());
            assertEquals("showLeaderboardGPGS []", game.actionResolver.calls.get(3));
        }
    }

    private static void assertFills(GameHarness game, int width, int height) {
        game.run(() -> Gdx.graphics.setWindowedMode(width, height));
        // The new size may not be reported at once, so the test waits for Gdx.graphics to report
        // it and then draws two frames before checking the screens.
        game.waitUntil("the window resized", 10, () -> Gdx.graphics.getWidth() == width && Gdx.graphics.getHeight() == height);
        game.frames(2);
        game.run(() -> {
            Stage menu = GameHarness.stage();
            assertEquals(width, menu.getRoot().getChildren().first().getWidth());
            assertEquals(height, menu.getRoot().getChildren().first().getHeight());
            for (String name : new String[]{"failureScreen", "successScreen"}) {
                Stage stage = field(field(game.game, name), "stage");
                assertEquals(width, stage.getViewport().getScreenWidth());
                assertEquals(height, stage.getViewport().getScreenHeight());
            }
            Matrix4 hud = field(field(game.game, "gameScreen"), "mat4");
            assertArrayEquals(new Matrix4().setToOrtho2D(0, 0, width, height).val, hud.val);
            PerspectiveCamera camera = field(game.racing(), "camera");
            float shortSide = Math.min(width, height);
            // The shorter side spans 3 world units: at 800 by 600 the camera sees 4 by 3, at 480
            // by 640 it sees 3 by 4.
            assertEquals(3f * width / shortSide, camera.viewportWidth, 1e-4f);
            assertEquals(3f * height / shortSide, camera.viewportHeight, 1e-4f);
        });
    }

    @Test
    void resizingKeepsTheCameraHudAndMenusFillingTheWindow() throws Exception {
        try (GameHarness game = new GameHarness()) {
            assertFills(game, 800, 600);
            // A portrait size checks that the short side, now the width, still sets the camera's
            // scale.
            assertFills(game, 480, 640);
        }
    }
}
