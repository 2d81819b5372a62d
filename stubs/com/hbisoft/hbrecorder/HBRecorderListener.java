package com.hbisoft.hbrecorder;

/**
 * Replacement for the HBRecorder library's listener: told when a recording starts, completes
 * or fails.
 */
public interface HBRecorderListener {
    void HBRecorderOnStart();

    void HBRecorderOnComplete();

    void HBRecorderOnError(int errorCode, String reason);
}
