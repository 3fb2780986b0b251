/*
 * Turns arrow-key state into a force vector every frame: up and down act on z (up is -z), left and
 * right act on x. Any combination longer than 1 is normalized before scaling by FireBall.f, so
 * diagonal input is no stronger. render draws nothing.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;

public class KeyboardForceController implements ForceController {

    //
    // attributes
    //
    private final Vector3 force = new Vector3();


    //
    // interface ForceController
    //
    @Override
    public void update(float deltaTime) {
        force.set(0, 0, 0);
        if (Gdx.input.isKeyPressed(Input.Keys.UP)) {
            force.z -= 1;
        }
        if (Gdx.input.isKeyPressed(Input.Keys.DOWN)) {
            force.z += 1;
        }
        if (Gdx.input.isKeyPressed(Input.Keys.LEFT)) {
            force.x -= 1;
        }
        if (Gdx.input.isKeyPressed(Input.Keys.RIGHT)) {
            force.x += 1;
        }
        // Up plus right gives (1, 0, -1) with len2 = 2, which is normalized to about (0.707, 0,
        // -0.707). Opposite keys cancel to zero, which is left as is.
        if (force.len2() > 1) {
            force.nor();
        }
        force.scl(FireBall.f);
    }

    @Override
    public Vector3 getForce() {
        // Returns the internal vector itself, which the next update overwrites.
        return force;
    }

    @Override
    public void render(ShapeRenderer renderer) {
    }

}
