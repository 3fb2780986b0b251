package com.alrolio.skyrunner3d.desktop;

import com.alrolio.skyrunner3d.ForceController;
import com.alrolio.skyrunner3d.KeyboardForceController;
import com.alrolio.skyrunner3d.SkyRunGame;
import com.alrolio.skyrunner3d.StandInActionResolver;
import com.alrolio.skyrunner3d.TouchscreenForceController;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.util.Arrays;

/**
 * Starts the game in a desktop window. The argument "touch" steers by dragging the mouse instead
 * of with the arrow keys.
 */
public class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Sky Runner 3D");
        config.setWindowedMode(1280, 720);
        ForceController controller = Arrays.asList(args).contains("touch")
                ? new TouchscreenForceController() : new KeyboardForceController();
        new Lwjgl3Application(new SkyRunGame(controller, new StandInActionResolver()), config);
    }
}
