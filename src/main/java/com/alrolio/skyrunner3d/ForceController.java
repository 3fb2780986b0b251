/*
 * Supplies a force vector, advances each frame through update, and draws itself with a
 * ShapeRenderer.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;

public interface ForceController {
    Vector3 getForce();
    void update(float dt);
    void render(ShapeRenderer renderer);
}
