/*
 * Turns a touch drag into a horizontal force. The first touched frame records an anchor point,
 * later frames measure the drag from it, and lifting the finger rearms the anchor. update must run
 * each frame before getForce is read. render draws the anchor circle and drag line from the same
 * state.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.GridPoint2;
import com.badlogic.gdx.math.Vector3;

public class TouchscreenForceController implements ForceController {

    /**
     * Drag distance, as a fraction of screen height, that gives full force.
     */
    private static final float RperH = 0.25f;

    private final Vector3 force = new Vector3();
    private boolean isNewTouch = true;
    private final GridPoint2 touchDownPos = new GridPoint2();

    public void update(float deltaTime) {
        force.set(0.0f, 0.0f, 0.0f);

        // For example, a height of 800 gives a 200 px radius and a controlRate of 0.005.
        float controlRate = 1.0f / (RperH * Gdx.graphics.getHeight());

        if(Gdx.input.isTouched()){
            // The first touched frame only sets the anchor, so its force stays zero.
            if(isNewTouch){
                touchDownPos.x = Gdx.input.getX();
                touchDownPos.y = Gdx.input.getY();
                isNewTouch = false;
            } else {
                force.x = (Gdx.input.getX() - touchDownPos.x) * controlRate;
                // Dragging down the screen gives positive z.
                force.z = (Gdx.input.getY() - touchDownPos.y) * controlRate;
                // A 300 px drag at height 800 gives length 1.5 and is normalized to 1, so the
                // force saturates at the radius. Comparing squared length avoids a square root.
                if(force.len2() > 1.0f)
                    force.nor();
                force.scl(FireBall.f);  //Scale to the maximum force
            }
        } else {
            isNewTouch = true;
        }

    }

    /**
     * Returns the internal vector, which the next update overwrites.
     */
    public Vector3 getForce() {
        return force;
    }

    public void render(ShapeRenderer renderer){
        // Draws only while a drag is in progress, which matches when update produces a force.
        if(Gdx.input.isTouched() && !isNewTouch){
            float h = Gdx.graphics.getHeight();
            float r = h * RperH;
            float x0 = touchDownPos.x;
            float y0 = h - touchDownPos.y;  //y inverted in touch events
            float x1 = x0 + force.x * r/FireBall.f;  //Undo the force scaling for display
            float y1 = y0 - force.z * r/FireBall.f;


            // Blending lets the 0.2 alpha circle show the scene through it.
            Gdx.gl20.glEnable(GL20.GL_BLEND);
            Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            renderer.begin(ShapeRenderer.ShapeType.Filled);
            renderer.setColor(0.0f, 1.0f, 0.0f, 0.2f);
            renderer.circle(x0, y0, r);
            renderer.end();
            Gdx.gl20.glDisable(GL20.GL_BLEND);

            renderer.begin(ShapeRenderer.ShapeType.Line);
            renderer.setColor(Color.GREEN);
            renderer.line(x0, y0, x1, y1);
            renderer.end();
        }
    }
}
