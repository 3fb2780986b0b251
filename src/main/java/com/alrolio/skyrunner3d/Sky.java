/*
 * Draws a fog backdrop around the camera from one unit quad at z = -1, reused for the front, left,
 * right and bottom faces with a rotation matrix for each and its own texture. The quads move with
 * the camera position but keep the world orientation, so the backdrop never appears closer. Depth
 * test and writes are off while it draws, so it must be drawn before the scene.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;

public class Sky implements Disposable {
    /**
     * Static scratch matrix shared by all instances.
     */
    private static final Matrix4 mat4 = new Matrix4();
    /**
     * The values are column-major. The z axis maps to +x, so the quad at z = -1 lands at x = -1,
     * the left face.
     */
    private final Matrix4 leftTransform = new Matrix4(new float[]{
            0, 0, -1, 0,
            0, 1, 0, 0,
            1, 0, 0, 0,
            0, 0, 0, 1
    });
    /**
     * The z axis maps to -x, so the quad at z = -1 lands at x = +1, the right face.
     */
    private final Matrix4 rightTransform = new Matrix4(new float[]{
            0, 0, 1, 0,
            0, 1, 0, 0,
            -1, 0, 0, 0,
            0, 0, 0, 1
    });
    /**
     * The z axis maps to +y, so the quad at z = -1 lands at y = -1, the bottom face.
     */
    private final Matrix4 bottomTransform = new Matrix4(new float[]{
            1, 0, 0, 0,
            0, 0, -1, 0,
            0, 1, 0, 0,
            0, 0, 0, 1
    });
    /**
     * Only the translation is ever set, so its rotation stays identity.
     */
    private final Matrix4 cameraTransform = new Matrix4();
    private final Matrix4 frontMvp = new Matrix4();
    private ShaderProgram shader;
    private int uMvpMatrixLoc;
    private int uTextureLoc;
    private Mesh quad;
    private Texture frontTexture;
    private Texture leftTexture;
    private Texture rightTexture;
    private Texture bottomTexture;

    public Sky() {
        String vertexShader =
                "uniform mat4 u_mvp_matrix;\n" +
                        "attribute vec4 a_position;\n" +
                        "attribute vec2 a_texCoord;\n" +
                        "varying vec2 v_texCoord;\n" +
                        "void main() {\n" +
                        "  gl_Position = u_mvp_matrix * a_position;\n" +
                        "  v_texCoord = a_texCoord;\n" +
                        "}\n";
        String fragmentShader =
                "#ifdef GL_ES\n" +
                        "precision mediump float;\n" +
                        "#endif\n" +
                        "uniform sampler2D s_texture;\n" +
                        "varying vec2 v_texCoord;\n" +
                        "void main(){\n" +
                        "  gl_FragColor = texture2D(s_texture, v_texCoord).rgbr;\n" +
                        "}\n";

        shader = new ShaderProgram(vertexShader, fragmentShader);
        if (!shader.isCompiled()) {
            Gdx.app.error("shader", "Compile sky shader failed.");
            Gdx.app.error("shader", shader.getLog());
            // A shader that fails to compile stops construction after its log is written.
            throw new IllegalStateException(shader.getLog());
        }

        quad = new Mesh(true, 20, 6, new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord"));
        // Two triangles.
        short[] indices = new short[]{0, 1, 3, 0, 3, 2};
        // Each vertex is x, y, z, u, v; v is 1 at the bottom, so the image's top row is at y = 1.
        quad.setVertices(new float[]{
                -1, -1, -1, 0, 1,
                1, -1, -1, 1, 1,
                -1, 1, -1, 0, 0,
                1, 1, -1, 1, 0,
        });
        quad.setIndices(indices);
        // With autoBind off, the mesh is bound once in render and drawn four times without
        // rebinding.
        quad.setAutoBind(false);

        frontTexture = new Texture(Gdx.files.internal("data/frontFog.jpg"), false);
        frontTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        leftTexture = new Texture(Gdx.files.internal("data/leftFog.jpg"), false);
        leftTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        rightTexture = new Texture(Gdx.files.internal("data/rightFog.jpg"), false);
        rightTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        bottomTexture = new Texture(Gdx.files.internal("data/bottomFog.jpg"), false);
        bottomTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        uTextureLoc = shader.getUniformLocation("s_texture");
        uMvpMatrixLoc = shader.getUniformLocation("u_mvp_matrix");
    }

    @Override
    public void dispose() {
        shader.dispose();
        quad.dispose();
        frontTexture.dispose();
        leftTexture.dispose();
        rightTexture.dispose();
        bottomTexture.dispose();
    }

    void render(Camera camera) {
        Gdx.gl20.glDepthMask(false);
        Gdx.gl20.glDisable(GL20.GL_DEPTH_TEST);

        shader.begin();
        quad.bind(shader);
        Gdx.gl20.glActiveTexture(GL20.GL_TEXTURE0);
        shader.setUniformi(uTextureLoc, 0); //the texture unit, not the handle

        // Follows the camera's position only; the camera's rotation still applies through
        // camera.combined.
        cameraTransform.setTranslation(camera.position);
        frontMvp.set(camera.combined).mul(cameraTransform);
        shader.setUniformMatrix(uMvpMatrixLoc, frontMvp);
        frontTexture.bind();
        quad.render(shader, GL20.GL_TRIANGLES);

        // The face rotation is multiplied after the front MVP, so it turns the quad in model space
        // before the view and projection.
        mat4.set(frontMvp).mul(leftTransform);
        shader.setUniformMatrix(uMvpMatrixLoc, mat4);
        leftTexture.bind();
        quad.render(shader, GL20.GL_TRIANGLES);

        mat4.set(frontMvp).mul(rightTransform);
        shader.setUniformMatrix(uMvpMatrixLoc, mat4);
        rightTexture.bind();
        quad.render(shader, GL20.GL_TRIANGLES);

        mat4.set(frontMvp).mul(bottomTransform);
        shader.setUniformMatrix(uMvpMatrixLoc, mat4);
        bottomTexture.bind();
        quad.render(shader, GL20.GL_TRIANGLES);

        quad.unbind(shader);
        shader.end();

        // Restores the depth state that the rest of the scene needs.
        Gdx.gl20.glDepthMask(true);
        Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
    }
}
