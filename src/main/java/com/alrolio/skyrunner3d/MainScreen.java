/*
 * Abstract menu screen that draws a scene2d UI on top of the racing scene. The constructor lays
 * out a full-screen table with a left spacer, a centred square start button and a right column
 * holding an optional leaderboard button and an audio toggle. Input goes through a multiplexer
 * that offers events to the stage first and then to a handler that exits the app on the back key.
 * show installs the multiplexer and hide removes it. Subclasses supply onStart, which the start
 * button calls.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

public abstract class MainScreen implements Screen {
    
	private InputMultiplexer inputMultiplexer = new InputMultiplexer();
	private Stage stage;
	private ActionResolver actionResolver = null;
	private Racing theRacing;
	
	public MainScreen(final Racing racing, Skin skin, ActionResolver ar) {		
		actionResolver = ar;
		theRacing = racing;
		stage = new Stage(new ScreenViewport());
		// The stage is added first, so widgets see events before the back-key handler; that
		// handler only runs when the stage leaves an event unhandled.
		inputMultiplexer.addProcessor(stage);
		inputMultiplexer.addProcessor(new InputAdapter() {

			@Override
			public boolean keyUp(int keycode) {
				if (keycode == Input.Keys.BACK) {
					Gdx.app.exit();
					return true;
				}
				return false;
			}			
		});
		
		Table table = new Table(skin);
		table.setBackground("mainBackground");				
		table.setFillParent(true);
		stage.addActor(table);
		
		Table leftBuffer = new Table(skin);
		// Both side columns size their width as a fraction of the table's height, and the right
		// column uses the same fraction, so the two expandX cells split the leftover space evenly
		// and keep the start button centred.
		table.add(leftBuffer).height(Value.percentHeight(1f, table)).width(Value.percentHeight(UISetting.LEADERBOARD_BUTTON_SIZE, table));
		table.add().expandX();
		
		Table center = new Table(skin);
		table.add(center).height(Value.percentHeight(1f, table)).width(Value.percentHeight(UISetting.START_BUTTON_SIZE, table));
		// The empty expandY cells above and below the button take up the spare height, which
		// centres the button vertically.
		center.add().expandY();
		center.row();
		Button startGame = new Button(skin, "mainStart");
		startGame.addListener(new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				onStart();
			}			
		});
		// Height and width both take the centre column's width, which is START_BUTTON_SIZE times
		// the table height, so the button is square.
		center.add(startGame).height(Value.percentWidth(1f, center)).width(Value.percentWidth(1f, center));
		center.row();
		center.add().expandY();
		table.add().expandX();
		
		Table rightBuffer = new Table(skin);
		table.add(rightBuffer).height(Value.percentHeight(1f, table)).width(Value.percentHeight(UISetting.LEADERBOARD_BUTTON_SIZE, table));

		// Without a resolver there is no leaderboard button, and the audio button drops to the
		// bottom of the right column below the expanding cell.
		if (actionResolver != null) {
			Button btn_lead = new Button(skin, "leaderboard");
			btn_lead.addListener(new ChangeListener() {
				
				@Override
				public void changed(ChangeEvent event, Actor actor) {
					try
					{
						if (actionResolver != null)
						{
							// A signed-in user sees the leaderboard right away; otherwise the
							// resolver is asked to show it after sign-in, and then sign-in starts.
							if (actionResolver.isSignedInGPGS())                
								actionResolver.showLeaderboardGPGS();
							else                
							{
								actionResolver.showLeaderboardOnSignIn();
								actionResolver.signIn();                    
							}
						}
					}
					catch (Exception e)
					{
						// Any failure from the resolver is logged and swallowed, so the menu stays
						// usable.
						Gdx.app.error("exception", e.getMessage());
					}
				}
			});
			rightBuffer.add(btn_lead).height(Value.percentWidth(1f, rightBuffer)).width(Value.percentWidth(1f, rightBuffer));
			rightBuffer.row();
		}
		rightBuffer.add().expandY();
		rightBuffer.row();
		Button btn_audio = new Button(skin, "audio");
		// Checked means muted, so any stored volume below 0.05 starts the toggle checked.
		btn_audio.setChecked(Singleton.gameSetting.getAudioVolume() < 0.05f);
		btn_audio.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				Button btn = (Button)actor;				
				// The toggle only ever writes 0 or 1, so any earlier in-between volume is lost
				// after the first click.
				if (btn.isChecked())
					Singleton.gameSetting.setAudioVolume(0);
				else
					Singleton.gameSetting.setAudioVolume(1);
			}			
		});
		rightBuffer.add(btn_audio).height(Value.percentWidth(1f, rightBuffer)).width(Value.percentWidth(1f, rightBuffer));
	}
	
	@Override
	public void render(float delta) {
		// The 3D scene is drawn first, so the stage draws over it.
		theRacing.renderScene(delta, Vector3.Zero);
		// Alpha blending lets translucent widgets show the scene behind them; depth testing and
		// culling are switched off so depth values left by the scene cannot hide the flat UI.
		Gdx.gl20.glEnable(GL20.GL_BLEND);  
		Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA); 
		Gdx.gl20.glDisable(GL20.GL_DEPTH_TEST);
		Gdx.gl20.glDisable(GL20.GL_CULL_FACE);
		stage.act(delta);
		stage.draw();
		// Blending is switched back off so it does not carry into the next frame's scene render.
		Gdx.gl20.glDisable(GL20.GL_BLEND);
	}

	@Override
	public void resize(int width, int height) {
		// Passing true centres the camera, so stage units match screen pixels after a resize.
		stage.getViewport().update(width, height, true);
	}

	@Override
	public void show() {
		Gdx.input.setInputProcessor(inputMultiplexer);
	}

	@Override
	public void hide() {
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
	}
	
	public abstract void onStart();
}
