package com.alrolio.skyrunner3d;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.*;

class StartTest {
    @Test
    void startsOnTheMainMenuOverTheTrackAndDisposesAllOnClose() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(5);
        assertInstanceOf(MainScreen.class, game.screen());
        game.run(() -> {
            assertSame(GameHarness.field(game.screen(), "stage"), GameHarness.stage());
            game.button("mainStart");
            game.button("audio");
            game.button("leaderboard");
            // The track stands behind the menu: 64 track planks and 8 for falling in the world, the ball above the first.
            assertEquals(72, GameHarness.entities(PhysicalPlank.class).size());
            assertNotNull(GameHarness.player());
        });
        // What the window's close button does.
        game.run(() -> GLFW.glfwSetWindowShouldClose(GameHarness.lwjglWindow().getWindowHandle(), true));
        assertTrue(game.ended());
        game.close();
        assertNull(Singleton.physicalWorld);
        assertNull(Singleton.plankScene);
        assertNull(Singleton.gameSetting);
    }
}
