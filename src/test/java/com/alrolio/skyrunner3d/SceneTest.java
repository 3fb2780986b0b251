package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import org.junit.jupiter.api.Test;

import java.util.function.Predicate;

import static com.alrolio.skyrunner3d.GameHarness.entities;
import static com.alrolio.skyrunner3d.GameHarness.field;
import static org.junit.jupiter.api.Assertions.*;

/** Job 13: the 3D scene as the shaders draw it, read back from the frame. */
class SceneTest {
    private static Pixmap drawScene(Racing racing) {
        racing.renderScene(0, Vector3.Zero);
        return Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
    }

    private static int count(Pixmap frame, Predicate<Color> test) {
        int count = 0;
        Color c = new Color();
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++) {
                Color.rgba8888ToColor(c, frame.getPixel(x, y));
                if (test.test(c)) count++;
            }
        return count;
    }

    private static int burning(Pixmap frame) {
        return count(frame, c -> c.r > 0.55f && c.g < 0.45f && c.b < 0.1f);
    }

    private static int shaded(Pixmap frame) {
        return count(frame, c -> c.r > 0.1f && c.r < 0.25f && c.g < 0.18f && c.b < 0.09f && c.r > c.b);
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
                LightShadow light = field(racing, "lightShadow");
                light.shadowFB.begin();
                Pixmap shadow = Pixmap.createFromFrameBuffer(0, 0, 512, 512);
                light.shadowFB.end();
                Color.rgba8888ToColor(c, shadow.getPixel(256, 256));
                assertTrue(c.r < 0.1f, "shadow " + c);
                Color.rgba8888ToColor(c, shadow.getPixel(5, 5));
                assertTrue(c.r > 0.9f, "lit " + c);

                // The ball casts its shadow on the planks: set down on the first plank, it darkens
                // the wood it stands over, compared with the same view with the ball far away.
                FireBall ball = GameHarness.player();
                Matrix4 first = GameHarness.entities(PhysicalPlank.class).stream()
                        .filter(p -> p.getIndex() == 1).findFirst().orElseThrow().getTransform();
                ball.setTransform(new Matrix4(first).translate(0, 0.625f, 0));
                int shaded = shaded(drawScene(racing));
                ball.setTransform(new Matrix4(first).translate(0, 1000, 0));
                int unshaded = shaded(drawScene(racing));
                assertTrue(shaded > unshaded + 300, unshaded + " -> " + shaded);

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
