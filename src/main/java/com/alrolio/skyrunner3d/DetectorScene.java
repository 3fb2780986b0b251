/*
 * Draws a translucent, red-striped quad at a detector's model transform. The constructor compiles
 * an inline shader and uploads a four-corner quad. render then blends the quad using the camera's
 * combined matrix.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;

public class DetectorScene implements Disposable {
  private static final Matrix4 mat4 = new Matrix4();

  private ShaderProgram shader;
  private Mesh quad;
  private int uMvpMatrixLoc;

  public DetectorScene() {
    // v_v is y times 4, so across the quad's y range of -0.75 to 0.75 it runs from -3 to 3. The
    // fragment shader's fract and smoothstep turn that into six soft-edged bands. For example,
    // y=0.1 gives v_v 0.4 and c 0 (clear), while y=0.15 gives 0.6 and c 1 (red at alpha 0.5).
    String vertexShader =
      "uniform mat4 u_mvp_matrix;\n" +
      "attribute vec4 a_position;\n" +
      "varying float v_v;\n" +
      "void main() {\n" +
      "  gl_Position = u_mvp_matrix * a_position;\n" +
      "  v_v = a_position.y * 4.0;\n" +
      "}\n";
    String fragmentShader =
      "#ifdef GL_ES\n" +
      "precision mediump float;\n" +
      "#endif\n" +
      "varying float v_v;\n" +
      "void main(){\n" +
      "  float c = smoothstep(0.4, 0.6, fract(v_v));\n" +
      "  gl_FragColor = vec4(c, 0.0, 0.0, 0.5*c);\n" +
      "}\n";

    shader = new ShaderProgram(vertexShader, fragmentShader);
    if (!shader.isCompiled()) {
      Gdx.app.error("shader", "Compile detector shader failed.");
      Gdx.app.error("shader", shader.getLog());
      // The constructor logs the compile log and then throws, so a DetectorScene never exists with
      // an unusable shader.
      throw new IllegalStateException(shader.getLog());
    }

    quad = new Mesh(true, 12, 6, new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"));
		// Two triangles, 0-1-3 and 0-3-2, cover the four corners.
		short[] indices = new short[]{0, 1, 3, 0, 3, 2};

    // One rectangle, 3.5 wide and 1.5 high, lying in the plane z = 0.75.
    quad.setVertices(new float[]{
      -1.75f, -0.75f, 0.75f,
       1.75f, -0.75f, 0.75f,
      -1.75f,  0.75f, 0.75f,
       1.75f,  0.75f, 0.75f
    });

    quad.setIndices(indices);

    uMvpMatrixLoc = shader.getUniformLocation("u_mvp_matrix");
  }

  @Override
  public void dispose() {
    shader.dispose();
    quad.dispose();
  }

  void render(Camera camera, Matrix4 modelTransform) {
    Gdx.gl20.glEnable(GL20.GL_BLEND);
    Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

    shader.begin();
    // mat4 is static scratch shared by every instance and rewritten on each call.
    mat4.set(camera.combined).mul(modelTransform);
    shader.setUniformMatrix(uMvpMatrixLoc, mat4);
    quad.render(shader, GL20.GL_TRIANGLES);
    shader.end();

    // Blending is switched off again so later opaque draws are not blended.
    Gdx.gl20.glDisable(GL20.GL_BLEND);
  }
}
