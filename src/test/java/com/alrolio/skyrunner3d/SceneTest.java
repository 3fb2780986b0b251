package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector3;
import org.junit.jupiter.api.Test;

import static com.alrolio.skyrunner3d.GameHarness.entities;
import static com.alrolio.skyrunner3d.GameHarness.field;
import static org.junit.jupiter.api.Assertions.*;

/** Job 13: the 3D scene as the shaders draw it, read back from the frame. */
class SceneTest {
    private static Pixmap drawScene(Racing racing) {
        racing.renderScene(0, Vector3.Zero);
        return GameHarness.frame();
    }

    /** Counts the pixels of a burning plank's orange. */
    private static int burning(Pixmap frame) {
        int count = 0;
        Color c = new Color();
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++) {
                Color.rgba8888ToColor(c, frame.getPixel(x, y));
                if (c.r > 0.55f && c.g < 0.45f && c.b < 0.1f) count++;
            }
        return count;
    }

    /** Draws the planks alone over a shadow map of one shade and sums the frame's brightness. */
    private static long planksBrightness(Racing racing, float shade) {
        LightShadow light = field(racing, "lightShadow");
        light.shadowFB.begin();
        Gdx.gl20.glClearColor(shade, shade, shade, 1);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
        light.shadowFB.end();
        Gdx.gl20.glViewport(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
        Gdx.gl20.glClearColor(0, 0, 0, 1);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        Singleton.plankScene.render(field(racing, "camera"), light);
        Pixmap frame = GameHarness.frame();
        long sum = 0;
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++) sum += frame.getPixel(x, y) >>> 24;
        return sum;
    }

    @Test
    void skyTrackFireBallShadowAndBurnAreDrawn() throws Exception {
        try (GameHarness game = new GameHarness()) {
            game.run(() -> {
                Racing racing = game.racing();
                Pixmap frame = drawScene(racing);
                Color c = new Color();
                // The camera looks at the fire ball: its noise colours fill the middle.
                Color.rgba8888ToColor(c, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
                assertTrue(c.r > 0.7f && c.b < 0.35f, "ball " + c);
                // The sky's front side fills the top corner.
                Color.rgba8888ToColor(c, frame.getPixel(2, 2));
                assertTrue(c.b > 0.5f && c.b > c.r, "sky " + c);

                // The light's shadow map holds the ball black at its centre on white.
                Pixmap shadow = GameHarness.shadowMap(racing);
                Color.rgba8888ToColor(c, shadow.getPixel(256, 256));
                assertTrue(c.r < 0.1f, "shadow " + c);
                Color.rgba8888ToColor(c, shadow.getPixel(5, 5));
                assertTrue(c.r > 0.9f, "lit " + c);

                // The planks are darker where the shadow map is dark.
                assertTrue(planksBrightness(racing, 1) > 1.3 * planksBrightness(racing, 0));

                // Burning planks glow.
                int before = burning(frame);
                for (PhysicalPlank plank : entities(PhysicalPlank.class))
                    if (plank.getIndex() > 0) plank.activate(plank.getTransform(), PhysicalPlank.STATE_BROKEN, plank.getIndex());
                int after = burning(drawScene(racing));
                assertTrue(after > before + 1000, before + " -> " + after);
            });
        }
    }
}
