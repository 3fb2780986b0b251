/*
 * Runs one race of a ball along a track of planks and draws it. Each render call applies the
 * player's force, steps the shared physics world, turns broken planks into falling dynamic planks
 * and extends the track, sets the rolling sound, advances the current timed state, and then draws
 * the shadow pass and the scene. Planks and pillars come from fixed-size queues filled once in the
 * constructor, and incMap moves the oldest static plank to the next map position. The normal state
 * decides a win or loss and calls the abstract onSucceeded or onFailed, and reset rebuilds
 * everything for a new race. Singleton must be initialised before construction.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayDeque;

public abstract class Racing implements Disposable {
    /**
     * Plank index where incMap places the finish detector, and the divisor for progress; a last
     * burning index of 127 gives (127 + 1) / 256 = 0.5.
     */
    public static final int RACE_DIST = 256;
    public static final int dynamicPlanksCapacity = 8;
    public static final int staticPlanksCapacity = 64;
    private static final int pillarsCapacity = 5;
    private static final float CAMERA_FOV = 90.0f;
    private static final float SOUND_ROLL_KV = 0.04f;
    private static final float maxPlayerFallSpeed = 15f;
    /**
     * Static scratch objects shared by every instance and by the inner state, so a value left in
     * them lasts only until the next method that writes to them.
     */
    private static Vector3 tempVector = new Vector3();
    private static Matrix4 tempMatrix = new Matrix4();
    private static Matrix3 tempMat3 = new Matrix3();
    private Map map;
    private final ArrayDeque<PhysicalPlank> dynamicPlanks = new ArrayDeque<PhysicalPlank>(dynamicPlanksCapacity);
    private final ArrayDeque<PhysicalPlank> staticPlanks = new ArrayDeque<PhysicalPlank>(staticPlanksCapacity);
    private final ArrayDeque<PillarScene.MeshNode> pillars = new ArrayDeque<PillarScene.MeshNode>(pillarsCapacity);
    private LightShadow lightShadow = new LightShadow();
    private final IceBallEmitter iceBallEmitter = new IceBallEmitter();
    /**
     * Unit direction (0, 1, 2.5) scaled to length 5.175, which is about (0, 1.92, 4.81): the
     * camera sits above and behind the player at that distance.
     */
    private final Vector3 cameraOffset = new Vector3(0.0f, 1.0f, 2.5f).nor().scl(5.1749997f);
    /**
     * -1 means no looping sound instance is running; render starts one lazily.
     */
    private long soundRollId = -1;
    private float progress = 0.0f;

    private final TimedState stateNormal = new TimedState() {
        @Override
        public void update(float delta) {
            super.update(delta);
            // Progress is the fraction of the race covered by burning planks, derived from the
            // static counter on PhysicalPlank.
            progress = (PhysicalPlank.getLastBurningIndex() + 1.0f) / RACE_DIST;

            // During the first second the detector is cleared each frame, so an early detection
            // never counts and win/loss checks only start after that.
            if (getTime() > 1.0f) {
                // The win is checked first, so finishing on the same frame as a fall counts as
                // success.
                if (finishDetector.getHasDetected()) {
                    currentState = stateEnding;
                    soundWin.play(Singleton.gameSetting.getAudioVolume());
                    onSucceeded(getRacingTimeMilliseconds());
                } else if ((PhysicalPlank.getLastBurningPlank() != null && mainPlayer.getY() < PhysicalPlank.getLastBurningPlank().getY())
                        || (mainPlayer.getPhysicalBody().getLinearVelocity().y < -maxPlayerFallSpeed)) {
                    // Failure means the player is below the last burning plank or is falling
                    // faster than 15 units per second.
                    currentState = stateEnding;
                    soundFail.play(Singleton.gameSetting.getAudioVolume());
                    onFailed();
                }
            } else {
                finishDetector.reset();
            }

            // Only the camera position follows the player; its direction keeps the value set in
            // buildScene.
            mainPlayer.getTransform().getTranslation(tempVector);
            tempVector.add(cameraOffset);
            camera.position.set(tempVector);
            camera.update();
        }
    };
    /**
     * A plain timer with no decisions: once here, the race only waits for reset or cancel has no
     * further effect.
     */
    private final TimedState stateEnding = new TimedState();
    private TimedState currentState = stateNormal;
    private Sky sky = new Sky();
    private Detector finishDetector;
    private FireBall mainPlayer;
    private PerspectiveCamera camera;
    private Sound soundFail;
    private Sound soundWin;
    private Sound soundRoll;

    public Racing() {
        int i;

        for (i = 0; i < dynamicPlanksCapacity; i++) {
            PhysicalPlank plank = new PhysicalPlank(PhysicalPlank.TYPE_DYNAMIC);
            // Dynamic planks stay inactive until render hands one a broken static plank's
            // transform.
            plank.deactivate();
            dynamicPlanks.offer(plank);
        }

        for (i = 0; i < staticPlanksCapacity; i++) {
            PhysicalPlank plank = new PhysicalPlank(PhysicalPlank.TYPE_STATIC);
            // Static planks are left active here because reset, through buildScene, places every
            // one of them with incMap.
            staticPlanks.offer(plank);
        }

        for (i = 0; i < pillarsCapacity; i++) {
            pillars.offer(Singleton.pillarScene.createPillar());
        }

        finishDetector = new Detector();
        finishDetector.deactivate();
        mainPlayer = new FireBall();

        float width = Gdx.graphics.getWidth();
        float height = Gdx.graphics.getHeight();
        // The shorter screen side gets viewport size 3; for 1920x1080 this gives 5.33 x 3. resize
        // uses the same rule.
        if (width > height) {
            camera = new PerspectiveCamera(CAMERA_FOV, 3.0f * width / height, 3.0f);
        } else {
            camera = new PerspectiveCamera(CAMERA_FOV, 3.0f, 3.0f * height / width);
        }

        camera.far = 110.399994f;
        camera.near = 0.5f;

        soundFail = Gdx.audio.newSound(Gdx.files.internal("data/fail.wav"));
        soundWin = Gdx.audio.newSound(Gdx.files.internal("data/win.wav"));
        soundRoll = Gdx.audio.newSound(Gdx.files.internal("data/fireballroll.wav"));

        // Builds the first track so the race can render at once.
        reset();
    }

    @Override
    public void dispose() {
        mainPlayer.dispose();
        iceBallEmitter.dispose();
        staticPlanks.clear();
        dynamicPlanks.clear();
        sky.dispose();
        lightShadow.dispose();
        soundFail.dispose();
        soundWin.dispose();
        soundRoll.dispose();
    }

    public void render(float delta, Vector3 forceVector) {
        // The flag is cleared before the physics step, so a true value read later in this call was
        // set during this frame.
        mainPlayer.setIsRollingOnPlank(false);
        mainPlayer.getPhysicalBody().applyCentralForce(forceVector);
        Singleton.physicalWorld.update(delta);
        iceBallEmitter.update(delta, mainPlayer);

        for (PhysicalPlank p : dynamicPlanks) {
            p.update(delta);
        }

        for (PhysicalPlank p : staticPlanks) {
            p.update(delta);
        }

        // Planks that have broken fall away as dynamic planks and the track is extended
        while (true) {
            // Static planks sit in index order because incMap appends at the tail. The loop stops
            // at the first plank newer than the last broken index, and the queue never empties
            // because each poll is followed by an offer.
            PhysicalPlank p = staticPlanks.getFirst();
            if (p.getIndex() <= PhysicalPlank.getLastBrokenIndex()) {
                // Reuses the oldest falling plank, so with 8 slots the ninth broken plank takes
                // over the first one's body.
                PhysicalPlank dynamicPlank = dynamicPlanks.poll();
                dynamicPlank.activate(p.getTransform(), PhysicalPlank.STATE_BROKEN, -1);
                // Each component is the sum of two uniform randoms minus 1, a triangular spread in
                // [-1, 1], scaled to a spin between -4 and 4 that clusters near 0.
                tempVector.set(
                        (MathUtils.random() + MathUtils.random() - 1.0f) * 4.0f,
                        (MathUtils.random() + MathUtils.random() - 1.0f) * 4.0f,
                        (MathUtils.random() + MathUtils.random() - 1.0f) * 4.0f
                );
                dynamicPlank.getPhysicalBody().setAngularVelocity(tempVector);
                dynamicPlanks.offer(dynamicPlank);
                // incMap polls the queue head, which is this same broken plank p, and moves it to
                // the far end of the track.
                incMap();
            } else {
                break;
            }
        }

        // Sound.loop returns -1 on failure, so a failed start is retried on the next frame.
        if (soundRollId == -1) {
            soundRollId = soundRoll.loop(Singleton.gameSetting.getAudioVolume());
        }
        if (soundRollId != -1) {
            if (mainPlayer.getIsRollingOnPlank()) {
                Vector3 v = mainPlayer.getPhysicalBody().getLinearVelocity();
                float vzx2 = v.z * v.z + v.x * v.x;
                // Volume rises with horizontal speed squared and approaches 1: at speed 5, 0.04 *
                // 25 = 1, so volume = 1 - 1/2 = 0.5; at rest it is 0.
                float volume = 1.0f - 1.0f / (1.0f + SOUND_ROLL_KV * vzx2);
                soundRoll.setVolume(soundRollId, volume * Singleton.gameSetting.getAudioVolume());
            } else {
                soundRoll.setVolume(soundRollId, 0.0f);
            }
        }

        // The state runs after physics, so win/loss and the camera use this frame's positions.
        currentState.update(delta);
        renderScene(delta, forceVector);
    }

    /**
     * The shadow map, centred on the player, is filled first because the main pass reads it for
     * ice balls and planks.
     */
    public void renderScene(float delta, Vector3 forceVector) {
        mainPlayer.getTransform().getTranslation(tempVector);
        lightShadow.update(tempVector);
        lightShadow.begin();

        Singleton.fireBallScene.renderShadow(lightShadow);
        Singleton.iceBallScene.renderShadow(lightShadow, iceBallEmitter.iceBalls);

        lightShadow.end();

        // Sets the full-screen viewport again before the main pass, which draws to the screen.
        Gdx.gl20.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.gl20.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl20.glEnable(GL20.GL_CULL_FACE);

        // The sky is drawn first with depth writes off, so everything after it draws over it.
        sky.render(camera);
        Singleton.fireBallScene.render(camera, delta); //Draw sphere
        Singleton.iceBallScene.render(camera, lightShadow, iceBallEmitter.iceBalls);
        Singleton.plankScene.render(camera, lightShadow); //Draw ground
        Singleton.pillarScene.render(camera);
        Singleton.detectorScene.render(camera, finishDetector.transform);

        // The force indicator is placed at the player's position with translation only, so it
        // ignores the ball's rotation.
        mainPlayer.getTransform().getTranslation(tempVector);
        tempMatrix.setToTranslation(tempVector);
        Singleton.fireBallScene.renderForce(camera, forceVector, tempMatrix);
    }

    public void cancel() {
        // Only a running race can be cancelled, which keeps onFailed from firing twice; unlike a
        // normal failure, no sound is played.
        if (currentState != stateNormal) return;
        currentState = stateEnding;
        onFailed();
    }

    public void reset() {
        if (soundRollId != -1) {
            // The loop is muted rather than stopped, so the same id stays valid for the next race.
            soundRoll.setVolume(soundRollId, 0.0f);
        }

        stateNormal.reset();
        stateEnding.reset();
        currentState = stateNormal;

        // Old burning state and pillars must be cleared before the new map is laid out by
        // buildScene.
        clearScene();
        iceBallEmitter.reset();
        map = new Map();
        buildScene();
        // One fixed physics step applies the new body placements before the first frame renders.
        Singleton.physicalWorld.update(PhysicalWorld.fixedTimeStep);
    }

    public void resize(int width, int height) {
        if (width > height) {
            camera.viewportWidth = 3.0f * width / height;
            camera.viewportHeight = 3.0f;
        } else {
            camera.viewportWidth = 3.0f;
            camera.viewportHeight = 3.0f * height / width;
        }
        camera.update();
    }

    public boolean isSuccess() {
        return finishDetector.getHasDetected();
    }

    public int getRacingTimeMilliseconds() {
        // Reads the normal state's timer, which stops advancing once the race switches to
        // stateEnding; 12.3456 s gives 12345 ms after truncation.
        return (int) (stateNormal.getTime() * 1000.0f);
    }

    public float getProgress() {
        return progress;
    }

    private void buildScene() {
        int i;
        // Fills all 64 static planks, so the track starts 64 planks long and the queue head is the
        // first plank.
        for (i = 0; i < staticPlanksCapacity; i++) {
            incMap();
        }

        // The player starts 4 units up and 2 along z in the first plank's local frame.
        tempMatrix.set(staticPlanks.getFirst().getTransform()).translate(0, 4.0f, 2.0f);

        mainPlayer.setTransform(tempMatrix);

        // Keeps only the rotation of the start transform, so the initial velocity (2.55 along
        // local -z) and spin (-5.1 about local x) follow the track's heading.
        tempMat3.set(tempMatrix);
        mainPlayer.getPhysicalBody().setLinearVelocity(tempVector.set(0.0f, 0.0f, -2.5500002f).mul(tempMat3));
        mainPlayer.getPhysicalBody().setAngularVelocity(tempVector.set(-5.1000004f, 0, 0).mul(tempMat3));

        mainPlayer.getTransform().getTranslation(tempVector);
        tempVector.add(cameraOffset);
        camera.position.set(tempVector);
        // The camera looks along the negated offset, toward the player.
        tempVector.set(cameraOffset).scl(-1.0f).nor();
        camera.direction.set(tempVector);
        camera.update();
    }

    private void incMap() {
        map.update();

        PhysicalPlank p = staticPlanks.poll();
        // Planks start protected and get the map's running index; the comparisons in render and
        // stateNormal use this index.
        p.activate(map.getPlankTransform(), PhysicalPlank.STATE_PROTECTED, map.getPlankIndex());
        staticPlanks.offer(p);

        if (map.hasNewPillar()) {
            // Five pillars are reused in a ring, so each new pillar moves the oldest one.
            PillarScene.MeshNode pillar = pillars.poll();
            pillar.transform.setTranslation(map.getPillarPosition());
            pillars.offer(pillar);
        }

        // Places the finish detector 0.875 above the plank with index RACE_DIST, using the
        // transform just given to that plank.
        if (map.getPlankIndex() == RACE_DIST) {
            tempMatrix.set(p.getTransform());
            tempMatrix.translate(0.0f, 0.875f, 0.0f);
            finishDetector.activate(tempMatrix);
        }
    }

    private void clearScene() {
        PhysicalPlank.resetBurningState();

        for (PhysicalPlank p : dynamicPlanks) {
            p.deactivate();
        }

        for (PillarScene.MeshNode p : pillars) {
            // Parks pillars at z = 100 until the map places them again.
            p.transform.setToTranslation(0.0f, 0.0f, 100.0f);
        }

        finishDetector.deactivate();
    }

    /**
     * Called at most once per race, on a win, with the race time in milliseconds.
     */
    public abstract void onSucceeded(int time);

    /**
     * Called on a normal loss and also by cancel.
     */
    public abstract void onFailed();

}
