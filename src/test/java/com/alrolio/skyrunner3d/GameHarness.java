package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObjectArray;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWKeyCallback;
import org.lwjgl.glfw.GLFWMouseButtonCallback;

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
 * desktop launcher does, and lets a test act on it on the GL thread between frames. Input goes
 * through the window's own GLFW callbacks, as the player's keys and mouse would.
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

    boolean isRunning() {
        return thread.isAlive();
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

    /** The button of the given skin style on the current screen; call on the GL thread. */
    Button button(String style) {
        Skin skin = ((UISetting) field(game, "skinBuilder")).getSkin();
        List<Actor> actors = new ArrayList<>();
        actors.add(stage().getRoot());
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = actors.get(i);
            if (actor instanceof Button && style.equals(skin.find(((Button) actor).getStyle()))) return (Button) actor;
            if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) actors.add(child);
        }
        throw new AssertionError("no button " + style);
    }

    /** A touch down and up on the middle of the button, as a mouse click in the window. */
    void tap(String style) {
        Vector2 position = gl(() -> {
            Button button = button(style);
            return stage().stageToScreenCoordinates(
                    button.localToStageCoordinates(new Vector2(button.getWidth() / 2, button.getHeight() / 2)));
        });
        mouse(position.x, position.y, true);
        mouse(position.x, position.y, false);
        frames(1);
    }

    /** Moves the mouse to window coordinates (y down) and presses or releases its left button. */
    void mouse(float x, float y, boolean pressed) {
        run(() -> {
            long window = window();
            GLFWCursorPosCallback move = field(Gdx.input, "cursorPosCallback");
            move.invoke(window, x, y);
            GLFWMouseButtonCallback button = field(Gdx.input, "mouseButtonCallback");
            button.invoke(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, pressed ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, 0);
        });
        frames(1);
    }

    /** Presses or releases a key of the window's keyboard (a GLFW key code). */
    void key(int glfwKey, boolean pressed) {
        run(() -> {
            GLFWKeyCallback keys = field(Gdx.input, "keyCallback");
            keys.invoke(window(), glfwKey, 0, pressed ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, 0);
        });
    }

    /** Hands a key to the current input processor, as the Android host does with BACK. */
    void hostKey(int gdxKey) {
        run(() -> {
            Gdx.input.getInputProcessor().keyDown(gdxKey);
            Gdx.input.getInputProcessor().keyUp(gdxKey);
        });
        frames(1);
    }

    private static long window() {
        return ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle();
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
