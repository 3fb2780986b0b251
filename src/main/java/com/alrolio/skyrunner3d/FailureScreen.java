/*
 * Abstract failure screen: a scene2d table shows the fail label and a restart button over an
 * animated glowing disk drawn with ShapeRenderer. show installs an input multiplexer that feeds
 * the stage first and then a BACK-key handler, and hide removes it. The restart button calls
 * onRestart and BACK calls onCancel; subclasses supply both. reset restarts the glow animation,
 * and resize keeps the stage viewport and the disk's orthographic projection in step with the
 * window.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

public abstract class FailureScreen implements Screen {
  private InputMultiplexer inputMultiplexer = new InputMultiplexer();
  private Stage stage = new Stage(new ScreenViewport());

  private ShapeRenderer renderer = new ShapeRenderer();

  private FallingBallLight backgroundLight = new FallingBallLight();

  private Matrix4 mat4 = new Matrix4();

  public FailureScreen(Skin _skin) {
    // The projection spans -aspect..aspect by -1..1 so the disk stays round. For example,
    // 1920x1080 gives x from -1.78 to 1.78.
    final float aspectRatio = (float) Gdx.graphics.getWidth() / Gdx.graphics.getHeight();
    mat4.setToOrtho(-aspectRatio, aspectRatio, -1.f, 1.f, -1.f, 1.f);
    renderer.setProjectionMatrix(mat4);


    inputMultiplexer.addProcessor(stage);
    // Sees only events the stage did not handle, since the stage was added first.
    inputMultiplexer.addProcessor(new InputAdapter() {
      @Override
      public boolean keyUp(int keycode) {
        boolean processed = false;
            
        // Returning true for BACK consumes it; other keys return false and pass on.
        if (keycode == Input.Keys.BACK) {
          processed = true;
          onCancel();
        }
            
        return processed;
      }
    });

    {  
      Table root = new Table(_skin);
      root.setFillParent(true);

      stage.addActor(root);
    
      // Expanding empty cells share the spare height between the fixed-height rows.
      root.add().expandY();
      root.row();
      root.add("YOU FAILED!", "failInfo").height(Value.percentHeight(UISetting.FAIL_INFO_HEIGHT, root));
      root.row();
      root.add().expandY();
      root.row(); 

      Button startButton = new Button(_skin, "restart");
      startButton.addListener(new ChangeListener() {
        @Override
        public void changed (ChangeEvent _event, Actor _actor) {
          onRestart();
        }
      });
      // Width and height are both a share of root height, which keeps the button square.
      root.add(startButton).height(Value.percentHeight(UISetting.START_BUTTON_SIZE, root)).width(Value.percentHeight(UISetting.START_BUTTON_SIZE, root));
      root.row();
      root.add().expandY();
      root.row();
      // This empty cell has the label's height and mirrors the label above, so with the expanding
      // spacers the button sits in the vertical middle.
      root.add().height(Value.percentHeight(UISetting.FAIL_INFO_HEIGHT, root));
      root.row();
      root.add().expandY();
    }
  }

  @Override
  public void render(float delta) {
    // The screen is flat 2D, so depth test and culling are turned off and the fan triangles and UI
    // draw in submission order.
    Gdx.gl20.glDisable(GL20.GL_DEPTH_TEST);
    Gdx.gl20.glDisable(GL20.GL_CULL_FACE);

    Gdx.gl.glClearColor(0, 0, 0, 1); 
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

    // Blending is needed because the disk fades to transparent at its rim.
    Gdx.gl20.glEnable(GL20.GL_BLEND);
    Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

    backgroundLight.render(delta);

    stage.act(delta);
    stage.draw();

    Gdx.gl20.glDisable(GL20.GL_BLEND);
  }

  public void reset() {
    backgroundLight.reset();
  }

  @Override 
  public void resize(int width, int height) {
    // Passing true recentres the camera for the new size.
    stage.getViewport().update(width, height, true);

    float aspectRatio = (float) width / height;
    mat4.setToOrtho(-aspectRatio, aspectRatio, -1.f, 1.f, -1.f, 1.f);
    renderer.setProjectionMatrix(mat4);
  }

  @Override
  public void show() {
    // called when this screen is set as the screen with game.setScreen(screen);
    Gdx.input.setInputProcessor(inputMultiplexer);
  }

  @Override
  public void hide() {
    // called when current screen changes from this to a different screen
    Gdx.input.setInputProcessor(null);
  }

  @Override
  public void pause() {
  }

  @Override
  public void resume() {
  }

  @Override
  public void dispose() {
    stage.dispose();
    renderer.dispose();
  }

  /**
   * Inner class that draws with the outer screen's renderer and its orthographic projection.
   */
  class FallingBallLight {
    private final float BALL_FALLING_SPEED = 0.025f;
    private final float FOG_FACTOR = 0.002f;

    private final Color CENTER_COLOR0 = new Color(0.9372549019607843f, 0.6235294117647059f, 0.3019607843137255f, 0.627451f);
    private final Color BORDER_COLOR = new Color(0.f, 0.f, 0.f, 0.f);
    private final float RADIUS0 = 2.f;

    private final Vector2 CENTER0 = new Vector2(-0.618f, -0.236f);
    private final Vector2 CENTER1 = new Vector2(-0.236f, -1.0f);
    
    private float t;

    private Color centerColor;
    private float r;
    private Vector2 center;

    FallingBallLight() {
      t = 0.f;
      centerColor = new Color();
      r = RADIUS0;
      center = new Vector2();
    }

    public void render(float delta) {
      t += delta;

      // s = 1/(1+0.025t) falls from 1 toward 0, so the centre slides from CENTER0 toward CENTER1
      // and the radius shrinks from 2. At t=40, s=0.5, the centre is (-0.427,-0.618) and the
      // radius is 1.
      float s = 1.0f / (1.f + BALL_FALLING_SPEED * t);
      center.set(0.f, 0.f).mulAdd(CENTER0, s).mulAdd(CENTER1, 1.0f - s);
      r = RADIUS0 * s;

      // The colour fades by exp(-0.002t), halving about every 347 seconds; mul scales alpha as
      // well as RGB.
      s = (float)Math.exp(-FOG_FACTOR * t);
      centerColor.set(CENTER_COLOR0).mul(s);

      renderer.begin(ShapeRenderer.ShapeType.Filled);

      // Fan of 64 triangles around the centre, with the centre coloured and the rim transparent,
      // giving a radial gradient. The loop adds 63 triangles, and the call after it closes the gap
      // back to angle 0.
      int n = 64;
      float x1 = center.x + r;
      float y1 = center.y + 0.f;
      for (int i = 1; i < n; ++i) {
        float a = 2.f * MathUtils.PI * i / n;

        float x2 = center.x + r * MathUtils.cos(a);
        float y2 = center.y + r * MathUtils.sin(a);
        renderer.triangle(center.x, center.y, x2, y2, x1, y1, centerColor, BORDER_COLOR, BORDER_COLOR);

        x1 = x2;
        y1 = y2;
      }
      renderer.triangle(center.x, center.y, center.x + r, center.y, x1, y1, centerColor, BORDER_COLOR, BORDER_COLOR);

      renderer.end();
    }

    public void reset() {
      // Only t is cleared; centre, radius and colour are recomputed from t on the next render, so
      // the whole animation restarts.
      t = 0.f;
    }
  }

  public abstract void onCancel();
  public abstract void onRestart();
}
