package com.hbisoft.hbrecorder;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;

/**
 * Replacement for the HBRecorder screen-recording library: records through MediaRecorder into
 * the output path and file name given, and tells its listener of start, completion and errors.
 * The screen's frames would come from the system's media projection, a device left out here;
 * it logs what it records.
 */
public class HBRecorder {
    private static final String TAG = "HBRecorder";
    private final HBRecorderListener listener;
    private String outputPath;
    private String fileName;
    private int width;
    private int height;
    private int videoBitrate = 8000000;
    private int videoFrameRate = 30;
    private MediaRecorder recorder;

    public HBRecorder(Context context, HBRecorderListener listener) {
        this.listener = listener;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setScreenDimensions(int heightInPX, int widthInPX) {
        height = heightInPX;
        width = widthInPX;
    }

    public void setVideoBitrate(int bitrate) {
        videoBitrate = bitrate;
    }

    public void setVideoFrameRate(int fps) {
        videoFrameRate = fps;
    }

    /** Starts a recording once the capture prompt answered with resultCode and data. */
    public void startScreenRecording(Intent data, int resultCode) {
        try {
            String file = new File(outputPath, fileName).getPath();
            recorder = new MediaRecorder();
            recorder.setOnErrorListener((mr, what, extra) -> listener.HBRecorderOnError(what, "MediaRecorder error " + extra));
            // No media projection feeds this surface, unlike HBRecorder, which records the screen
            // through one.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(file);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(width, height);
            recorder.setVideoEncodingBitRate(videoBitrate);
            recorder.setVideoFrameRate(videoFrameRate);
            recorder.prepare();
            recorder.start();
            Log.i(TAG, "recording " + width + "x" + height + " at " + videoFrameRate + " fps, " + videoBitrate + " bit/s into " + file);
            listener.HBRecorderOnStart();
        } catch (Exception e) {
            recorder = null;
            listener.HBRecorderOnError(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, String.valueOf(e));
        }
    }

    /** Ends the running recording, if any, and tells the listener it is complete. */
    public void stopScreenRecording() {
        if (recorder == null) {
            return;
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        Log.i(TAG, "recording stopped");
        listener.HBRecorderOnComplete();
    }
}
