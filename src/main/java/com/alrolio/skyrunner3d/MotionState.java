package com.alrolio.skyrunner3d;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.physics.bullet.linearmath.btMotionState;

/**
 * Keeps the given matrix in step with a rigid body: Bullet reads the start pose from it and
 * writes each new pose back into it, so whatever draws with the matrix follows the physics.
 */
public class MotionState extends btMotionState {
    private final Matrix4 transform;

    public MotionState(Matrix4 transform) {
        this.transform = transform;
    }

    @Override
    public void getWorldTransform(Matrix4 worldTrans) {
        worldTrans.set(transform);
    }

    @Override
    public void setWorldTransform(Matrix4 worldTrans) {
        transform.set(worldTrans);
    }
}
