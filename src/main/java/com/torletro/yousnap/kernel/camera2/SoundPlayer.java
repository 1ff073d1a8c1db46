/*
 * Plays three short raw sounds through a SoundPool, loading each one lazily on its first request.
 * A first request only starts the load and records its id, and the load-complete listener then
 * plays that id. Later requests play the cached id at once. Volume follows the system stream, and
 * release frees the pool and the MediaActionSound.
 */
package com.torletro.yousnap.kernel.camera2;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.SoundPool;
import android.util.Log;

import com.torletro.yousnap.R;

public class SoundPlayer {
  public static final int FOCUS_COMPLETE = 0;
  public static final int COUNTDOWN_PRE = 1;
  public static final int SHUTTER = 2;
  private static final String TAG = "SoundPlayer";

  // These are the Sound we need to play.
  private static final int[] SOUND_RESOURCES = {
          // See FOCUS_COMPLETE, etc.
          R.raw.camera_focus, R.raw.camera_countdown_pre,
          R.raw.camera_shot};

  /**
   * Sentinel for a slot in mSoundIds that has no load yet, and for there being no pending sound to
   * play on load.
   */
  private static final int SOUND_NOT_LOADED = -1;
  /**
   * One stream serves three roles: the hardware volume keys, the SoundPool output and the volume
   * scaling in getSystemVolume.
   */
  private static final int VOLUME_STREAM_TYPE = AudioManager.STREAM_SYSTEM;
  private final int[] mSoundIds;
  private final SoundPool mSoundPool;
  private final AudioManager mAudioManager;
  private final MediaActionSound mMediaAction;
  private Activity mActivity;
  /**
   * Holds only one pending id, so only the most recently started load is played when its load
   * completes.
   */
  private int mSoundIdToPlay;
  private boolean isSoundEnable = true;

  public SoundPlayer(final Activity activity) {
    mActivity = activity;
    activity.setVolumeControlStream(VOLUME_STREAM_TYPE);

    mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

    mMediaAction = new MediaActionSound();
    mMediaAction.load(MediaActionSound.SHUTTER_CLICK);
    // maxStreams equals the sound count (3), so at most three of these sounds can sound at once.
    mSoundPool = new SoundPool(SOUND_RESOURCES.length, VOLUME_STREAM_TYPE, 0);
    mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
      @Override
      public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
        if (status == 0) {
          // Plays only when the finished load is the pending one, then clears it so a later
          // completion does not replay it.
          if (mSoundIdToPlay == soundId) {
            float volume = getSystemVolume();
            soundPool.play(soundId, volume, volume, /* priority */1, /* loop */0, /* rate */1f);
            mSoundIdToPlay = SOUND_NOT_LOADED;
          }
        } else {
          Log.e(TAG, "Unable to load sound for playback (status: " + status + ")");
        }
      }
    });

    mSoundIds = new int[SOUND_RESOURCES.length];
    for (int i = 0; i < mSoundIds.length; ++i) {
      mSoundIds[i] = SOUND_NOT_LOADED;
    }
    mSoundIdToPlay = SOUND_NOT_LOADED;
  }

  /**
   * @return The current volume for {@link #VOLUME_STREAM_TYPE} scaled to [0,1].
   */
  private float getSystemVolume() {
    // The float cast avoids integer division; for example, stream volume 5 of max 7 gives 5 / 7.0
    // ≈ 0.714 for both channels.
    return mAudioManager.getStreamVolume(VOLUME_STREAM_TYPE) /
            (float) mAudioManager.getStreamMaxVolume(VOLUME_STREAM_TYPE);
  }

  public boolean isSoundEnable() {
    return isSoundEnable;
  }

  public void setSoundEnable(boolean soundEnable) {
    isSoundEnable = soundEnable;
  }

  /**
   * Plays the specified sound.
   */
  public void play(final int soundId) {
    synchronized (this) {
      if (!isSoundEnable) {
        return;
      }
      // Valid ids are FOCUS_COMPLETE, COUNTDOWN_PRE and SHUTTER (0 to 2), which index
      // SOUND_RESOURCES; anything else throws.
      if (soundId < 0 || soundId >= SOUND_RESOURCES.length) {
        throw new RuntimeException("Unknown sound requested: " + soundId);
      }
      // On a first request the id is cached and made pending, and playback happens later in the
      // load listener. Otherwise the sound is already loaded and plays immediately.
      if (mSoundIds[soundId] == SOUND_NOT_LOADED) {
        mSoundIdToPlay = mSoundPool
                .load(mActivity.getApplicationContext(), SOUND_RESOURCES[soundId], /* priority */1);
        mSoundIds[soundId] = mSoundIdToPlay;
      } else {
        float volume = getSystemVolume();
        mSoundPool.play(mSoundIds[soundId], volume, volume, /* priority */1, /* loop */0, /* rate
        */1f);
      }


    }
  }

  public void release() {
    mMediaAction.release();
    mSoundPool.release();
  }
}
