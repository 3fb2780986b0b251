/*
 * Builds the shared scene2d Skin for the game's menus once, at construction, and owns the GPU
 * resources behind it. The constructor draws six button images (start, leaderboard and restart,
 * each with a normal and a pressed look) into off-screen frame buffers with one ShapeRenderer. It
 * then loads three audio-button images and generates two fonts from a TrueType file. Everything is
 * registered in the Skin under string keys. It needs a live GL context because it calls Gdx.gl20
 * directly, and dispose() must run before the context is lost.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;

public class UISetting implements Disposable {
	/**
	 * Button sizes and text heights here are fractions of the screen height, so the UI scales with
	 * the display.
	 */
	public static final float START_BUTTON_SIZE = 0.382f;
	public static final float LEADERBOARD_BUTTON_SIZE = 0.23607598f;
	public static final float FAIL_INFO_HEIGHT = 0.18f;
	public static final float GAME_SCREEN_PROGRESS_CIRCLE_R = 0.1f;

	/**
	 * The frame buffers own the color textures that the Skin drawables point at, so they must live
	 * as long as the Skin.
	 */
	private FrameBuffer startButtonUpFB;
	private FrameBuffer startButtonDownFB;
	private FrameBuffer leaderboardButtonUpFB;
	private FrameBuffer leaderboardButtonDownFB;
	private FrameBuffer restartButtonUpFB;
	private FrameBuffer restartButtonDownFB;
	private Skin skin;
	private Texture audioButtonUpTexture;
	private Texture audioButtonDownTexture;
	private Texture audioButtonCheckedTexture;

	public UISetting() {
		ShapeRenderer renderer = new ShapeRenderer();
		// With an orthographic box of -1..1 on both axes, shape coordinates map onto the whole
		// frame buffer, so the unit circle fills the texture edge to edge.
		Matrix4 viewproj = new Matrix4().setToOrtho(-1f, 1f, -1f, 1f, -1f, 1f);
		renderer.setProjectionMatrix(viewproj);
		float h, x1, y1, x2, y2, a, x0, y0;
		int n, i;
		
		// Rounds the button's pixel size up to a power of two, e.g. a 1080 px height gives
		// 0.382*1080 = 412.56, truncated to 412, then 512.
		int size = MathUtils.nextPowerOfTwo((int)(START_BUTTON_SIZE * Gdx.graphics.getHeight()));
		startButtonUpFB = new FrameBuffer(Format.RGBA8888, size, size, false);
		startButtonUpFB.begin();
		// The viewport has to match the buffer size, or the -1..1 drawing would not cover the
		// whole texture.
		Gdx.gl20.glViewport(0, 0, size, size);
		// Clearing to zero alpha keeps everything outside the disc transparent when the texture is
		// drawn on screen.
		Gdx.gl20.glClearColor(0f, 0f, 0f, 0f);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		renderer.begin(ShapeType.Filled);
		renderer.setColor(1f, 1f, 1f, 0.75f);
		renderer.circle(0, 0, 1, 64);
		// Zero alpha is used so the triangle drawn over the disc becomes the transparent play
		// symbol.
		renderer.setColor(0, 0, 0, 0);
		// play symbol cut out of the disc
		renderer.triangle(-0.24f, 0.41569197f, -0.24f, -0.41569197f, 0.48f, 0);
		renderer.end();
		startButtonUpFB.end();

		startButtonDownFB = new FrameBuffer(Format.RGBA8888, size, size, false);
		startButtonDownFB.begin();
		Gdx.gl20.glViewport(0, 0, size, size);
		Gdx.gl20.glClearColor(0f, 0f, 0f, 0f);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		renderer.begin(ShapeType.Filled);
		Color cc = new Color(0, 1f, 0, 0.75f);
		Color cb = new Color(0.6f, 0.8f, 0.6f, 0.75f);
		h = 0.95f;
		y1 = 0;
		x1 = h;
		n = 64;
		// Draws a filled disc of radius 0.95 as a fan of 64 triangles, coloured green at the
		// centre and pale green at the rim, giving a radial gradient. The loop only emits 63
		// wedges, each from the previous rim point (x1,y1) to the next one.
		for (i = 1; i < n; i++) {
			a = MathUtils.PI2 * i / n;
			x2 = h * MathUtils.cos(a);
			y2 = h * MathUtils.sin(a);
			renderer.triangle(0, 0, x2, y2, x1, y1, cc, cb, cb);
			x1 = x2; y1 = y2;
		}
		// Closes the fan with the 64th wedge, from the last rim point back to the start point
		// (h,0).
		renderer.triangle(0, 0, h, 0, x1, y1, cc, cb, cb);
		renderer.setColor(0, 0, 0, 0);
		// This is the same play symbol as in the normal state, with every coordinate scaled by
		// 0.95 (e.g. 0.48*0.95 = 0.456) to match the smaller radius of the pressed disc.
		renderer.triangle(-0.22799999f, 0.39490736f, -0.22799999f, -0.39490736f, 0.45599997f, 0);
		renderer.end();
		startButtonDownFB.end();

		// For a 1080 px height this is 0.236*1080 = 254.96, which truncates to 254 and rounds up
		// to a 256 px buffer.
		size = MathUtils.nextPowerOfTwo((int)(LEADERBOARD_BUTTON_SIZE * Gdx.graphics.getHeight()));
		leaderboardButtonUpFB = new FrameBuffer(Format.RGBA8888, size, size, false);
		leaderboardButtonUpFB.begin();
		Gdx.gl20.glViewport(0, 0, size, size);
		Gdx.gl20.glClearColor(0f, 0f, 0f, 0f);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		renderer.begin(ShapeType.Filled);
		renderer.setColor(1f, 1f, 1f, 0.75f);
		renderer.circle(0, 0, 1, 64);
		// three bars of a chart
		renderer.setColor(0, 0, 0, 1);
		renderer.rect(-0.6f, -0.14584798f, 0.4f, 0.38192397f);
		renderer.rect(-0.20000002f, -0.38192397f, 0.4f, 0.618f);
		renderer.rect(0.19999999f, 4.6998262e-05f, 0.4f, 0.236029f);
		renderer.end();
		leaderboardButtonUpFB.end();

		leaderboardButtonDownFB = new FrameBuffer(Format.RGBA8888, size, size, false);
		leaderboardButtonDownFB.begin();
		Gdx.gl20.glViewport(0, 0, size, size);
		Gdx.gl20.glClearColor(0f, 0f, 0f, 0f);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		renderer.begin(ShapeType.Filled);
		cc = new Color(0, 1f, 0, 0.75f);
		cb = new Color(0.6f, 0.8f, 0.6f, 0.75f);
		h = 0.95f;
		y1 = 0;
		x1 = h;
		n = 64;
		for (i = 1; i < n; i++) {
			a = MathUtils.PI2 * i / n;
			x2 = h * MathUtils.cos(a);
			y2 = h * MathUtils.sin(a);
			renderer.triangle(0, 0, x2, y2, x1, y1, cc, cb, cb);
			x1 = x2; y1 = y2;
		}
		renderer.triangle(0, 0, h, 0, x1, y1, cc, cb, cb);
		renderer.setColor(0, 0, 0, 1);
		// The pressed bars are the normal bars scaled by 0.95, e.g. a width of 0.4 becomes 0.38.
		renderer.rect(-0.57f, -0.13855559f, 0.38f, 0.36282778f);
		renderer.rect(-0.19f, -0.36282778f, 0.38f, 0.58709997f);
		renderer.rect(0.19f, 4.4628978e-05f, 0.38f, 0.22422756f);
		renderer.end();
		leaderboardButtonDownFB.end();

		// Recomputes the start-button size because the variable was reused for the smaller
		// leaderboard buffers.
		size = MathUtils.nextPowerOfTwo((int)(START_BUTTON_SIZE * Gdx.graphics.getHeight()));
		restartButtonUpFB = new FrameBuffer(Format.RGBA8888, size, size, false);
		restartButtonUpFB.begin();
		Gdx.gl20.glViewport(0, 0, size, size);
		Gdx.gl20.glClearColor(0f, 0f, 0f, 0f);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		renderer.begin(ShapeType.Filled);
		renderer.setColor(1f, 1f, 1f, 0.75f);
		renderer.circle(0, 0, 1, 64);
		renderer.setColor(0, 0, 0, 0);
		// arrow head followed by the arc of a circular arrow
		h = 0.618f;
		// The arrow head sits at -135 degrees on radius h. It is a right triangle with legs of
		// 0.4, just past the arc's end at 230 degrees (that is, -130 degrees).
		x0 = h * MathUtils.cosDeg(-135f);
		y0 = h * MathUtils.sinDeg(-135f);
		renderer.triangle(x0 + 0.2f, y0 + 0.2f, x0 + 0.2f, y0 - 0.2f, x0 - 0.2f, y0 - 0.2f);
		n = 48;
		x1 = MathUtils.cosDeg(-45f);
		y1 = MathUtils.sinDeg(-45f);
		// Each of the 48 steps spans 275/48, about 5.73 degrees. Each step cuts one quad of the
		// ring between radii 0.518 and 0.718 (a band 0.2 wide centred on h = 0.618), split into
		// the two triangles below.
		for (i = 1; i <= n; i++) {
			a = -45f + 275f * i / n;	// -45 deg to 230 deg
			x2 = MathUtils.cosDeg(a);
			y2 = MathUtils.sinDeg(a);
			renderer.triangle(0.718f*x1, 0.718f*y1, 0.51799995f*x1, 0.51799995f*y1, 0.718f*x2, 0.718f*y2);
			renderer.triangle(0.51799995f*x1, 0.51799995f*y1, 0.51799995f*x2, 0.51799995f*y2, 0.718f*x2, 0.718f*y2);
			x1 = x2; y1 = y2;
		}
		renderer.end();
		restartButtonUpFB.end();

		restartButtonDownFB = new FrameBuffer(Format.RGBA8888, size, size, false);
		restartButtonDownFB.begin();
		Gdx.gl20.glViewport(0, 0, size, size);
		Gdx.gl20.glClearColor(0f, 0f, 0f, 0f);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		renderer.begin(ShapeType.Filled);
		cc = new Color(0, 1f, 0, 0.75f);
		cb = new Color(0.6f, 0.8f, 0.6f, 0.75f);
		h = 0.95f;
		y1 = 0;
		x1 = h;
		n = 64;
		for (i = 1; i < n; i++) {
			a = MathUtils.PI2 * i / n;
			x2 = h * MathUtils.cos(a);
			y2 = h * MathUtils.sin(a);
			renderer.triangle(0, 0, x2, y2, x1, y1, cc, cb, cb);
			x1 = x2; y1 = y2;
		}
		renderer.triangle(0, 0, h, 0, x1, y1, cc, cb, cb);
		renderer.setColor(0, 0, 0, 0);
		// The pressed restart arrow reuses the normal layout scaled by 0.95: radius 0.618 becomes
		// 0.5871, the ring becomes 0.4921 to 0.6821, and the head legs become 0.38.
		h = 0.58709997f;
		x0 = h * MathUtils.cosDeg(-135f);
		y0 = h * MathUtils.sinDeg(-135f);
		renderer.triangle(x0 + 0.19f, y0 + 0.19f, x0 + 0.19f, y0 - 0.19f, x0 - 0.19f, y0 - 0.19f);
		n = 48;
		x1 = MathUtils.cosDeg(-45f);
		y1 = MathUtils.sinDeg(-45f);
		for (i = 1; i <= n; i++) {
			a = -45f + 275f * i / n;	// -45 deg to 230 deg
			x2 = MathUtils.cosDeg(a);
			y2 = MathUtils.sinDeg(a);
			renderer.triangle(0.6821f*x1, 0.6821f*y1, 0.49209994f*x1, 0.49209994f*y1, 0.6821f*x2, 0.6821f*y2);
			renderer.triangle(0.49209994f*x1, 0.49209994f*y1, 0.49209994f*x2, 0.49209994f*y2, 0.6821f*x2, 0.6821f*y2);
			x1 = x2; y1 = y2;
		}
		renderer.end();
		restartButtonDownFB.end();
		// The renderer is only needed for drawing into the buffers; the finished textures stay
		// with the frame buffers.
		renderer.dispose();

		int height = Gdx.graphics.getHeight();
		skin = new Skin();
		// A 1x1 white texture gives the Skin a base drawable that can be tinted to any colour.
		Pixmap pixmap = new Pixmap(1, 1, Format.RGBA8888);
		pixmap.setColor(Color.WHITE);
		pixmap.fill();
		Texture texture = new Texture(pixmap);
		pixmap.dispose();
		skin.add("white", texture);
		Drawable drawable = skin.getDrawable("white");
		// This tints the white pixel to black at half alpha, for a translucent background.
		Drawable mainScreenBackground = skin.newDrawable(drawable, 0f, 0f, 0f, 0.5f);
		skin.add("mainBackground", mainScreenBackground, Drawable.class);

		// The buffers' color textures are wrapped without copying, so these drawables depend on
		// the frame buffers staying alive.
		Drawable mainScreenStartUp = new TextureRegionDrawable(new TextureRegion(startButtonUpFB.getColorBufferTexture()));
		skin.add("mainStartUp", mainScreenStartUp, Drawable.class);
		Drawable mainScreenStartDown = new TextureRegionDrawable(new TextureRegion(startButtonDownFB.getColorBufferTexture()));
		skin.add("mainStartDown", mainScreenStartDown, Drawable.class);
		Button.ButtonStyle startButtonStyle = new Button.ButtonStyle();
		startButtonStyle.up = mainScreenStartUp;
		startButtonStyle.down = mainScreenStartDown;
		skin.add("mainStart", startButtonStyle);

		Drawable leaderboardUp = new TextureRegionDrawable(new TextureRegion(leaderboardButtonUpFB.getColorBufferTexture()));
		skin.add("leaderboardUp", leaderboardUp, Drawable.class);
		Drawable leaderboardDown = new TextureRegionDrawable(new TextureRegion(leaderboardButtonDownFB.getColorBufferTexture()));
		skin.add("leaderboardDown", leaderboardDown, Drawable.class);
		Button.ButtonStyle leaderboardButtonStyle = new Button.ButtonStyle();
		leaderboardButtonStyle.up = leaderboardUp;
		leaderboardButtonStyle.down = leaderboardDown;
		skin.add("leaderboard", leaderboardButtonStyle);

		Drawable restartUp = new TextureRegionDrawable(new TextureRegion(restartButtonUpFB.getColorBufferTexture()));
		skin.add("restartUp", restartUp, Drawable.class);
		Drawable restartDown = new TextureRegionDrawable(new TextureRegion(restartButtonDownFB.getColorBufferTexture()));
		skin.add("restartDown", restartDown, Drawable.class);
		Button.ButtonStyle restartButtonStyle = new Button.ButtonStyle();
		restartButtonStyle.up = restartUp;
		restartButtonStyle.down = restartDown;
		skin.add("restart", restartButtonStyle);

		// audio toggle button
		audioButtonUpTexture = new Texture(Gdx.files.internal("data/audioUp.png"), false);
		audioButtonDownTexture = new Texture(Gdx.files.internal("data/audioDown.png"), false);
		audioButtonCheckedTexture = new Texture(Gdx.files.internal("data/audioChecked.png"), false);
		Drawable audioUp = new TextureRegionDrawable(new TextureRegion(audioButtonUpTexture));
		Drawable audioDown = new TextureRegionDrawable(new TextureRegion(audioButtonDownTexture));
		Drawable audioChecked = new TextureRegionDrawable(new TextureRegion(audioButtonCheckedTexture));
		skin.add("audioUp", audioUp, Drawable.class);
		skin.add("audioDown", audioDown, Drawable.class);
		skin.add("audioChecked", audioChecked, Drawable.class);
		// The third image is the checked state, so this button toggles between two looks.
		Button.ButtonStyle audioButtonStyle = new Button.ButtonStyle(audioUp, audioDown, audioChecked);
		skin.add("audio", audioButtonStyle);

		FileHandle fontFile = Gdx.files.internal("data/arial.ttf");
		FreeTypeFontGenerator generator = new FreeTypeFontGenerator(fontFile);
		FreeTypeFontParameter failInfoFontParam = new FreeTypeFontParameter();
		// Font pixel size is a fraction of the screen height, e.g. 0.18*0.8*1080 = 155.52, giving
		// 155 px.
		failInfoFontParam.size = (int)(FAIL_INFO_HEIGHT * 0.8f * height);
		BitmapFont failInfoFont = generator.generateFont(failInfoFontParam);
		skin.add("failInfo", failInfoFont);
		LabelStyle failInfoLabelStyle = new LabelStyle(failInfoFont, Color.RED);
		// Reusing the "failInfo" name does not clash, because the Skin keys resources by type as
		// well as name.
		skin.add("failInfo", failInfoLabelStyle);
		LabelStyle timeLabelStyle = new LabelStyle(failInfoFont, Color.WHITE);
		skin.add("time", timeLabelStyle);
		FreeTypeFontParameter gameFontParam = new FreeTypeFontParameter();
		// For 1080 px this is 0.1*0.4*1080 = 43.2, giving a 43 px font.
		gameFontParam.size = (int)(GAME_SCREEN_PROGRESS_CIRCLE_R * 0.4f * height);
		BitmapFont gameFont = generator.generateFont(gameFontParam);
		skin.add("game", gameFont);
		// The generated fonts keep their own glyph textures, so the generator can be freed here.
		generator.dispose();
	}

	@Override
	public void dispose() {
		startButtonUpFB.dispose();
		startButtonDownFB.dispose();
		leaderboardButtonUpFB.dispose();
		leaderboardButtonDownFB.dispose();
		restartButtonUpFB.dispose();
		restartButtonDownFB.dispose();
		audioButtonUpTexture.dispose();
		audioButtonDownTexture.dispose();
		audioButtonCheckedTexture.dispose();
		skin.dispose();
	}

	/**
	 * Returns the one Skin built in the constructor; its resources become invalid after dispose().
	 */
	public Skin getSkin() { return skin; }
}
