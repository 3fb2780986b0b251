/*
 * Builds one pillar mesh and shader at construction, then draws that mesh once for each MeshNode
 * handed out by createPillar, using the node's transform as the model matrix. The mesh is a
 * cylinder of radius 0.5 running from y = 0 down to y = -120, with per-ring colors on its side, a
 * flat-colored disc capping its top at y = 0, and no bottom cap. Callers place pillars by writing
 * into node transforms between renders. render binds the shader and mesh once per call and issues
 * one draw per node; dispose frees the GPU objects and drops the nodes.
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
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public class PillarScene implements Disposable {


    private final ShaderProgram pillarShader;
    private final Mesh pillarMesh;
    private final Array<MeshNode> pillarNodes = new Array<MeshNode>();

    /**
     * Uniform locations are looked up once, after the program compiles, and reused on every
     * render.
     */
    private int uCameraPositionLoc;
    private int uVpMatrixLoc;
    private int uModelMatrixLoc;

    public PillarScene() {
        String vertexShader, fragmentShader;
        vertexShader = Gdx.files.classpath("com/alrolio/skyrunner3d/icePillar.vertex.glsl").readString();
        fragmentShader = Gdx.files.classpath("com/alrolio/skyrunner3d/icePillar.fragment.glsl").readString();
        pillarShader = new ShaderProgram(vertexShader, fragmentShader);
        // A failed compile is logged and then aborts construction, so no PillarScene is left
        // holding an uncompiled shader.
        if (!pillarShader.isCompiled()) {
            Gdx.app.error("shader", "Compile pillar shader failed.");
            Gdx.app.error("shader", pillarShader.getLog());
            throw new IllegalStateException(pillarShader.getLog());
        }

        // div is the number of side segments and length the pillar height; skirt would push the
        // top edge below y = 0 and is 0 here.
        int div = 32;
        float length = 120f;
        float skirt = 0f;

        // One RGB row per ring step, div + 1 = 33 rows, read by index i in the loop below; the
        // last row nearly repeats the first, so both seam vertices get almost the same color.
        double[][] vertColors ={{0.4351599645903036,0.6591549430910533,0.6591549430910533},{0.4296899891939175,0.6591549430910533,0.6591549430910533},{0.43009921628896586,0.6591549430910533,0.6591549430910533},{0.43639196035574934,0.6591549430910533,0.6591549430910533},{0.4486299500535213,0.6591549430910533,0.6591549430910533},{0.466908456484865,0.6591549430910533,0.6591549430910533},{0.49130903405531046,0.6591549430910533,0.6591549430910533},{0.5218279216549427,0.6591549430910533,0.6591549430910533},{0.5582812897408439,0.6591549430910533,0.6591549430910533},{0.6001934435970555,0.6591549430910533,0.6591549430910533},{0.6552653569881489,0.6926434081355153,0.6926434081355153},{0.7166148059999882,0.7501612412388597,0.7501612412388597},{0.7744906137606282,0.8041817533413042,0.8041817533413042},{0.8265687073781985,0.8526289664578033,0.8526289664578033},{0.8707637434719104,0.8936410813578006,0.8936410813578006},{0.9053097796933315,0.9256420254655482,0.9256420254655482},{0.928828542299768,0.9474020204453216,0.9474020204453216},{0.9403826799272859,0.9580848418931937,0.9580848418931937},{0.9395119689512152,0.9572799549719181,0.9572799549719181},{0.9262510853135608,0.9450182910344936,0.9450182910344936},{0.9011282660654725,0.9217710589496154,0.9217710589496154},{0.8651449094563353,0.888431636809107,0.888431636809107},{0.819736895392239,0.8462812399088651,0.8462812399088651},{0.7667191019139168,0.7969396843635509,0.7969396843635509},{0.7082152399785966,0.7423031384817074,0.7423031384817074},{0.6465756882495104,0.6844712540810467,0.6844712540810467},{0.5940508617398066,0.6591549430910533,0.6591549430910533},{0.5528572062745998,0.6591549430910533,0.6591549430910533},{0.5172105255310456,0.6591549430910533,0.6591549430910533},{0.48753879802980477,0.6591549430910533,0.6591549430910533},{0.4639943253544981,0.6591549430910533,0.6591549430910533},{0.4465637824176638,0.6591549430910533,0.6591549430910533},{0.43515996459030354, 0.6591549430910532, 0.6591549430910532}};
        float[] upColor = new float[]{0.78f, 0.78f, 0.83f};
        pillarMesh = new Mesh(true, 200 * 3, 32 * 9, new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"), new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 3, "a_color"));

        // (div + 1) * 3 ring vertices plus one center make 100 vertices of 6 floats, 600 floats in
        // all, and div * 9 = 288 indices, so both arrays are filled exactly.
        float[] vertices = new float[200 * 3];
        short[] indices = new short[32 * 9];
        int vertIdx = 0, idxIdx = 0;
        float azimuth;
        float x, y, z;
        float r, g, b;
        float ur = upColor[0], ug = upColor[1], ub = upColor[2];
        // Per ring step: bottom side vertex, top side vertex, top cap vertex
        for (int i = 0; i <= div; i++) {
            // i = div gives azimuth 2π, repeating the i = 0 position as a separate seam vertex
            // with its own color; x = 0.5 sin and z = 0.5 cos give a ring one unit across.
            azimuth = 2 * (float) Math.PI * i / div;
            z = 0.5f * (float) Math.cos(azimuth);
            x = 0.5f * (float) Math.sin(azimuth);

            r = (float)vertColors[i][0]; g = (float)vertColors[i][1]; b = (float)vertColors[i][2];

            vertices[vertIdx++] = x;
            vertices[vertIdx++] = -skirt - length;
            vertices[vertIdx++] = z;
            vertices[vertIdx++] = r;
            vertices[vertIdx++] = g;
            vertices[vertIdx++] = b;

            vertices[vertIdx++] = x;
            vertices[vertIdx++] = -skirt;
            vertices[vertIdx++] = z;
            vertices[vertIdx++] = r;
            vertices[vertIdx++] = g;
            vertices[vertIdx++] = b;

            // A second vertex on the top edge carries upColor, so the flat cap does not pick up
            // the side colors.
            vertices[vertIdx++] = x;
            vertices[vertIdx++] = -skirt;
            vertices[vertIdx++] = z;
            vertices[vertIdx++] = ur;
            vertices[vertIdx++] = ug;
            vertices[vertIdx++] = ub;
        }

//base
        vertices[vertIdx++] = 0;
        // Center of the top cap, at index (div + 1) * 3 = 99 and shared by every cap triangle.
        vertices[vertIdx++] = 0f;
        vertices[vertIdx++] = 0;
        vertices[vertIdx++] = ur;
        vertices[vertIdx++] = ug;
        vertices[vertIdx++] = ub;

        for (int i = 0; i < div; i++) {
            // Step i's vertices start at n = 3i: n is bottom, n + 1 top side, n + 2 cap; n + 3 and
            // n + 4 are the next step's bottom and top. For i = 0 the triangles are (0, 4, 1), (0,
            // 3, 4) and the cap (2, 5, 99).
            int n = i * 3;
            indices[idxIdx++] = (short)(n + 0);
            indices[idxIdx++] = (short)(n + 4);
            indices[idxIdx++] = (short)(n + 1);

            indices[idxIdx++] = (short)(n + 0);
            indices[idxIdx++] = (short)(n + 3);
            indices[idxIdx++] = (short)(n + 4);

            indices[idxIdx++] = (short)(n + 2);
            indices[idxIdx++] = (short)(n + 5);
            indices[idxIdx++] = (short)((div + 1) * 3);
        }
        pillarMesh.setVertices(vertices);
        pillarMesh.setIndices(indices);
        // Auto-bind is off because render binds the mesh once before its loop; any other draw of
        // this mesh has to bind and unbind it itself.
        pillarMesh.setAutoBind(false);

        uCameraPositionLoc = pillarShader.getUniformLocation("u_camera_position");
        uVpMatrixLoc = pillarShader.getUniformLocation("u_vp_matrix");
        uModelMatrixLoc = pillarShader.getUniformLocation("u_m_matrix");

    }

    /**
     * The node stays in the draw list until dispose clears it; its transform starts as identity,
     * which draws the raw cylinder at the origin.
     */
    MeshNode createPillar(){
        MeshNode node = new MeshNode();
        pillarNodes.add(node);
        return node;
    }

    /**
     * The camera's combined matrix should be current before this call; begin and bind wrap all
     * draws so shader and buffers are set up once per call.
     */
    void render(Camera camera){
        pillarShader.begin();
        pillarMesh.bind(pillarShader);

        // The camera position is the same for every node, so it is set once outside the loop.
        pillarShader.setUniformf(uCameraPositionLoc, camera.position);

        for(MeshNode node : pillarNodes){
            pillarShader.setUniformMatrix(uVpMatrixLoc, camera.combined);
            pillarShader.setUniformMatrix(uModelMatrixLoc, node.transform);
            // One draw call per node, each using its own model matrix and the whole index buffer.
            pillarMesh.render(pillarShader, GL20.GL_TRIANGLES);
        }

        pillarMesh.unbind(pillarShader);
        pillarShader.end();
    }

    @Override
    public void dispose() {
        // Nodes are only cleared, not freed: MeshNode holds no native resource, and a caller still
        // holding one keeps a plain Matrix4.
        pillarShader.dispose();
        pillarMesh.dispose();
        pillarNodes.clear();
    }

    /**
     * Holds one pillar's model matrix; render reads transform on every call, so writes to it show
     * up on the next draw.
     */
    public static class MeshNode {
        public final Matrix4 transform = new Matrix4();
    }
}
