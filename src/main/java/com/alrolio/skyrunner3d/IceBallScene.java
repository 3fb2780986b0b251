/*
 * Builds two unit spheres once: a textured one with position and UV, drawn with shaders read from
 * the classpath, and a coarser position-only one with an inline shader that outputs black. render
 * draws each IceBall with the camera, and renderShadow draws it with the light's view-projection.
 * Both scale the sphere by the ball's radius and then apply its transform. Each sphere is a stack
 * of latitude rings whose vertex counts grow by 4 from a pole toward the equator, and the southern
 * half is a mirror of the northern half.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public class IceBallScene implements Disposable {

    //
    // attributes
    //
    // normal
    private ShaderProgram shader;
    private Mesh mesh;
    private Texture texture;
    // shadow
    private ShaderProgram shadowShader;
    private Mesh shadowMesh;

    // related to shader
    private int uMvpMatrixLoc;
    private int uTextureLoc;
    private int uLightDirLoc;
    private int uShadowMvpMatrixLoc;

    // helper
    private static Matrix4 mat4 = new Matrix4();
    private static Matrix3 mat3 = new Matrix3();
    private static Vector3 vec3 = new Vector3();


    //
    // constructors
    //
    public IceBallScene() {
        // shader
        String vertexShader = Gdx.files.classpath("com/alrolio/skyrunner3d/iceBall.vertex.glsl").readString();
        String fragmentShader = Gdx.files.classpath("com/alrolio/skyrunner3d/iceBall.fragment.glsl").readString();
        shader = new ShaderProgram(vertexShader, fragmentShader);
        // A shader that fails to compile logs its error and stops construction.
        if (!shader.isCompiled()) {
            Gdx.app.error("shader", shader.getLog());
            throw new IllegalStateException(shader.getLog());
        }

        // mesh
        mesh = new Mesh(true, 20*60, 1380,
                new VertexAttribute(Usage.Position, 3, "a_position"),
                new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord"));

        float[] vertices = new float[20*60];
        short[] indices = new short[1380];

        {
            int[] rowVtxCnt = new int[16]; // row0: north pole, row15: south pole
            // Ring counts are 1, 5, …, 29, then mirrored, so each hemisphere has 120 vertices: 240
            // in all, times 5 floats, fills the 1200-float array.
            for (int i=0; i<=7; ++i) {
                rowVtxCnt[i] = 4*i+1;
                rowVtxCnt[15-i] = 4*i+1;
            }

            int[] rowIdx = new int[16];
            rowIdx[0] = 0;
            // Prefix sums give each ring's first vertex index: ring 0 at 0, ring 1 at 1, ring 2 at
            // 6.
            for (int i=1; i<16; ++i) {
                rowIdx[i] = rowIdx[i-1] + rowVtxCnt[i-1];
            }

            final float R = 1.0f; // radius
            for (int i=0; i<=7; ++i) {
                // b runs from π/2 at the pole (y = 1) down to 0 at the equator ring (y = 0).
                float b = (MathUtils.PI * 0.5f) * (7-i) / 7.0f; // angle of vertical
                float cosb = MathUtils.cos(b);
                float sinb = MathUtils.sin(b);
                // The texture radius grows from 0 at the pole to 0.5 at the equator, so each
                // hemisphere maps onto a disc centred at (0.5, 0.5).
                float rUV = 0.5f * i / 7.0f; // for UV
                int m = rowVtxCnt[i];
                for (int j=0; j<m; ++j) {
                    float a = (MathUtils.PI * 2.0f) * j / m; // angle of level
                    float cosa = MathUtils.cos(a);
                    float sina = MathUtils.sin(a);

                    float x = R * cosb * sina;
                    float y = R * sinb;
                    float z = R * cosb * cosa;

                    float u = 0.5f + rUV * sina;
                    float v = 0.5f + rUV * cosa;

                    // north
                    int i0 = (rowIdx[i] + j) * 5;
                    vertices[i0+0] = x;
                    vertices[i0+1] = y;
                    vertices[i0+2] = z;
                    vertices[i0+3] = u;
                    vertices[i0+4] = v;
                    // south
                    int i1 = (rowIdx[15-i] + j) * 5;
                    // The southern vertex mirrors the northern one in y and keeps the same UV, so
                    // both halves show the same texture disc.
                    vertices[i1+0] = x;
                    vertices[i1+1] = -y;
                    vertices[i1+2] = z;
                    vertices[i1+3] = u;
                    vertices[i1+4] = v;
                }
            }

            // indices
            int ii = 0;
            for (int i=0; i<15; ++i) {
                // Rings 7 and 8 are both the equator (y = ±0) with 29 vertices, so the band
                // between them is skipped.
                if (i == 7) continue;
                int n0 = rowVtxCnt[i];
                int n1 = rowVtxCnt[i+1];
                int j0 = 0;
                int j1 = 0;
                // Zips the two rings together: each step makes one triangle and advances along the
                // ring whose next vertex comes first by angle. A band therefore makes n0 + n1
                // triangles.
                while (j0 < n0 || j1 < n1) {
                    // This is (j0+1)/n0 < (j1+1)/n1, cross-multiplied to stay in integers. For the
                    // pole (n0 = 1) and the 5-vertex ring, the else branch runs first and builds
                    // the fan around the pole.
                    if ((j0+1)*n1 < (j1+1)*n0) {
                        // The modulo wraps the last step back to vertex 0 of the ring, closing the
                        // band.
                        indices[ii++] = (short)(rowIdx[i] + (j0 % n0));
                        indices[ii++] = (short)(rowIdx[i+1] + (j1 % n1));
                        indices[ii++] = (short)(rowIdx[i] + ((j0+1) % n0));
                        ++ j0;
                    } else {
                        indices[ii++] = (short)(rowIdx[i] + (j0 % n0));
                        indices[ii++] = (short)(rowIdx[i+1] + (j1 % n1));
                        indices[ii++] = (short)(rowIdx[i+1] + ((j1+1) % n1));
                        ++ j1;
                    }
                }
            }
        }

        mesh.setVertices(vertices);
        mesh.setIndices(indices);

        // texture
        texture = new Texture(Gdx.files.internal("data/ice.jpg"), true);
        // The texture is loaded with mipmaps so the minifying filter can use them when balls are
        // far away.
        texture.setFilter(TextureFilter.MipMapLinearLinear, TextureFilter.Linear);

        // shadow
        vertexShader =
            "uniform mat4 u_mvp_matrix;\n" +
            "attribute vec4 a_position;\n" +
            "void main() {\n" +
            "  gl_Position = u_mvp_matrix * a_position;\n" +
            "}\n";
        // Every fragment is written as opaque black.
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

        // shadow mesh
        shadowMesh = new Mesh(true, 3*182, 6*173,
                new VertexAttribute(Usage.Position, 3, "a_position"));

        // Rings of 1 to 25 vertices per hemisphere give 91 each, 182 in all, times 3 floats.
        vertices = new float[3*182];
        indices = new short[6*173];

        {
            int[] rowVtxCnt = new int[14]; // row0: north pole, row13: south pole
            for (int i=0; i<=6; ++i) {
                rowVtxCnt[i] = 4*i+1;
                rowVtxCnt[13-i] = 4*i+1;
            }

            int[] rowIdx = new int[14];
            rowIdx[0] = 0;
            for (int i=1; i<14; ++i) {
                rowIdx[i] = rowIdx[i-1] + rowVtxCnt[i-1];
            }

            final float R = 1.0f; // radius
            for (int i=0; i<=6; ++i) {
                float b = (MathUtils.PI * 0.5f) * (6-i) / 6.0f; // angle of vertical
                float cosb = MathUtils.cos(b);
                float sinb = MathUtils.sin(b);
                int m = rowVtxCnt[i];
                for (int j=0; j<m; ++j) {
                    float a = (MathUtils.PI * 2.0f) * j / m; // angle of level
                    float cosa = MathUtils.cos(a);
                    float sina = MathUtils.sin(a);

                    float x = R * cosb * sina;
                    float y = R * sinb;
                    float z = R * cosb * cosa;

                    // north
                    int i0 = (rowIdx[i] + j) * 3;
                    vertices[i0+0] = x;
                    vertices[i0+1] = y;
                    vertices[i0+2] = z;
                    // south
                    int i1 = (rowIdx[13-i] + j) * 3;
                    vertices[i1+0] = x;
                    vertices[i1+1] = -y;
                    vertices[i1+2] = z;
                }
            }

            // indices
            int ii = 0;
            for (int i=0; i<13; ++i) {
                // Rings 6 and 13-6 are the same equator ring, so that band is skipped, as in the
                // textured mesh.
                if (i == 6) continue;
                int n0 = rowVtxCnt[i];
                int n1 = rowVtxCnt[i+1];
                int j0 = 0;
                int j1 = 0;
                while (j0 < n0 || j1 < n1) {
                    if ((j0+1)*n1 < (j1+1)*n0) {
                        indices[ii++] = (short)(rowIdx[i] + (j0 % n0));
                        indices[ii++] = (short)(rowIdx[i+1] + (j1 % n1));
                        indices[ii++] = (short)(rowIdx[i] + ((j0+1) % n0));
                        ++ j0;
                    } else {
                        indices[ii++] = (short)(rowIdx[i] + (j0 % n0));
                        indices[ii++] = (short)(rowIdx[i+1] + (j1 % n1));
                        indices[ii++] = (short)(rowIdx[i+1] + ((j1+1) % n1));
                        ++ j1;
                    }
                }
            }
        }

        shadowMesh.setVertices(vertices);
        shadowMesh.setIndices(indices);

        // location
        uMvpMatrixLoc = shader.getUniformLocation("u_mvp_matrix");
        // Uniform locations are looked up once here and reused on every draw.
        uTextureLoc = shader.getUniformLocation("s_texture");
        uLightDirLoc = shader.getUniformLocation("u_light_dir");
        uShadowMvpMatrixLoc = shadowShader.getUniformLocation("u_mvp_matrix");
    }

    //
    // interface Disposable
    //
    @Override
    public void dispose() {
        // Frees both shader programs, both meshes and the texture.
        shader.dispose();
        mesh.dispose();
        texture.dispose();
        shadowShader.dispose();
        shadowMesh.dispose();
    }

    //
    // methods
    //
    public void render(Camera camera, LightShadow light, Array<IceBall> iceBalls) {
        shader.begin();

        // Texture unit 0 is bound once and shared by every ball drawn in the loop.
        Gdx.gl20.glActiveTexture(GL20.GL_TEXTURE0);
        texture.bind();
        shader.setUniformi(uTextureLoc, 0);

        for (IceBall iceBall: iceBalls) {
            // MVP is camera.combined × ball transform × uniform scale r, because the mesh has
            // radius 1.
            mat4.set(camera.combined);
            mat4.mul(iceBall.getTransform());
            float s = iceBall.getR();
            mat4.scale(s, s, s);
            shader.setUniformMatrix(uMvpMatrixLoc, mat4);

            // For a rigid transform, the transposed 3×3 rotation is its inverse, so this turns the
            // world light direction into the ball's local frame, where the mesh is lit.
            mat3.set(iceBall.getTransform()).transpose();
            vec3.set(light.direction);
            vec3.mul(mat3); // now vec3 is in ice-ball-local-space
            shader.setUniformf(uLightDirLoc, vec3);

            mesh.render(shader, GL20.GL_TRIANGLES);
        }

        shader.end();
    }

    public void renderShadow(LightShadow light, Array<IceBall> iceBalls) {
        shadowShader.begin();

        for (IceBall iceBall: iceBalls) {
            // Same transform chain as render, but projected from the light and with no texture or
            // lighting.
            mat4.set(light.viewProjection).mul(iceBall.getTransform());
            float s = iceBall.getR();
            mat4.scale(s, s, s);
            shadowShader.setUniformMatrix(uShadowMvpMatrixLoc, mat4);

            shadowMesh.render(shadowShader, GL20.GL_TRIANGLES);
        }

        shadowShader.end();
    }

}
