/*
 * Holds the audio volume in memory; it is read from a libGDX Preferences store when the object is
 * built (default 1.0) and written back and flushed only in dispose, so a change made through
 * setAudioVolume is kept only if dispose runs.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Disposable;

public class GameSetting implements Disposable {

    private static final String AUDIO_VOLUME_NAME = "audioVolume";

    private Preferences prefs = Gdx.app.getPreferences("com.alrolio.skyrunner3d.gameSetting");
    private float audioVolume = prefs.getFloat(AUDIO_VOLUME_NAME, 1.0f);

    @Override
    public void dispose() {
        prefs.putFloat(AUDIO_VOLUME_NAME, audioVolume);
        prefs.flush();
    }

    public float getAudioVolume() {
        return audioVolume;
    }

    public void setAudioVolume(float volume) {
        audioVolume = volume;
    }

}
