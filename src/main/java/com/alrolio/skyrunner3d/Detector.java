/*
 * A physics trigger that records whether the player ball has touched it. activate places the body
 * at a transform and keeps it simulated. deactivate parks it at the far matrix, stops simulating
 * it and clears the flag.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.physics.bullet.collision.Collision;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;

public class Detector implements Entity {
  /**
   * Half of each value (1.75, 0.75, 0.75) equals the quad half-extents drawn by DetectorScene.
   */
  public final static float dx = 3.5f;
  public final static float dy = 1.5f;
  public final static float dz = 1.5f;

  public final Matrix4 transform = new Matrix4();
  public final btRigidBody physicalBody;

  private boolean hasDetected;

  public Detector() {
    physicalBody = Singleton.physicalWorld.createDetectorBody();
    // Lets collision handling map the body back to this Detector.
    physicalBody.userData = this;
    hasDetected = false;
  }

  public void reset() {
    hasDetected = false;
  }

  public boolean getHasDetected() {
    return hasDetected;
  }

  public void activate(Matrix4 trans) {
    transform.set(trans);
    physicalBody.setWorldTransform(transform);
    // Stops Bullet from putting the motionless body to sleep, so contacts with it keep being
    // reported.
    physicalBody.forceActivationState(Collision.DISABLE_DEACTIVATION);
  }

  public void deactivate() {
    transform.set(PhysicalWorld.farMatrix);
    physicalBody.setWorldTransform(PhysicalWorld.farMatrix);
    physicalBody.forceActivationState(Collision.DISABLE_SIMULATION);
    reset();
  }

  @Override
  public void onCollide(Entity _theOther) {
  }

  @Override
  public void onCollideByPlayer(FireBall _player) {
    // Stays true until reset or deactivate clears it.
    hasDetected = true;
  }
}
