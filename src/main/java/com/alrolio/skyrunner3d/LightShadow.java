/*
 * Sets up a directional light's orthographic camera and a 512×512 offscreen colour buffer for
 * shadow mapping. Each frame, update recentres the light's view box on the fireball and derives
 * shadowCombined, which maps a world point to texture coordinates in that buffer. Shadow casters
 * are drawn between begin and end, and the buffer starts each pass cleared to white. update must
 * run before either matrix is read, and dispose releases the framebuffer.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

public class LightShadow implements Disposable {
	final Vector3 direction = new Vector3(-3f / 13, 0.5538462f, -20f / 25);
	final Vector3 diffuseColor = new Vector3(0.8f, 0.8f, 0.8f);
	final Vector3 ambientColor = new Vector3(0.4f, 0.4f, 0.4f);
	final Vector3 specularColor = new Vector3(0.2f, 0.2f, 0.2f);
	
	private final Matrix4 projection = new Matrix4();
	private final Matrix4 view = new Matrix4();
	public final Matrix4 viewProjection = new Matrix4();
	public final Matrix4 shadowCombined = new Matrix4();
	
	// Maps clip space [-1, 1] to texture space [0, 1]
	private final static Matrix4 TEX = new Matrix4();
	
	static {
		TEX.val[Matrix4.M00] = 0.5f;
		TEX.val[Matrix4.M01] = 0.0f;
		TEX.val[Matrix4.M02] = 0.0f;
		TEX.val[Matrix4.M03] = 0.5f;
		TEX.val[Matrix4.M10] = 0.0f;
		TEX.val[Matrix4.M11] = 0.5f;
		TEX.val[Matrix4.M12] = 0.0f;
		TEX.val[Matrix4.M13] = 0.5f;
		TEX.val[Matrix4.M20] = 0.0f;
		TEX.val[Matrix4.M21] = 0.0f;
		TEX.val[Matrix4.M22] = 0.5f;
		TEX.val[Matrix4.M23] = 0.5f;
		TEX.val[Matrix4.M30] = 0.0f;
		TEX.val[Matrix4.M31] = 0.0f;
		TEX.val[Matrix4.M32] = 0.0f;
		TEX.val[Matrix4.M33] = 1.0f;
	}
	
	public LightShadow () {
		// The light box spans ±8 units on every axis around the light's origin; once update
		// translates it, geometry more than 8 units from the fireball in light space is clipped
		// out of the shadow map.
		projection.setToOrtho(-8, 8, -8, 8, -8, 8);
		
		updateViewMatrix();
		
		// RGB565 has no alpha, and false asks for no depth attachment, so begin only has a colour
		// buffer to clear.
		this.shadowFB = new FrameBuffer(Pixmap.Format.RGB565, 512, 512, false) {
			@Override
			protected Texture createTexture (FrameBufferTextureAttachmentSpec attachmentSpec) {
				Texture colorTexture = super.createTexture(attachmentSpec);
				// Linear filtering smooths lookups between texels, and clamping makes coordinates
				// outside [0,1] read the edge texel instead of wrapping.
				colorTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
				colorTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
				return colorTexture;
			}
		};
	}
	
	private void updateViewMatrix () {
		// The up vector must not be parallel to the look direction or the look-at basis collapses,
		// so the axis with the smaller dot product is chosen; here |0.554| < |-0.8|, so Y is used.
		if (Math.abs( direction.dot(Vector3.Y) ) < Math.abs( direction.dot(Vector3.Z) ))
			view.setToLookAt(direction, Vector3.Y);
		else
			view.setToLookAt(direction, Vector3.Z);
	}
	
	public void update (Vector3 fireBallPosition) {		
		// Matrices apply right to left: the translation first moves the fireball to the origin, so
		// a point at the fireball's position lands at clip-space (0,0,0), the centre of the ±8
		// box.
		viewProjection.set(projection).mul(view).translate( -fireBallPosition.x, -fireBallPosition.y, -fireBallPosition.z );
		// TEX halves and offsets each axis, so clip x = -1 becomes 0, x = 0 becomes 0.5 and x = 1
		// becomes 1.
		shadowCombined.set(TEX).mul(viewProjection);
	}
	
	public final FrameBuffer shadowFB;

	public void begin () {
		shadowFB.begin();
		// The viewport must match the 512×512 buffer rather than the screen, or the pass would
		// draw into only part of the map.
		Gdx.gl20.glViewport(0, 0, shadowFB.getWidth(), shadowFB.getHeight());
		Gdx.gl20.glClearColor(1f, 1f, 1f, 1f);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}
	
	public void end () {
		shadowFB.end();
	}

	@Override
	public void dispose() {
		shadowFB.dispose();
	}
}
