/*
 * Draws many copies of one wooden plank box, each placed by its own transform, lit by a
 * directional light and shaded against a shadow map. The constructor loads and compiles the
 * shader, builds a 24-vertex box mesh, loads a repeating mipmapped texture and caches all uniform
 * locations. createNode appends a Node to a deque and hands it back so the caller can change its
 * transform, visibility and burn factor. render then sets the shared light, material and texture
 * state once and draws every visible node in creation order. The scratch matrices are static, so
 * all instances share them.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayDeque;

public class WoodScene implements Disposable {

    /**
     * Scratch matrices reused for every node so render allocates nothing; being static, they are
     * shared by all WoodScene instances.
     */
    private static final Matrix4 mat4 = new Matrix4();
    private static final Matrix3 mat3 = new Matrix3();

    /**
     * Per-plank state that render reads each frame; callers change the package-private fields
     * directly.
     */
    public static class Node {
        /**
         * Starts as identity; render uses it for the camera MVP, for the shadow MVP and, through
         * its upper-left 3×3, for the normal matrix.
         */
        final Matrix4 transform = new Matrix4();
        /**
         * A hidden node stays in the deque and is only skipped by render.
         */
        boolean isVisiable = true;
        /**
         * Passed unchanged to u_burn_factor for this node.
         */
        float burnFactor = -0.001f;
        /**
         * Each component is random in [0, 1), so every node gets its own u_uv_offset; the Repeat
         * wrap set on the texture keeps shifted coordinates in range.
         */
        final Vector2 uvOffset = new Vector2(MathUtils.random(), MathUtils.random());
    }

    /**
     * The same vector is sent as both the diffuse and the ambient material color.
     */
    private Vector3 materialDiffuse = new Vector3(0.8f, 0.8f, 0.8f);

    /**
     * Nodes are only ever appended; dispose is the only place that removes them, and it clears all
     * of them.
     */
    private ArrayDeque<Node> nodes;

    private ShaderProgram shader;
    private Mesh mesh;
    private Texture texture;

    /**
     * Looked up once in the constructor; libGDX returns -1 for a name the linked shader does not
     * use.
     */
    private int uLightDirectionLoc;
    private int uLightDiffuseLoc;
    private int uLightAmbientLoc;
    private int uMaterialDiffuseLoc;
    private int uMaterialAmbientLoc;
    private int uShadowTextureLoc;
    private int uTextureLoc;
    private int uMvpMatrixLoc;
    private int uShadowMvpMatrixLoc;
    private int uNormalMatrixLoc;
    private int uBurnFactorLoc;
    private int uUvOffsetLoc;

    /**
     * nodesCapacity is only the deque's starting size, and more nodes can still be added. The
     * constructor needs a current GL context because it compiles shaders and uploads buffers.
     */
    public WoodScene(int nodesCapacity) {
        nodes = new ArrayDeque<>(nodesCapacity);

        String vs = Gdx.files.classpath("com/alrolio/skyrunner3d/plank.vertex.glsl").readString();
        String fs = Gdx.files.classpath("com/alrolio/skyrunner3d/plank.fragment.glsl").readString();
        shader = new ShaderProgram(vs, fs);

        // A compile failure is logged and then thrown, so no scene is built around a broken
        // shader.
        if(!shader.isCompiled()) {
            Gdx.app.error("shader", "Compile PlankScene shader failed.");
            Gdx.app.error("shader", shader.getLog());
            throw new IllegalStateException(shader.getLog());
        }

        mesh = new Mesh(true, 192, 36,
                new VertexAttribute(Usage.Position, 3, "a_position"),
                new VertexAttribute(Usage.Normal, 3, "a_normal"),
                new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord"));

        // 24 vertices of 8 floats each make 192 floats. The 36 indices come from 6 faces × 2
        // triangles × 3.
        float[] vertices = new float[192];
        short[] indices = new short[36];

        // each vertex: position (3), normal (3), texture coordinates (2)
        int vi = 0;
        // The box spans x ±1.75, y ±0.125 and z ±0.75, a 3.5 × 0.25 × 1.5 slab. This face lies at
        // z = -0.75 with normal (0,0,-1), and its u coordinate runs from 0.0125 to 0.1875.
        vertices[vi++] = -1.75f; vertices[vi++] = -0.125f; vertices[vi++] = -0.75f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = -1f; vertices[vi++] = 0.0125f; vertices[vi++] = 0f; // bottom left
        vertices[vi++] =  1.75f; vertices[vi++] = -0.125f; vertices[vi++] = -0.75f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = -1f; vertices[vi++] = 0.1875f; vertices[vi++] = 0f; // bottom right
        vertices[vi++] = -1.75f; vertices[vi++] =  0.125f; vertices[vi++] = -0.75f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = -1f; vertices[vi++] = 0.0125f; vertices[vi++] = 0.0125f; // top left
        vertices[vi++] =  1.75f; vertices[vi++] =  0.125f; vertices[vi++] = -0.75f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = -1f; vertices[vi++] = 0.1875f; vertices[vi++] = 0.0125f; // top right

        // Every face has its own four vertices instead of sharing corners, because each vertex
        // carries one normal and one uv pair, and these differ from face to face.
        vertices[vi++] = -1.75f; vertices[vi++] = -0.125f; vertices[vi++] = -0.75f; vertices[vi++] = -1f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = 0.0125f; // bottom front
        vertices[vi++] = -1.75f; vertices[vi++] =  0.125f; vertices[vi++] = -0.75f; vertices[vi++] = -1f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = 0.0125f; vertices[vi++] = 0.0125f; // top front
        vertices[vi++] = -1.75f; vertices[vi++] = -0.125f; vertices[vi++] =  0.75f; vertices[vi++] = -1f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = 0.0875f; // bottom back
        vertices[vi++] = -1.75f; vertices[vi++] =  0.125f; vertices[vi++] =  0.75f; vertices[vi++] = -1f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = 0.0125f; vertices[vi++] = 0.0875f; // top back

        vertices[vi++] = -1.75f; vertices[vi++] = 0.125f; vertices[vi++] = -0.75f; vertices[vi++] = 0f; vertices[vi++] = 1f; vertices[vi++] = 0f; vertices[vi++] = 0.0125f; vertices[vi++] = 0.0125f; // left front
        vertices[vi++] =  1.75f; vertices[vi++] = 0.125f; vertices[vi++] = -0.75f; vertices[vi++] = 0f; vertices[vi++] = 1f; vertices[vi++] = 0f; vertices[vi++] = 0.1875f; vertices[vi++] = 0.0125f; // right front
        vertices[vi++] = -1.75f; vertices[vi++] = 0.125f; vertices[vi++] =  0.75f; vertices[vi++] = 0f; vertices[vi++] = 1f; vertices[vi++] = 0f; vertices[vi++] = 0.0125f; vertices[vi++] = 0.0875f; // left back
        vertices[vi++] =  1.75f; vertices[vi++] = 0.125f; vertices[vi++] =  0.75f; vertices[vi++] = 0f; vertices[vi++] = 1f; vertices[vi++] = 0f; vertices[vi++] = 0.1875f; vertices[vi++] = 0.0875f; // right back

        vertices[vi++] = 1.75f; vertices[vi++] =  0.125f; vertices[vi++] = -0.75f; vertices[vi++] = 1f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = 0.1875f; vertices[vi++] = 0.0125f; // top front
        vertices[vi++] = 1.75f; vertices[vi++] = -0.125f; vertices[vi++] = -0.75f; vertices[vi++] = 1f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = 0.2f; vertices[vi++] = 0.0125f; // bottom front
        vertices[vi++] = 1.75f; vertices[vi++] =  0.125f; vertices[vi++] =  0.75f; vertices[vi++] = 1f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = 0.1875f; vertices[vi++] = 0.0875f; // top back
        vertices[vi++] = 1.75f; vertices[vi++] = -0.125f; vertices[vi++] =  0.75f; vertices[vi++] = 1f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = 0.2f; vertices[vi++] = 0.0875f; // bottom back

        vertices[vi++] = -1.75f; vertices[vi++] =  0.125f; vertices[vi++] = 0.75f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = 1f; vertices[vi++] = 0.0125f; vertices[vi++] = 0.0875f; // left top
        vertices[vi++] =  1.75f; vertices[vi++] =  0.125f; vertices[vi++] = 0.75f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = 1f; vertices[vi++] = 0.1875f; vertices[vi++] = 0.0875f; // right top
        vertices[vi++] = -1.75f; vertices[vi++] = -0.125f; vertices[vi++] = 0.75f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = 1f; vertices[vi++] = 0.0125f; vertices[vi++] = 0.1f; // left bottom
        vertices[vi++] =  1.75f; vertices[vi++] = -0.125f; vertices[vi++] = 0.75f; vertices[vi++] = 0f; vertices[vi++] = 0f; vertices[vi++] = 1f; vertices[vi++] = 0.1875f; vertices[vi++] = 0.1f; // right bottom

        vertices[vi++] = -1.75f; vertices[vi++] = -0.125f; vertices[vi++] =  0.75f; vertices[vi++] = 0f; vertices[vi++] = -1f; vertices[vi++] = 0f; vertices[vi++] = 0.0125f; vertices[vi++] = 0.1f; // left back
        vertices[vi++] =  1.75f; vertices[vi++] = -0.125f; vertices[vi++] =  0.75f; vertices[vi++] = 0f; vertices[vi++] = -1f; vertices[vi++] = 0f; vertices[vi++] = 0.1875f; vertices[vi++] = 0.1f; // right back
        vertices[vi++] = -1.75f; vertices[vi++] = -0.125f; vertices[vi++] = -0.75f; vertices[vi++] = 0f; vertices[vi++] = -1f; vertices[vi++] = 0f; vertices[vi++] = 0.0125f; vertices[vi++] = 0.175f; // left front
        vertices[vi++] =  1.75f; vertices[vi++] = -0.125f; vertices[vi++] = -0.75f; vertices[vi++] = 0f; vertices[vi++] = -1f; vertices[vi++] = 0f; vertices[vi++] = 0.1875f; vertices[vi++] = 0.175f; // right front

        // Each face is split along a diagonal into two triangles. Seen from outside, the order is
        // counter-clockwise: for face 0 the points 0, 2, 3 run bottom-right, top-right, top-left
        // when viewed from -z. GL_CULL_FACE in render depends on this, and reversing a triangle's
        // order makes it culled from outside.
        int ii = 0;
        indices[ii++] = 0; indices[ii++] = 2; indices[ii++] = 3;
        indices[ii++] = 0; indices[ii++] = 3; indices[ii++] = 1;

        indices[ii++] = 4; indices[ii++] = 7; indices[ii++] = 5;
        indices[ii++] = 4; indices[ii++] = 6; indices[ii++] = 7;

        indices[ii++] = 8; indices[ii++] = 10; indices[ii++] = 11;
        indices[ii++] = 8; indices[ii++] = 11; indices[ii++] = 9;

        indices[ii++] = 12; indices[ii++] = 14; indices[ii++] = 15;
        indices[ii++] = 12; indices[ii++] = 15; indices[ii++] = 13;

        indices[ii++] = 16; indices[ii++] = 18; indices[ii++] = 19;
        indices[ii++] = 16; indices[ii++] = 19; indices[ii++] = 17;

        indices[ii++] = 20; indices[ii++] = 22; indices[ii++] = 23;
        indices[ii++] = 20; indices[ii++] = 23; indices[ii++] = 21;

        mesh.setVertices(vertices);
        mesh.setIndices(indices);
        // render binds the mesh once with bind(shader), and every node's draw call reuses that
        // binding instead of rebinding.
        mesh.setAutoBind(false);

        // true makes libGDX generate mipmaps, which the MipMapLinearLinear minification filter
        // needs.
        texture = new Texture(Gdx.files.internal("data/wood.jpg"), true);
        texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);

        // The dotted names address members of GLSL struct uniforms.
        uLightDirectionLoc = shader.getUniformLocation("u_light.direction");
        uLightDiffuseLoc = shader.getUniformLocation("u_light.diffuse_color");
        uLightAmbientLoc = shader.getUniformLocation("u_light.ambient_color");
        uMaterialDiffuseLoc = shader.getUniformLocation("u_material.diffuse_color");
        uMaterialAmbientLoc = shader.getUniformLocation("u_material.ambient_color");
        uShadowTextureLoc = shader.getUniformLocation("s_shadow_texture");
        uTextureLoc = shader.getUniformLocation("s_texture");
        uMvpMatrixLoc = shader.getUniformLocation("u_mvp_matrix");
        uShadowMvpMatrixLoc = shader.getUniformLocation("u_shadow_mvp_matrix");
        uNormalMatrixLoc = shader.getUniformLocation("u_normal_matrix");
        uBurnFactorLoc = shader.getUniformLocation("u_burn_factor");
        uUvOffsetLoc = shader.getUniformLocation("u_uv_offset");
    }

    @Override
    public void dispose() {
        // Frees the GL objects. Node objects that callers still hold stay valid Java objects but
        // are no longer drawn.
        shader.dispose();
        mesh.dispose();
        texture.dispose();
        nodes.clear();
    }

    /**
     * The new node joins the end of the deque and is drawn from the next render on. No method
     * removes nodes, so set isVisiable to false to hide one.
     */
    public Node createNode() {
        Node node = new Node();
        nodes.offer(node);
        return node;
    }

    public void render(Camera camera, LightShadow light) {
        // Both states stay enabled after render returns.
        Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl20.glEnable(GL20.GL_CULL_FACE);

        // Light, material and texture uniforms are the same for every node, so they are set once
        // before the loop.
        shader.begin();

        shader.setUniformf(uLightDirectionLoc, light.direction);
        shader.setUniformf(uLightDiffuseLoc, light.diffuseColor);
        shader.setUniformf(uLightAmbientLoc, light.ambientColor);
        shader.setUniformf(uMaterialDiffuseLoc, materialDiffuse);
        shader.setUniformf(uMaterialAmbientLoc, materialDiffuse);
        // The shadow map is bound while unit 1 is active. The active unit is switched back to 0
        // before the wood texture binds, so it lands on unit 0. The sampler uniforms must hold
        // these same unit numbers.
        Gdx.gl20.glActiveTexture(GL20.GL_TEXTURE1);
        light.shadowFB.getColorBufferTexture().bind();
        shader.setUniformi(uShadowTextureLoc, 1);
        Gdx.gl20.glActiveTexture(GL20.GL_TEXTURE0);
        texture.bind();
        shader.setUniformi(uTextureLoc, 0);
        mesh.bind(shader);

        for(Node node : nodes) {
            if(node.isVisiable) {
                // mat4 is filled first with camera.combined × transform and uploaded as the MVP.
                // It is then overwritten with shadowCombined × transform. The reuse works because
                // setUniformMatrix hands the values to GL during the call.
                mat4.set(camera.combined).mul(node.transform);
                shader.setUniformMatrix(uMvpMatrixLoc, mat4);
                mat4.set(light.shadowCombined).mul(node.transform);
                shader.setUniformMatrix(uShadowMvpMatrixLoc, mat4);

                // Matrix3.set(Matrix4) keeps the upper-left 3×3, the rotation and scale, and drops
                // the translation that must not move normals.
                mat3.set(node.transform);
                shader.setUniformMatrix(uNormalMatrixLoc, mat3);

                shader.setUniformf(uBurnFactorLoc, node.burnFactor);
                shader.setUniformf(uUvOffsetLoc, node.uvOffset);

                // One draw call of the 36 indices per visible node, using the mesh binding made
                // before the loop.
                mesh.render(shader, GL20.GL_TRIANGLES);
            }
        }

        // Pairs with mesh.bind at the top; the shader must still be active when this runs, so it
        // comes before shader.end.
        mesh.unbind(shader);
        shader.end();
    }

}
