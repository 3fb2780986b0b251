/*
 * Owns every fire ball's render data: one shared sphere mesh, a noise shader loaded from the
 * classpath, a black shadow shader and a green line shader for force arrows. createBall registers
 * a node whose transform the caller drives. render advances each node's texture offset and draws
 * it with the camera, and renderShadow redraws the same nodes with the light's view-projection.
 * renderForce draws one line from a transform's origin to a force vector. The sphere mesh is built
 * once here, from latitude rows whose segment count shrinks toward the poles.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Disposable;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class FireBallScene implements Disposable {
  /**
   * Static scratch matrix shared by all three render paths and rewritten for each node.
   */
  private static final Matrix4 mvpMatrix = new Matrix4();

  private Array<BallMeshNode> nodes;
  private ShaderProgram shader, shadowShader;
  private final ShaderProgram forceShader;
  private Mesh mesh;
  private final ByteBuffer forceVerticesByte;
  private final FloatBuffer forceVertices;
  private int uMvpMatrixLoc;
  private int uUvwOffsetLoc;
  private int uShadowMvpMatrixLoc;
  private int uForceMvpMatrixLoc;

  public FireBallScene() {
    this.nodes = new Array<FireBallScene.BallMeshNode>();

    String vertexShader = Gdx.files.classpath("com/alrolio/skyrunner3d/fireBall.vertex.glsl").readString();
    String fragmentShader = Gdx.files.classpath("com/alrolio/skyrunner3d/fireBall.fragment.glsl").readString();

    // Tries the NOISE_LOD3 variant first. If it fails to compile, it falls back to NOISE_LOD0 and
    // throws only if that fails too.
    shader = new ShaderProgram(vertexShader, "#define NOISE_LOD3 \n" + fragmentShader);
    if (!shader.isCompiled()) {
      Gdx.app.log("shader", "BallScene NOISE_LOD3 shader failed to compile.");
      shader.dispose();

      shader = new ShaderProgram(vertexShader, "#define NOISE_LOD0 \n" + fragmentShader);
      if (!shader.isCompiled()) {
        Gdx.app.error("shader", "Compile BallScene NOISE_LOD0 shader failed.");
        Gdx.app.error("shader", shader.getLog());
        throw new IllegalStateException(shader.getLog());
      }
    }

    // The vertex array holds 290 xyz triples. The rows' segment counts sum to 273, and each of the
    // 17 rows adds one seam duplicate. The index array has room for 1728 entries; the 544
    // triangles built fill 1632, and the rest stay 0.
    final int numV = 290;
    final int maxVertices = numV * 3;
    final int maxIndices = 576 * 3;
    mesh = new Mesh(true, maxVertices, maxIndices, new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"));
    float[] vertices = new float[maxVertices];
    short[] indices = new short[maxIndices];

    final int l = 8; // half number of latitude
    int[] rowVtxCnt = new int[2*l+1];
    int[] rowIdx = new int[2*l+1];

    int i, j;
    float a, b;

    for (i = 0; i < 2*l+1; ++i) {
      // Row i has (8-|i-8|)*4+1 segments, so rows 0 and 16 have 1 and row 8 has 33.
      rowVtxCnt[i] = (l - Math.abs(i - l)) * 4 + 1;
    }
    rowIdx[0] = 0;
    for (i = 1; i < 2*l+1; ++i) {
      // Each row stores segments+1 vertices, so the next row starts one past the segment count.
      rowIdx[i] = rowIdx[i-1] + rowVtxCnt[i-1] + 1;
    }

    for (i = 0; i < 2*l+1; ++i) {
      // -PI * 0.5f ~ +PI * 0.5f
      b = MathUtils.PI * 0.5f * ((i - l) / (float) l);
      float cosb = (float) Math.cos(b);
      float sinb = (float) Math.sin(b);
      int m = rowVtxCnt[i];// 1 ~ 33

      // j runs up to m inclusive; j=m lands on angle 2π and duplicates j=0, so the seam closes.
      for (j = 0; j <= m; ++j) {
        a = MathUtils.PI * 2.0f * j / m;
        float cosa = (float) Math.cos(a);
        float sina = (float) Math.sin(a);

        float z = FireBall.R * cosb * cosa;
        float x = FireBall.R * cosb * sina;
        float y = FireBall.R * sinb;

        int idx = (rowIdx[i] + j) * 3;
        vertices[idx + 0] = x;
        vertices[idx + 1] = y;
        vertices[idx + 2] = z;
      }
    }

    i = 0; //Reuse i as indices index
    // Stitches each row to the next by merging along angle. The test compares (k1+1)/n1 with
    // (k2+1)/n2 and advances whichever next vertex comes first, giving n1+n2 triangles per band.
    // Once k1 reaches n1 the test is false, and once k2 reaches n2 it is true, so neither index
    // passes its row. For example, band 0 (n1=1, n2=5) gives four lower-row triangles, one
    // triangle on both pole vertices, then one more lower-row triangle.
    for (j = 0; j < 2*l; ++j) {
      int n1 = rowVtxCnt[j];
      int n2 = rowVtxCnt[j + 1];

      int k1 = 0, k2 = 0;

      while (k1 < n1 || k2 < n2) {
        if ((k1 + 1) * n2 <= (k2 + 1) * n1) {
          indices[i] = (short) (rowIdx[j] + k1);
          ++i;
          ++k1;
          indices[i] = (short) (rowIdx[j] + k1);
          ++i;
          indices[i] = (short) (rowIdx[j + 1] + k2);
          ++i;
        } else {
          indices[i] = (short) (rowIdx[j + 1] + k2);
          ++i;
          indices[i] = (short) (rowIdx[j] + k1);
          ++i;
          ++k2;
          indices[i] = (short) (rowIdx[j + 1] + k2);
          ++i;
        }
      }
    }

    mesh.setVertices(vertices);
    mesh.setIndices(indices);

    vertexShader =
      "uniform mat4 u_mvp_matrix;\n" +
      "attribute vec4 a_position;\n" +
      "void main() {\n" +
      "  gl_Position = u_mvp_matrix * a_position;\n" +
      "}\n";
    fragmentShader =
      "#ifdef GL_ES\n" +
      "precision mediump float;\n" +
      "#endif\n" +
      "const float c_zero = 0.0;\n" +
      "const float c_one = 1.0;\n" +
      "void main(){\n" +
      "  gl_FragColor = vec4(c_zero, c_zero, c_zero, c_one);\n" +
      "}";
    shadowShader = new ShaderProgram(vertexShader, fragmentShader);
    if (!shadowShader.isCompiled()) {
      throw new IllegalStateException(shadowShader.getLog());
    }

    vertexShader =
      "uniform mat4 u_mvp_matrix;\n" +
      "attribute vec4 a_position;\n" +
      "void main() {\n" +
      "  gl_Position = u_mvp_matrix * a_position;\n" +
      "}\n";
    fragmentShader =
      "#ifdef GL_ES\n" +
      "precision mediump float;\n" +
      "#endif\n" +
      "const float c_zero = 0.0;\n" +
      "void main(){\n" +
      "  gl_FragColor = vec4(c_zero, 1.0, c_zero, 0.5);\n" +
      "}";
    forceShader = new ShaderProgram(vertexShader, fragmentShader);
    if (!forceShader.isCompiled()) {
      throw new IllegalStateException(forceShader.getLog());
    }

    /* two line endpoints: origin and force vector */
    forceVerticesByte = BufferUtils.newUnsafeByteBuffer(2 * 3 * Float.SIZE / Byte.SIZE);
    // Six floats (24 bytes). The origin's three zeros written here are never overwritten;
    // renderForce fills entries 3 to 5.
    forceVertices = forceVerticesByte.asFloatBuffer();
    forceVertices.clear();
    forceVertices.put(0, 0.0f);
    forceVertices.put(1, 0.0f);
    forceVertices.put(2, 0.0f);
    // clear resets the position to 0, so GL reads the buffer from its start.
    forceVertices.clear();

    uMvpMatrixLoc = shader.getUniformLocation("u_mvp_matrix");
    uUvwOffsetLoc = shader.getUniformLocation("u_uvw_offset");

    uShadowMvpMatrixLoc = shadowShader.getUniformLocation("u_mvp_matrix");

    uForceMvpMatrixLoc = forceShader.getUniformLocation("u_mvp_matrix");
  }

  public BallMeshNode createBall() {
    BallMeshNode ball = new BallMeshNode();
    nodes.add(ball);
    return ball;
  }

  void render(Camera camera, float delta) {
    shader.begin();
    for(BallMeshNode node : nodes) {
      // Texture offsets advance only when drawn, by this frame's delta.
      node.update(delta);
      mvpMatrix.set(camera.combined);
      mvpMatrix.mul(node.transform);
      shader.setUniformMatrix(uMvpMatrixLoc, mvpMatrix);
      shader.setUniformf(uUvwOffsetLoc, node.uvwOffset);
      mesh.render(shader, GL20.GL_TRIANGLES);
    }
    shader.end();
  }

	public void renderShadow(LightShadow lightShadow) {
		shadowShader.begin();
			for (BallMeshNode node : nodes) {
				mvpMatrix.set(lightShadow.viewProjection).mul(node.transform);
				shadowShader.setUniformMatrix(uShadowMvpMatrixLoc, mvpMatrix);
				mesh.render(shadowShader, GL20.GL_TRIANGLES);
			}
		shadowShader.end();
	}

  public void renderForce(Camera camera, Vector3 _force, Matrix4 _transform) {
    // The depth test hides the line behind geometry and is left enabled afterwards; blending
    // applies the shader's 0.5 alpha.
    Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
    Gdx.gl20.glEnable(GL20.GL_BLEND);
    Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

    forceShader.begin();

    mvpMatrix.set(camera.combined);
    mvpMatrix.mul(_transform);
    forceShader.setUniformMatrix(uForceMvpMatrixLoc, mvpMatrix);

    forceVertices.put(3, _force.x);
    forceVertices.put(4, _force.y);
    forceVertices.put(5, _force.z);
    forceVertices.clear();

    // Client-side array on attribute index 0 with no mesh; a GL_LINE_STRIP of 2 vertices draws one
    // segment.
    Gdx.gl20.glVertexAttribPointer(0, 3, GL20.GL_FLOAT, false, 0, forceVerticesByte);
    Gdx.gl20.glEnableVertexAttribArray(0);
    Gdx.gl20.glDrawArrays(GL20.GL_LINE_STRIP, 0, 2);

    forceShader.end();

    Gdx.gl20.glDisable(GL20.GL_BLEND);
  }

  @Override
  public void dispose() {
    shader.dispose();
    mesh.dispose();
    nodes.clear();
    forceShader.dispose();
    shadowShader.dispose();
    // The unsafe buffer is not garbage-collected and is freed explicitly here.
    BufferUtils.disposeUnsafeByteBuffer(forceVerticesByte);
  }

  static class BallMeshNode {
    private static final Matrix4 mat4 = new Matrix4();
    private static final Vector3 vec3 = new Vector3();

    final Matrix4 transform;
    final Vector3 uvwOffset;
    private final Vector3 uvwOffset1;

    public BallMeshNode() {
      transform = new Matrix4();
      uvwOffset = new Vector3();
      uvwOffset1 = new Vector3();
    }

    public void update(float dt) {
      // Caps the step so a long frame cannot jump far; this also keeps the 1-dt damping factor at
      // 0.9 or more.
      if (dt > 0.1f) { dt = 0.1f; }

      // Zeroing the translation and transposing gives the inverse rotation. Translating by Y and
      // reading back the translation then yields world up expressed in the ball's local frame.
      mat4.set(transform).setTranslation(0.f, 0.f, 0.f).tra().translate(Vector3.Y).getTranslation(vec3);
      // Accelerates the offset along minus local up, and velocity decays by 1-dt each step. For
      // example, at dt=0.016 with no rotation, the push is (0,-0.00016,0), and velocity settles
      // near 61.5 times that, about -0.0098 per frame.
      vec3.scl(-0.01f * dt);
      uvwOffset1.add(vec3);
      uvwOffset1.scl(1.f - dt);
      uvwOffset.add(uvwOffset1);
    }
  }
}
