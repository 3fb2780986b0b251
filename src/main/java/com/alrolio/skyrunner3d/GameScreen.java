/*
 * Runs one race frame: it clamps the frame time, lets the force controller read input, has Racing
 * draw the 3D world with that force, then draws a 2D progress ring, race timer and FPS counter,
 * and last runs the current state. Three InteractiveTimedState objects form a small state machine.
 * The normal state lets Back cancel the race, while the success and failure states fade the screen
 * to grey or black over ENDING_DURATION seconds and then call onSuccessIndicated or
 * onFailureIndicated. indicateSuccess and indicateFailure switch the state, and reset calls reset
 * on all three and returns to normal before the screen is reused. Key events reach the current
 * state through the adapter installed in show.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public abstract class GameScreen implements Screen {

    //
    // static things
    //
    private static float ENDING_DURATION = 3.0f;


    //
    // attributes
    //
    private final Matrix4 mat4 = new Matrix4();

    private final Racing racing;
    private final ForceController forceController;
    private SpriteBatch spriteBatch;
    private BitmapFont font;
    /**
     * Shared by the progress ring, both fade overlays and forceController.render; resize replaces
     * its projection with a pixel-space matrix.
     */
    private ShapeRenderer renderer;


    //
    // related to states
    //
    private final InteractiveTimedState stateNormal = new InteractiveTimedState() {
        // Back cancels the race through racing and returns true to mark the event handled; any
        // other key is reported as unhandled.
        @Override
        public boolean keyUp(int keycode) {
            if (keycode == Input.Keys.BACK) {
                racing.cancel();
                return true;
            }
            return false;
        }
    };

    private final InteractiveTimedState stateSucceeded = new InteractiveTimedState() {
        @Override
        public void update(float delta) {
            // The base update runs before getTime is read below.
            super.update(delta);

            // Blending is on only for the translucent overlay so it fades over the finished frame,
            // and is turned off again so later drawing is unaffected.
            Gdx.gl20.glEnable(GL20.GL_BLEND);
            Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            renderer.begin(ShapeRenderer.ShapeType.Filled);
            // Alpha grows linearly with elapsed state time: at 1.5 s it is 1.5 / 3 = 0.5, and at 3
            // s the grey rectangle fully covers the screen.
            renderer.setColor(0.8f, 0.8f, 0.8f, getTime() / ENDING_DURATION);
            renderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            renderer.end();
            Gdx.gl20.glDisable(GL20.GL_BLEND);

            // Nothing here leaves this state, so the callback is made again on every later frame
            // until the state changes or reset is called.
            if (getTime() >= ENDING_DURATION) {
                onSuccessIndicated();
            }
        }
    };

    private final InteractiveTimedState stateFailed = new InteractiveTimedState() {
        @Override
        public void update(float delta) {
            super.update(delta);

            Gdx.gl20.glEnable(GL20.GL_BLEND);
            Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            renderer.begin(ShapeRenderer.ShapeType.Filled);
            // Same fade as the success state but toward black.
            renderer.setColor(0, 0, 0, getTime() / ENDING_DURATION);
            renderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            renderer.end();
            Gdx.gl20.glDisable(GL20.GL_BLEND);

            if (getTime() >= ENDING_DURATION) {
                onFailureIndicated();
            }
        }
    };

    /**
     * Starts in the normal state; keyUp events and the per-frame update are both routed to
     * whichever state this holds.
     */
    private InteractiveTimedState currentState = stateNormal;

    /**
     * Adds key handling to TimedState; by default it reports every key as unhandled.
     */
    static class InteractiveTimedState extends TimedState {
        public boolean keyUp(int keycode) { return false; }
    }

    /**
     * The skin must provide a font named "game". The renderer starts with the sprite batch's
     * default projection until resize sets both to a screen-sized ortho matrix.
     */
    public GameScreen(final Racing racing, ForceController fc, Skin skin) {
        this.racing = racing;
        forceController = fc;
        spriteBatch = new SpriteBatch();
        font = skin.getFont("game");
        renderer = new ShapeRenderer();
        renderer.setProjectionMatrix(spriteBatch.getProjectionMatrix());
    }

    public void reset() {
        stateNormal.reset();
        stateSucceeded.reset();
        stateFailed.reset();
        currentState = stateNormal;
    }

    /**
     * Switching does not reset the target state's timer; that relies on reset() having been called
     * before the race.
     */
    public void indicateFailure() {
        currentState = stateFailed;
    }

    public void indicateSuccess() {
        currentState = stateSucceeded;
    }


    //
    // implement Screen
    //
    private InputAdapter inputAdapter = new InputAdapter() {
        @Override
        public boolean keyUp(int keycode) {
            return currentState.keyUp(keycode);
        }
    };

    @Override
    public void render(float delta) {
        // Caps a long frame at PhysicalWorld.maxTimeStep, so the controller, the race and the
        // state timers never receive a larger step than that.
        if (delta > PhysicalWorld.maxTimeStep) delta = PhysicalWorld.maxTimeStep;
        forceController.update(delta);

        // 3D rendering
        racing.render(delta, forceController.getForce());

        // 2D rendering
        Gdx.gl20.glDisable(GL20.GL_DEPTH_TEST);
        // The 2D overlay is drawn after the 3D scene, so depth testing and face culling are turned
        // off to keep scene depth or triangle winding from hiding it.
        Gdx.gl20.glDisable(GL20.GL_CULL_FACE);
        int h = Gdx.graphics.getHeight();
        int w = Gdx.graphics.getWidth();
        // The ring radius is a fraction of the screen height, and the ring is centred at (r, h -
        // r) so it touches the top-left corner.
        float r = h * UISetting.GAME_SCREEN_PROGRESS_CIRCLE_R;
        // Race progress becomes an angle in degrees: progress 0.25 gives a = 90.
        float a = racing.getProgress() * 360;
        Gdx.gl20.glEnable(GL20.GL_BLEND);
        Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        renderer.setColor(0,0,0,0.6f);
        // The dark arc starts at the top (90°) and spans the unfinished 360 - a degrees; the light
        // arc spans the last a degrees before the top, so together they close the circle. Segment
        // counts are about one per 10°, plus 2: with a = 90 that is 29 dark and 11 light segments.
        renderer.arc(r, h - r, r, 90, 360 - a, (int)(36 - a * 0.1f) + 2);
        renderer.setColor(0.8f,0.8f,0.8f,0.6f);
        renderer.arc(r, h - r, r, 90 - a, a, (int)(a * 0.1f) + 2);
        renderer.end();
        Gdx.gl20.glDisable(GL20.GL_BLEND);
        spriteBatch.begin();
        font.setColor(Color.GREEN);
        String strT = Utils.milliseconds2String(racing.getRacingTimeMilliseconds());
        // The timer sits just inside the left of the ring; the FPS text is placed 1.46 r in from
        // the right edge, near the top.
        font.draw(spriteBatch, strT, 0.1f * r, h - 0.8f * r);
        font.draw(spriteBatch, "FPS:" + Gdx.graphics.getFramesPerSecond(), w - 1.46f * r, h - 0.2f * r);
        spriteBatch.end();

        // control
        forceController.render(renderer);

        // state transition
        currentState.update(delta);
    }

    @Override
    public void resize(int width, int height) {
        // Both 2D drawers get a pixel-space projection, so their coordinates match Gdx.graphics
        // width and height.
        mat4.setToOrtho2D(0, 0, width, height);
        renderer.setProjectionMatrix(mat4);
        spriteBatch.setProjectionMatrix(mat4);
    }

    @Override
    public void show() {
        // Key input reaches the states only while this screen is shown; hide removes the
        // processor.
        Gdx.input.setInputProcessor(inputAdapter);
    }

    @Override
    public void hide() {
        Gdx.input.setInputProcessor(null);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        // The font comes from the skin and is not disposed here.
        spriteBatch.dispose();
        renderer.dispose();
    }


    //
    // callback for implements
    //
    public abstract void onSuccessIndicated();

    /**
     * Called from an ending state on each frame after its fade has finished.
     */
    public abstract void onFailureIndicated();

}
