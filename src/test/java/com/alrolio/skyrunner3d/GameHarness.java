package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObjectArray;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWKeyCallback;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/**
 * Runs the real SkyRunGame in an Lwjgl3Application window on a thread of its own, the way the
 * desktop launcher does, and lets a test act on it on the GL thread between frames. The mouse is
 * driven through the X server (the controller asks GLFW whether a button is down), keys through
 * the window's own GLFW key callback.
 */
class GameHarness implements AutoCloseable {
    final StandInActionResolver actionResolver = new StandInActionResolver();
    final ForceController controller;
    final SkyRunGame game;
    private final Thread thread;
    private volatile Application app;
    private volatile Throwable failure;

    GameHarness() {
        this(new KeyboardForceController());
    }

    GameHarness(ForceController controller) {
        this.controller = controller;
        game = new SkyRunGame(controller, actionResolver);
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(640, 480);
        // Keeps the test's Preferences out of the player's own.
        config.setPreferencesConfig("target/test-prefs", Files.FileType.Local);
        ApplicationListener listener = new ApplicationListener() {
            public void create() { game.create(); app = Gdx.app; }
            public void resize(int width, int height) { game.resize(width, height); }
            public void render() { game.render(); }
            public void pause() { game.pause(); }
            public void resume() { game.resume(); }
            public void dispose() { game.dispose(); }
        };
        thread = new Thread(() -> {
            try {
                new Lwjgl3Application(listener, config);
            } catch (Throwable t) {
                failure = t;
            }
        });
        thread.start();
        long end = System.currentTimeMillis() + 60000;
        while (app == null) {
            if (!thread.isAlive() || System.currentTimeMillis() > end)
                throw new AssertionError("the game did not start", failure);
            Thread.onSpinWait();
        }
        frames(2);
    }

