package com.torletro.yousnap.kernel.audio;

import android.annotation.TargetApi;
import android.media.MediaRecorder;
import android.util.Log;

import com.torletro.yousnap.util.FileUtil;

/**
 * This class is responsible for recording mic input and store as audio files.
 */
@TargetApi(10)
public class MicRecorder {


    private static final String TAG = "MicRecorder";
    private MediaRecorder mediaRecorder = null;
    private OnErrorListener onMicErrorListener = null;
    private boolean isRecording = false;
    private String audioUri = null;


    public interface OnErrorListener{
        /**
         * If mic has problem when recording, will call this callback
         * @param code error code reported by the recorder
         */
        public void onError(int code);
    }

    private MediaRecorder.OnErrorListener onErrorListener = new MediaRecorder.OnErrorListener() {

        @Override
        public void onError(MediaRecorder recorder, int code, int arg1) {
            Log.e(TAG, "encounter error during recording");
            // The recorder is stopped and released before the listener runs, so isRecording is
            // already false in the callback.
            stop();
            if(onMicErrorListener!=null)
                onMicErrorListener.onError(code);
        }
    };


    /**
     * Setup mediaRecorder
     */
    private void initMediaRecorder() {
        // A recording already in progress is stopped first, so its file is finalized and scanned
        // before the recorder is rebuilt.
        if (isRecording) {
            //stop the other recording first
            stop();
        }
        if (null == mediaRecorder) {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOnErrorListener(onErrorListener);
            // MediaRecorder requires this order: source, output format, then encoder and its
            // parameters, all before setOutputFile and prepare.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The bit rate is in bits per second. The sampling rate is in Hz.
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioSamplingRate(44100);
        }
    }

    /**
     * Start to recording
     * @param audioUri  target audio uri
     * @param onMicErrorListener callback for recording errors
     */
    public void start(String audioUri, OnErrorListener onMicErrorListener) {
        initMediaRecorder();
        if (mediaRecorder != null) {
            this.onMicErrorListener = onMicErrorListener;
            mediaRecorder.setOutputFile(audioUri);
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                // Stored only after a successful start. On failure the recorder is released and
                // the listener is told.
                this.audioUri = audioUri;
                isRecording = true;
            } catch (Exception ex) {
                Log.e(TAG, "exception occur while start");
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                if (onMicErrorListener != null)
                    onMicErrorListener.onError(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN);
            }
        }
    }

    /**
     * Stop recording if applicable.
     */
    public void stop() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Exception ex) {
                Log.e(TAG, "stop record exception");
            } finally {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            // Scanning makes the file visible to media queries. It runs whether or not stop
            // succeeded.
            FileUtil.scanFile(this.audioUri);
        }
        isRecording = false;
        audioUri = null;
    }
}
