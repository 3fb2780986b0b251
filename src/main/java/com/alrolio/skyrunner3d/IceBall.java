/*
 * Ties a Bullet rigid body, built by Singleton.physicalWorld for a given level, to a render
 * transform: the body's MotionState is built around the same matrix that getTransform returns, and
 * setTransform moves body and matrix together. The static helpers map an integer level to a
 * radius, and a radius to a mass and a drag coefficient.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;
import com.badlogic.gdx.utils.Disposable;

public class IceBall implements Entity, Disposable {

    //
    // private static
    //
    private static final float DR = 0.05f;
    private static final float R0 = 0.25f;
    private static final float MASS_PER_R3 = 40f;
    private static final float MU0 = 0.1f;


    //
    // private members
    //
    private Matrix4 transform = new Matrix4();
    /**
     * Replaced in the constructor by level2R(level).
     */
    private float r = 1.0f;
    private btRigidBody physicalBody;
    private MotionState motionState;


    //
    // constructors
    //
    public IceBall(int level) {
        physicalBody = Singleton.physicalWorld.createIceBall(level);
        // Stores this object on the body, so code that holds only the Bullet body can get back to
        // the IceBall.
        physicalBody.userData = this;
        motionState = new MotionState(transform);
        physicalBody.setMotionState(motionState);
        r = level2R(level);
    }


    //
    // interface Disposable
    //
    @Override
    public void dispose() {
        // The body is removed from the world before it is disposed, so the world never holds a
        // freed body.
        Singleton.physicalWorld.collisionWorld.removeRigidBody(physicalBody);
        physicalBody.dispose();
        motionState.dispose();
    }


    //
    // properties
    //
    public void setTransform(Matrix4 trans) {
        // Body and local matrix are set together, so getTransform is already correct before the
        // next physics step.
        physicalBody.setWorldTransform(trans);
        transform.set(trans);
    }

    public Matrix4 getTransform() {
        return transform;
    }

    public float getR() {
        return r;
    }

    public btRigidBody getPhysicalBody() {
        return physicalBody;
    }


    //
    // interface Entity
    //
    @Override
    public void onCollide(Entity other) {
    }

    @Override
    public void onCollideByPlayer(FireBall player) {
    }


    //
    // helpers
    //
    public static float level2R(int level) {        
        // Level 5 gives 0.25 + 5 × 0.05 = 0.5.
        return R0 + level * DR;
    }

    public static float r2Mass(float r) {
        // Mass grows with the cube of the radius: r = 0.5 gives 40 × 0.125 = 5.
        return MASS_PER_R3 * r * r * r;
    }

    public static float r2Mu(float r) {
        // Drag falls as 1/r: r = 0.5 gives 0.2. A radius of 0 would divide by zero.
        return MU0 / r;
    }

}