    /** Runs the action on the GL thread before the next frame and returns its result. */
    <T> T gl(Callable<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        app.postRunnable(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        while (true) {
            try {
                return result.get(1, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                if (!thread.isAlive())
                    throw new AssertionError("the game stopped", failure);
            } catch (ExecutionException e) {
                if (e.getCause() instanceof Error) throw (Error) e.getCause();
                throw new AssertionError(e.getCause());
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void run(Runnable action) {
        gl(() -> { action.run(); return null; });
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) run(() -> { });
    }

    /** Lets the game run until the condition, checked once a frame on the GL thread, holds. */
    void waitUntil(String what, double seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!gl(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting: " + what);
        }
    }

    /** Waits until the game ends by itself, and reports whether it did. */
    boolean ended() throws InterruptedException {
        thread.join(10000);
        return !thread.isAlive();
    }

    /** Ends the game as closing its window does, and waits until everything is disposed. */
    @Override
    public void close() throws InterruptedException {
        if (thread.isAlive()) app.postRunnable(() -> Gdx.app.exit());
        thread.join(60000);
        if (failure != null) throw new AssertionError("the game failed", failure);
    }

    // ---- what the player sees ----

    Object screen() {
        return field(game, "currentScreen");
    }

    Racing racing() {
        return field(game, "racing");
    }

    /** The stage of the current menu screen, the first of its input processors. */
    static Stage stage() {
        return (Stage) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().first();
    }

    /** Every actor on the current screen's stage; call on the GL thread. */
    static List<Actor> actors() {
        List<Actor> actors = new ArrayList<>();
        actors.add(stage().getRoot());
        for (int i = 0; i < actors.size(); i++)
            if (actors.get(i) instanceof Group) for (Actor child : ((Group) actors.get(i)).getChildren()) actors.add(child);
        return actors;
    }

    /** The texts of the labels on the current screen; call on the GL thread. */
    static List<String> labels() {
        List<String> texts = new ArrayList<>();
        for (Actor actor : actors()) if (actor instanceof Label) texts.add(((Label) actor).getText().toString());
        return texts;
    }

    /** The button of the given skin style on the current screen; call on the GL thread. */
    Button button(String style) {
        Skin skin = ((UISetting) field(game, "skinBuilder")).getSkin();
        for (Actor actor : actors())
            if (actor instanceof Button && style.equals(skin.find(((Button) actor).getStyle()))) return (Button) actor;
        throw new AssertionError("no button " + style);
    }

    /** A touch down and up on the middle of the button, as a mouse click in the window. */
    void tap(String style) {
        Vector2 position = gl(() -> {
            Button button = button(style);
            return stage().stageToScreenCoordinates(
                    button.localToStageCoordinates(new Vector2(button.getWidth() / 2, button.getHeight() / 2)));
        });
        move(position.x, position.y);
        press(true);
        press(false);
        frames(1);
    }

    /** Moves the mouse to window coordinates, y down, through the X server as a real mouse. */
    void move(float x, float y) {
        int[] corner = gl(() -> new int[]{lwjglWindow().getPositionX(), lwjglWindow().getPositionY()});
        robot().mouseMove(corner[0] + Math.round(x), corner[1] + Math.round(y));
        frames(2);
    }

    /** Presses or releases the left mouse button, a touch on the desktop. */
    void press(boolean pressed) {
        if (pressed) robot().mousePress(InputEvent.BUTTON1_DOWN_MASK);
        else robot().mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        frames(2);
    }

    private static Robot robot;

    private static Robot robot() {
        try {
            if (robot == null) robot = new Robot();
            return robot;
        } catch (AWTException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses or releases a key of the window's keyboard (a GLFW key code). */
    void key(int glfwKey, boolean pressed) {
        run(() -> {
            GLFWKeyCallback keys = field(Gdx.input, "keyCallback");
            keys.invoke(lwjglWindow().getWindowHandle(), glfwKey, 0, pressed ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, 0);
        });
    }

    /** Hands a key to the current input processor, as the Android host does with BACK. */
    void hostKey(int gdxKey) {
        run(() -> {
            Gdx.input.getInputProcessor().keyDown(gdxKey);
            Gdx.input.getInputProcessor().keyUp(gdxKey);
        });
    }

    static Lwjgl3Window lwjglWindow() {
        return ((Lwjgl3Graphics) Gdx.graphics).getWindow();
    }

    // ---- what was drawn, read back on the GL thread ----

    /** The frame drawn so far, before it is shown. */
    static Pixmap frame() {
        return Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
    }

    /** The light's shadow map as the race's last drawn scene left it. */
    static Pixmap shadowMap(Racing racing) {
        LightShadow light = field(racing, "lightShadow");
        light.shadowFB.begin();
        Pixmap shadow = Pixmap.createFromFrameBuffer(0, 0, light.shadowFB.getWidth(), light.shadowFB.getHeight());
        light.shadowFB.end();
        return shadow;
    }

    // ---- the race's bodies, found through the physics world ----

    /** Every entity of the given type in the physics world; call on the GL thread. */
    static <T> List<T> entities(Class<T> type) {
        List<T> found = new ArrayList<>();
        btCollisionObjectArray objects = Singleton.physicalWorld.collisionWorld.getCollisionObjectArray();
        for (int i = 0; i < objects.size(); i++) {
            Object entity = objects.atConst(i).userData;
            if (type.isInstance(entity)) found.add(type.cast(entity));
        }
        return found;
    }

    static FireBall player() {
        return entities(FireBall.class).get(0);
    }

    /** The newest plank of the track, the one with the highest index. */
    static PhysicalPlank lastPlank() {
        PhysicalPlank last = null;
        for (PhysicalPlank plank : entities(PhysicalPlank.class))
            if (last == null || plank.getIndex() > last.getIndex()) last = plank;
        return last;
    }

    /** Starts a race from the main menu and cancels it with BACK, then waits for the failure screen. */
    void cancelledRace() {
        tap("mainStart");
        frames(2);
        cancel();
    }

    /** Cancels the running race with BACK and waits for the failure screen. */
    void cancel() {
        hostKey(com.badlogic.gdx.Input.Keys.BACK);
        waitUntil("the failure screen", 10, () -> screen() instanceof FailureScreen);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
