/*
 * Every EMIT_ITV seconds of accumulated frame time, a level-5 IceBall is spawned ahead of and
 * above the player, moving toward the player at VZ0. Its start point comes from a linear-drag
 * model with coefficient mu, chosen so that after FALLING_TIME seconds it has covered the gap to
 * the player's predicted position. Balls stay in iceBalls until reset or dispose frees them all.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public class IceBallEmitter implements Disposable {

    private final static float VZ0 = 16.0f; // 时速58KM
    private final static float EMIT_ITV = 3.0f; // s
    private final static float FALLING_TIME = 2.0f; // s

    private static Matrix4 mat4 = new Matrix4();
    private static Vector3 vec3 = new Vector3();

    public final Array<IceBall> iceBalls = new Array<IceBall>(false, 16);
    private float itv = 0.0f;

    public void update(float dt, FireBall player) {
        // ---------------- push ----------------
        itv += dt;
        // One interval is subtracted, so leftover time carries over: itv 2.9 plus dt 0.2 gives
        // 3.1, one ball is spawned and itv becomes 0.1. At most one ball is spawned per call, even
        // when dt spans several intervals.
        if (itv >= EMIT_ITV) {
            do { // once
                itv -= EMIT_ITV;

                // level
                int level = 5;

                // stokes approximation
                float r = IceBall.level2R(level);
                float mu = IceBall.r2Mu(r);
                // tmp is (1 - e^(-μT)) / μ. With μ = 0.2 and T = 2 it is about 1.648, so the
                // horizontal run is l = 16 × 1.648 + 4 × 0.5 ≈ 28.4, and the drop is h = g/μ × (T
                // - tmp).
                float tmp = (1 - (float) Math.exp(-mu*FALLING_TIME)) / mu;
                float h = PhysicalWorld.gravity/mu * (FALLING_TIME - tmp);
                float l = VZ0 * tmp + 4 * r;

                IceBall b = new IceBall(level);
                // The target is the player's position extrapolated by its velocity over
                // FALLING_TIME. The ball starts h above it and l back along -z, so moving +z it
                // reaches the target.
                player.getTransform().getTranslation(vec3);
                vec3.mulAdd(player.getPhysicalBody().getLinearVelocity(), FALLING_TIME);
                vec3.add(0.0f, h, -l);
                mat4.setToTranslation(vec3);
                b.setTransform(mat4);
                // vec3 is reused for the velocity after the transform has been set from it.
                b.getPhysicalBody().setLinearVelocity(vec3.set(0, 0, VZ0));
                iceBalls.add(b);

            } while ( false );
        }
    }

    /**
     * Disposing each ball also removes its body from the physics world; the emit timer restarts
     * from zero.
     */
    public void reset() {
        itv = 0.0f;
        for (IceBall ib: iceBalls) {
            ib.dispose();
        }
        iceBalls.clear();
    }

    @Override
    public void dispose() {
        for (IceBall ib: iceBalls) {
            ib.dispose();
        }
        iceBalls.clear();
    }
}
