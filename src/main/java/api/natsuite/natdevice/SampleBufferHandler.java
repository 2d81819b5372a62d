package api.natsuite.natdevice;

/**
 * Receives each buffer of samples that a running AudioDevice captures.
 */
public interface SampleBufferHandler {

    /**
     * AudioDevice scales 16-bit samples by 1/32767, so 32767 arrives as 1.
     */
    void onSampleBuffer (float[] sampleBuffer, long timestamp);
}
