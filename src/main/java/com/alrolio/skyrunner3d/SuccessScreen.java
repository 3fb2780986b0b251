/*
 * Shows a results screen after a run: a time label, a restart button and, when an action resolver
 * is supplied, a leaderboard button, drawn over a background that fades in an orange gradient. The
 * constructor builds the layout and input chain once; show installs the multiplexer, so stage
 * widgets get input first and an unconsumed back key reaches onCancel. setPerformance fills in the
 * time and reset restarts the fade, so a reused screen needs both before it is shown again.
 * Subclasses decide what cancel and restart do.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

public abstract class SuccessScreen implements Screen {

    private static final Color BACKGROUND_COLOR0 = new Color(0.31506848f, 0.36594912f, 0.49119374f, 1.0f);
    private static final Color CLOUD_COLOR0 = new Color(0.0f, 0.0f, 0.0f, 0.0f);
    private static final Color CLOUD_COLOR1 = new Color(239.0f/255.0f, 151.0f/255.0f, 77.0f/255.0f, 1.0f);
    /**
     * Mutable copy of CLOUD_COLOR1, because render rewrites its alpha every frame while the shared
     * constant must stay unchanged.
     */
    private Color cloudColor1 = new Color(CLOUD_COLOR1);
    private static final float CLOUD_SPEED = 0.2f;

    private InputMultiplexer inputMultiplexer = new InputMultiplexer();
    private Stage stage = new Stage(new ScreenViewport());
    private ShapeRenderer renderer = new ShapeRenderer();
    /**
     * Seconds since construction or the last reset; drives the fade in render.
     */
    private float t = 0.0f;
    private Label performance;
    private ActionResolver actionResolver = null;

    public SuccessScreen(Skin skin, ActionResolver ar){

        actionResolver = ar;

        // Maps -1..1 in x and y onto the whole window, so the rect in render covers the screen at
        // any size.
        Matrix4 viewproj = new Matrix4().setToOrtho(-1.0f, 1.0f,
                -1.0f, 1.0f, -1.0f, 1.0f);
        renderer.setProjectionMatrix(viewproj);

        inputMultiplexer.addProcessor(stage);
        // Added after the stage, so it only sees keys the stage did not consume.
        inputMultiplexer.addProcessor(new InputAdapter() {
            public boolean keyUp(int keycode) {
                if (keycode == Input.Keys.BACK) {
                    onCancel();
                    return true;
                }
                return false;
            }
        });


        Table root = new Table(skin);
        root.setFillParent(true);
        stage.addActor(root);

        Table leftTable = new Table(skin);
        // The left column takes the same width as the right column, which keeps the center column
        // centered.
        root.add(leftTable).prefWidth(Value.percentHeight(UISetting.LEADERBOARD_BUTTON_SIZE, root));

        Table centerTable = new Table(skin);
        root.add(centerTable).height(Value.percentHeight(1.0f, root)).expandX();

        // Empty expanding cells between rows share the leftover height, spacing the widgets
        // evenly.
        centerTable.add().expandY();
        centerTable.row();

        performance = new Label("1:00.000", skin.get("time", Label.LabelStyle.class));
        centerTable.add(performance).height(Value.percentHeight(UISetting.FAIL_INFO_HEIGHT, centerTable));
        centerTable.row();

        centerTable.add().expandY();
        centerTable.row();

        Button startButton = new Button(skin, "restart");
        startButton.addListener(new ChangeListener() {
            public void changed(ChangeEvent event, Actor actor) {
                onRestart();
            }
        });
        centerTable.add(startButton).height(Value.percentHeight(UISetting.START_BUTTON_SIZE, centerTable)).width(Value.percentHeight(UISetting.START_BUTTON_SIZE, centerTable));
        centerTable.row();

        centerTable.add().expandY();
        centerTable.row();

        // Empty cell as tall as the time label mirrors it, so the restart button sits at the
        // vertical middle.
        centerTable.add().height(Value.percentHeight(UISetting.FAIL_INFO_HEIGHT, centerTable));
        centerTable.row();

        centerTable.add().expandY();

        Table rightTable = new Table(skin);
        root.add(rightTable).height(Value.percentHeight(1.0f, root)).width(Value.percentHeight(UISetting.LEADERBOARD_BUTTON_SIZE, root));
        if (actionResolver != null) {
            Button leaderboardButton = new Button(skin, "leaderboard");
            leaderboardButton.addListener(new ChangeListener() {
                public void changed(ChangeEvent event, Actor actor) {
                    try {
                        if (actionResolver != null) {
                            if (actionResolver.isSignedInGPGS()) {
                                actionResolver.showLeaderboardGPGS();
                            } else {
                                actionResolver.showLeaderboardOnSignIn();
                                actionResolver.signIn();
                            }
                        }
                    }catch(Exception e){
                        // Resolver exceptions are logged instead of escaping the UI event handler.
                        Gdx.app.error("exception", e.getMessage());
                    }
                }
            });
            // Height and width both come from the column width, making the button square.
            rightTable.add(leaderboardButton).height(Value.percentWidth(1.0f, rightTable)).width(Value.percentWidth(1.0f, rightTable));
            rightTable.row();
        }
        rightTable.add().expandY();

    }

    /**
     * The value is in milliseconds, as passed to Utils.milliseconds2String.
     */
    public void setPerformance(int t)
    {
        performance.setText(Utils.milliseconds2String(t));
    }

    public void render (float delta) {
        t+=delta;

        // Turned off so the full-screen quad and the stage draw regardless of GL state left by
        // other rendering.
        Gdx.gl20.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl20.glDisable(GL20.GL_CULL_FACE);

        Gdx.gl.glClearColor(BACKGROUND_COLOR0.r, BACKGROUND_COLOR0.g, BACKGROUND_COLOR0.b, BACKGROUND_COLOR0.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        Gdx.gl20.glEnable(GL20.GL_BLEND);
        Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Alpha = 1 - 1/(0.2t + 1): 0 at t = 0, 0.5 at t = 5 s, 0.75 at t = 15 s, approaching 1
        // without reaching it.
        cloudColor1.a = 1.0f - 1.0f / (CLOUD_SPEED * t + 1.0f);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        // Corner colors run bottom-left, bottom-right, top-right, top-left, so the orange is
        // strongest at the bottom and fades to transparent at the top.
        renderer.rect(-1.0f, -1.0f, 2.0f, 2.0f, cloudColor1, cloudColor1, CLOUD_COLOR0, CLOUD_COLOR0);
        renderer.end();

        stage.act(delta);
        stage.draw();

        // Blending stays on through stage.draw so widget transparency works, then is switched off.
        Gdx.gl20.glDisable(GL20.GL_BLEND);
    }

    public void reset()
    {
        t = 0.0f;
    }

    public void resize(int width, int height) {
        stage.getViewport().update(width, height, true);
    }

    public void show () {
        Gdx.input.setInputProcessor(inputMultiplexer);
    }

    public void hide () {
        // Hidden screens drop input so their buttons and back key stop reacting.
        Gdx.input.setInputProcessor(null);
    }

    public void pause () {
    }

    public void resume () {
    }

    /**
     * Only the stage and renderer belong to this screen; the skin passed in is not disposed here.
     */
    public void dispose () {
        stage.dispose();
        renderer.dispose();
    }

    abstract public void onCancel();
    abstract public void onRestart();

}
