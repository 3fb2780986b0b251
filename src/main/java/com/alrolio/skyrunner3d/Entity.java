/*
 * Collision callbacks; the player ball passes itself to onCollideByPlayer on contact.
 */
package com.alrolio.skyrunner3d;

public interface Entity {
  void onCollide(Entity _theOther);
  void onCollideByPlayer(FireBall _player);
}
