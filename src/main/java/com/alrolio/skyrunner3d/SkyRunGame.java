/*
 * Connects one shared Racing to four screens and switches between them from anonymous callbacks:
 * main, then game, then success or failure, then game again or main. Race outcomes reach the game
 * screen through indicateSuccess and indicateFailure. The game screen's callbacks reset the race
 * and pick the result screen. actionResolver may be null and is checked before each ad or score
 * call.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public class SkyRunGame implements ApplicationListener {
    private MainScreen mainScreen;
    private GameScreen gameScreen;
    private FailureScreen failureScreen;
    private SuccessScreen successScreen;
    private Screen currentScreen = null;
    private Racing racing;
    private UISetting skinBuilder;
    private ForceController forceController = null;
    private ActionResolver actionResolver = null;

    public SkyRunGame(ForceController forceController, ActionResolver actionResolver) {
        this.forceController = forceController;
        this.actionResolver = actionResolver;
    }

    @Override
    public void create() {
        // Must come first because Racing's constructor uses the pillar scene. 72 equals Racing's
        // 64 static plus 8 dynamic planks.
        Singleton.init(72);
        skinBuilder = new UISetting();
        Skin skin = skinBuilder.getSkin();
        Gdx.input.setCatchBackKey(true); //Global, not only for currentScreen
        // These callbacks read gameScreen and successScreen at call time; races only run after
        // create has assigned both fields.
        racing = new Racing() {
            @Override
            public void onSucceeded(int time) {
                // The score is submitted only when a resolver exists and is signed in.
                if (actionResolver != null && actionResolver.isSignedInGPGS())
                    actionResolver.submitScoreGPGS(time);
                gameScreen.indicateSuccess();
                successScreen.setPerformance(time);
            }

            @Override
            public void onFailed() {
                gameScreen.indicateFailure();
            }
        };
        mainScreen = new MainScreen(racing, skin, actionResolver) {
            @Override
            public void onStart() {
                if (actionResolver != null)
                    actionResolver.loadInterstitial();
                setCurrentScreen(gameScreen);
            }
        };
        gameScreen = new GameScreen(racing, forceController, skin) {
            @Override
            public void onSuccessIndicated() {
                // The race is reset before the result screen is shown, so a restart begins from a
                // new track.
                racing.reset();
                gameScreen.reset();
                setCurrentScreen(successScreen);
            }

            @Override
            public void onFailureIndicated() {
                // An interstitial is shown only after a failure; one is loaded before each start.
                if (actionResolver != null)
                    actionResolver.showInterstitial();
                racing.reset();
                gameScreen.reset();
                setCurrentScreen(failureScreen);
            }
        };

        failureScreen = new FailureScreen(skin) {
            @Override
            public void onCancel() {
                failureScreen.reset();
                setCurrentScreen(mainScreen);
            }

            @Override
            public void onRestart() {
                failureScreen.reset();
                if (actionResolver != null)
                    actionResolver.loadInterstitial();
                setCurrentScreen(gameScreen);
            }
        };
        successScreen = new SuccessScreen(skin, actionResolver) {
            @Override
            public void onCancel() {
                successScreen.reset();
                setCurrentScreen(mainScreen);
            }

            @Override
            public void onRestart() {
                successScreen.reset();
                if (actionResolver != null)
                    actionResolver.loadInterstitial();
                setCurrentScreen(gameScreen);
            }
        };

        setCurrentScreen(mainScreen);
    }

    @Override
    public void dispose() {
        racing.dispose();
        mainScreen.dispose();
        gameScreen.dispose();
        failureScreen.dispose();
        successScreen.dispose();
        skinBuilder.dispose();
        Singleton.dispose(); //Should be the last call in the method
    }

    @Override
    public void render() {
        // currentScreen is never null here because create ends by setting the main screen.
        currentScreen.render(Gdx.graphics.getDeltaTime());
    }

    @Override
    public void resize(int width, int height) {
        racing.resize(width, height);
        mainScreen.resize(width, height);
        gameScreen.resize(width, height);
        failureScreen.resize(width, height);
        successScreen.resize(width, height);
    }

    @Override
    public void pause() {
        //Called before dispose()
    }

    @Override
    public void resume() {
    }

    private void setCurrentScreen(Screen newScreen) {
        // The old screen is hidden before the new one is shown; on the first call there is no old
        // screen.
        if (currentScreen != null)
            currentScreen.hide();
        currentScreen = newScreen;
        currentScreen.show();
    }
}
