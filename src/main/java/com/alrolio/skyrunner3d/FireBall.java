/*
 * The player ball. It pairs a mesh node from the fire-ball scene with a rigid body from the
 * physics world, and gives the body a motion state built on the node's transform matrix. As a
 * collision entity, it forwards each contact to the other entity's onCollideByPlayer, which is how
 * a Detector gets flagged.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;
import com.badlogic.gdx.utils.Disposable;

public class FireBall implements Entity, Disposable {
  static final float R = 0.5f;
  static final float Vmax = 17.0f;
  static final float f = 2.125f;
  /**
   * 2.125 / 17 = 0.125.
   */
  static final float linearDamping = f / Vmax;
  static final float mass = 1.0f;

  private boolean isRollingOnPlank = false;
  private FireBallScene.BallMeshNode meshNode;
  private btRigidBody physicalBody;
  private MotionState motionState;

  public FireBall() {
    meshNode =  Singleton.fireBallScene.createBall();
    physicalBody = Singleton.physicalWorld.createFireBall();
    motionState = new MotionState(meshNode.transform);
    physicalBody.setMotionState(motionState);
    physicalBody.userData = this;
  }

  public btRigidBody getPhysicalBody() {
    return physicalBody;
  }

  public Matrix4 getTransform() {
    return meshNode.transform;
  }

  public float getY() {
    // M13 holds the y translation of the transform.
    return meshNode.transform.val[Matrix4.M13];
  }

  public void setTransform(Matrix4 _transform) {
    meshNode.transform.set(_transform);
    // Both are set together so rendering and physics agree immediately, without waiting for a
    // simulation step.
    physicalBody.setWorldTransform(_transform);
  }

  public boolean getIsRollingOnPlank() {
    return isRollingOnPlank;
  }

  public void setIsRollingOnPlank(boolean _isOn) {
    isRollingOnPlank = _isOn;
  }

  public void dispose() {
    motionState.dispose();
  }

  @Override
  public void onCollide(Entity _other) {
    // Double dispatch: the other entity reacts knowing it was hit by the player.
    _other.onCollideByPlayer(this);
  }

  @Override
  public void onCollideByPlayer(FireBall _player) {}
}
