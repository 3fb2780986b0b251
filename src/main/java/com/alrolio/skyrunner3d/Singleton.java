/*
 * Holds the shared physics world, scene renderers and settings as static fields. init must run
 * before any of them is read, for example by Racing's constructor, and dispose releases each one
 * and sets it back to null.
 */
package com.alrolio.skyrunner3d;

public class Singleton {
    public static PhysicalWorld physicalWorld = null;
    public static FireBallScene fireBallScene = null;
    public static IceBallScene iceBallScene = null;
    public static PillarScene pillarScene = null;
    public static WoodScene plankScene = null;
    public static DetectorScene detectorScene = null;
    public static GameSetting gameSetting = null;

    /**
     * capacity is passed only to the plank scene.
     */
    public static void init(int capacity) {
        physicalWorld = new PhysicalWorld();
        fireBallScene = new FireBallScene();
        iceBallScene = new IceBallScene();
        pillarScene = new PillarScene();
        plankScene = new WoodScene(capacity);
        detectorScene = new DetectorScene();
        gameSetting = new GameSetting();
    }

    /**
     * Each field is dereferenced, so calling this before init, or twice, throws.
     */
    public static void dispose() {
        physicalWorld.dispose();
        physicalWorld = null;
        fireBallScene.dispose();
        fireBallScene = null;
        iceBallScene.dispose();
        iceBallScene = null;
        pillarScene.dispose();
        pillarScene = null;
        plankScene.dispose();
        plankScene = null;
        detectorScene.dispose();
        detectorScene = null;
        gameSetting.dispose();
        gameSetting = null;
    }
}
