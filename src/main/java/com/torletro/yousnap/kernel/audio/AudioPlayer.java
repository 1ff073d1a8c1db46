/*
 * Plays an ordered list of tracks, given as content Uris or file paths, as one continuous timeline
 * on a single MediaPlayer. Each track's duration is given in the same milliseconds that
 * MediaPlayer reports. play creates the player lazily and prepares track 0; later calls start or
 * resume it. The completion listener advances mCurTrackIndex and starts the next track, and after
 * the last one it rewinds to track 0, prepared but not started. Timeline positions and seeks are
 * converted to per-track positions by summing the durations list, which must match the source list
 * index for index.
 */
package com.torletro.yousnap.kernel.audio;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class AudioPlayer implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "AudioPlayer";
    /**
     * Created by play and set to null by releaseMediaPlayer. Most methods treat null as nothing
     * loaded and return early.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Index into the active source list. It is also the number of leading durations summed to get
     * the current track's offset on the timeline.
     */
    private int mCurTrackIndex = 0;
    private ArrayList<String> mAbsolutePathList = new ArrayList<String>();
    /**
     * Only one source list is used at a time: a non-empty Uri list wins over the path list in
     * every lookup.
     */
    private ArrayList<Uri> mUriList = new ArrayList<Uri>();
    /**
     * Holds one duration per track. The setter stops at the first non-positive value, so the list
     * can be shorter than the sources.
     */
    private ArrayList<Integer> mAudioDurationList = new ArrayList<Integer>();
    /**
     * False from the moment seek issues seekTo until onSeekCompletedListener fires.
     */
    private boolean isSeekReady = true;

    /**
     * Context passed to setDataSource for Uri sources.
     */
    protected Activity mActivityRef = null;

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Returns the player to the idle state, which setDataSource requires.
            mp.reset(); // change reset state first
            // check if all data sources have been played
            int lastTrackIndex = (mUriList.isEmpty() ? mAbsolutePathList.size() : mUriList.size()) - 1;
            // With three tracks, lastTrackIndex is 2. Finishing track 2 rewinds to track 0 and
            // prepares it unstarted; finishing track 0 or 1 loads and starts the next track.
            if (mCurTrackIndex == lastTrackIndex) {
                // all data sources have been done
                mCurTrackIndex = 0;
                setAudioDataSource(mCurTrackIndex);
                // play action should be performed in external invoker
            } else {
                // can play next data source
                mCurTrackIndex++;
                setAudioDataSource(mCurTrackIndex);
                play();
            }
        }
    };

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG, "onError: what=" + what + "extra=" + extra);
            // mMediaPlayer becomes null, so the next play call builds a fresh player and prepares
            // track 0.
            releaseMediaPlayer();
            return false;
        }
    };

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.i(TAG, "Audio Data Prepared");
        }
    };

    private MediaPlayer.OnSeekCompleteListener onSeekCompletedListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            isSeekReady = true;
        }
    };

    public AudioPlayer(Activity activity) {
        mActivityRef = activity;
    }

    /**
     * Finds the track containing a timeline point by accumulating durations. With durations 3000,
     * 5000 and 2000: 2500 gives 0, 3000 gives 0 because a boundary belongs to the earlier track,
     * 3001 gives 1, and 10001 gives -1. Negative input also gives -1.
     */
    private int getTrackIndexByDuration(int timeLine) {
        // check if input time point is valid
        if (timeLine < 0)
            return -1;

        int durationSum = 0;
        for (int i = 0; i < mAudioDurationList.size(); ++i) {
            durationSum += mAudioDurationList.get(i);
            if (durationSum >= timeLine) {
                // input time point located in underlying track
                return i;
            }
        }

        return -1;
    }

    /**
     * play relies on the null left here to recreate the player.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Replaces the path list and returns false for an empty array.
     */
    private boolean setAbsolutePathList(String[] absolutePaths) {
        mAbsolutePathList.clear();
        for (int i = 0; i < absolutePaths.length; ++i) {
            mAbsolutePathList.add(absolutePaths[i]);
        }
        return !mAbsolutePathList.isEmpty();
    }

    /**
     * Loads the track at curTrackIndex and prepares it synchronously, so it can be started or
     * seeked straight away. The player must be idle, which is why callers reset it first; a new
     * player is already idle. Returns false with no player or no sources, and also when anything
     * throws, including an out-of-range index.
     */
    private boolean setAudioDataSource(int curTrackIndex) {
        boolean result = true;

        if (mMediaPlayer == null)
            return false;

        try {
            if (!mUriList.isEmpty()) {
                mMediaPlayer.setDataSource(mActivityRef, mUriList.get(curTrackIndex));
            } else if (!mAbsolutePathList.isEmpty()){
                mMediaPlayer.setDataSource(mAbsolutePathList.get(curTrackIndex));
            } else {
                return false;
            }

            // The stream type has to be set before prepare.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Set data source to media player failed!");
            result = false;
        }

        return result;
    }

    /**
     * Rebuilds the durations but returns false at the first non-positive value, keeping only the
     * values before it. For example, {4000, 0, 2000} leaves [4000].
     */
    private boolean setAudioDurationList(int[] durations) {
        boolean status = false;

        mAudioDurationList.clear();
        for (int i = 0; i < durations.length; ++i) {
            if (durations[i] > 0) {
                mAudioDurationList.add(durations[i]);
            } else {
                return status;
            }
        }
        status = !mAudioDurationList.isEmpty();

        return status;
    }

    /**
     * Replaces the Uri list and returns false for an empty array.
     */
    private boolean setUriList(Uri[] uris) {
        mUriList.clear();
        for (int i = 0; i < uris.length; ++i) {
            mUriList.add(uris[i]);
        }
        return !mUriList.isEmpty();
    }

    public void close() {
        releaseMediaPlayer();
    }

    /**
     * Adds the durations of the tracks before the current one to the player's position within the
     * current track. For example, durations 3000 and 5000 with track 1 at 1200 give 4200.
     */
    public int getCurrnetPosition() {
        if (mMediaPlayer == null)
            return 0;

        int durationSum = 0;
        for (int i = 0; i < mCurTrackIndex; ++i) {
            durationSum += mAudioDurationList.get(i);
        }
        return durationSum + mMediaPlayer.getCurrentPosition();
    }

    /**
     * Total timeline length taken from the durations alone, or 0 when none are set.
     */
    public int getDuration() {
        int durationSum = 0;
        for (int i = 0; i < mAudioDurationList.size(); ++i) {
            durationSum += mAudioDurationList.get(i);
        }
        return durationSum;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Transient loss pauses just like full loss; any other focus change is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                play();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pause();
                break;
        }
    }

    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mMediaPlayer.pause();
    }

    public boolean play() {
        boolean status = false;

        // Nothing to play until setAudioInfo has stored sources.
        if (mUriList.isEmpty()&&mAbsolutePathList.isEmpty())
            return status;

        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setOnErrorListener(onErrorListener);
            mMediaPlayer.setOnPreparedListener(onPreparedListener);
            mMediaPlayer.setOnSeekCompleteListener(onSeekCompletedListener);

            // The first call only creates the player and prepares track 0, reporting whether that
            // worked; a later call starts it.
            status  = setAudioDataSource(0);
        } else {
            // Resumes a paused or prepared player; an already playing one is left alone.
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
            status = true;
        }

        return status;
    }

    public boolean seek(int timeLine) {
        boolean status = false;

        // Returns false with no player, a negative time, or a time beyond the summed durations.
        if (mMediaPlayer == null || timeLine < 0)
            return status;

        // get corresponding audio source index by input time point
        int targetTrackIndex = getTrackIndexByDuration(timeLine);
        if (targetTrackIndex == -1)
            return status;

        int durationSum = 0;
        for (int i = 0; i < targetTrackIndex; ++i) {
            durationSum += mAudioDurationList.get(i);
        }
        // With durations 3000 and 5000 and timeLine 4200, the target is track 1 at position 1200.
        int targetPosition = timeLine - durationSum;

        // flag operation complete only when passing all validity check
        status = true;
        isSeekReady = false;
        // A different track needs reset and reload before seekTo, because a new source can only be
        // set on an idle player.
        if (targetTrackIndex == mCurTrackIndex) {
            // target index equals current index
            mMediaPlayer.seekTo(targetPosition);
        } else {
            // target index not equals current index, so should change data source first.
            mCurTrackIndex = targetTrackIndex;

            // change data source
            mMediaPlayer.reset();
            setAudioDataSource(mCurTrackIndex);

            // seek to target position
            mMediaPlayer.seekTo(targetPosition);
        }

        return status;
    }

    /**
     * Both arrays must be non-empty and the same length; otherwise nothing changes and false is
     * returned.
     */
    public boolean setAudioInfo(Uri[] uris, int[] durations) {
        boolean status = false;

        if (uris.length != durations.length || uris.length == 0)
            return status;

        status = setUriList(uris);
        rewindIfPastLastTrack();
        // The duration setter runs even when the list setter failed, and true requires both to
        // succeed.
        status = setAudioDurationList(durations) && status;
        return status;
    }

    /**
     * A non-empty Uri list from an earlier call still takes precedence over the paths set here.
     */
    public boolean setAudioInfo(String[] absolutePaths, int[] durations) {
        boolean status = false;

        if (absolutePaths.length != durations.length || absolutePaths.length == 0)
            return status;

        status = setAbsolutePathList(absolutePaths);
        rewindIfPastLastTrack();
        status = setAudioDurationList(durations) && status;
        return status;
    }

    // A shorter list can leave the current track past its end; the player then rewinds to track 0.
    private void rewindIfPastLastTrack() {
        int trackCount = mUriList.isEmpty() ? mAbsolutePathList.size() : mUriList.size();
        // With no player, nothing is reset here.
        if (mMediaPlayer != null && mCurTrackIndex >= trackCount) {
            // The loaded source belongs to the old list, and a new one can only be set once the
            // player is idle.
            mMediaPlayer.reset();
            mCurTrackIndex = 0;
            setAudioDataSource(mCurTrackIndex);
        }
    }

    /**
     * Applies only to an existing player; the volume is not kept for one created later.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    /**
     * Returns false when no player exists. It rewinds to track 0 and prepares it.
     */
    public boolean stop() {
        boolean status = false;

        if (mMediaPlayer != null) {
            // stop then reset leaves the player idle for setDataSource, and the return value
            // reports whether track 0 loaded.
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mCurTrackIndex = 0;
            status  = setAudioDataSource(mCurTrackIndex);
        }

        return status;
    }

}
