/*
 * Lists the Android audio input devices, wraps each one, and records 16-bit PCM on a background
 * thread. Sample rate and channel count are plain fields, read once when startRunning builds the
 * AudioRecord, so they must be set before it. The capture thread turns each read into floats and
 * passes them to the handler with a timestamp. The volatile recordingThread field is shared by the
 * caller, which sets and clears it, and the capture thread, which clears it on a read error;
 * running() reports whether it is non-null.
 */
package api.natsuite.natdevice;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AudioDevice implements MediaDevice {

    /**
     * A flag bit for flags(); bit 1 marks a built-in microphone.
     */
    public static final int ECHO_CANCELLATION_SUPPORTED = 4;

    public static AudioDevice[] devices () {
        // The current Application is found by reflection because no Context is passed in; any
        // exception, including a failed lookup, is logged and gives an empty array.
        try {
            // Get the current application
            Application context = (Application)Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null);
            // Get the audio manager
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // Get the input devices
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            // Get microphones
            List<AudioDevice> microphones = new ArrayList<>();
            // Each input type is wrapped, not only built-in microphones.
            for (AudioDeviceInfo device : devices)
                microphones.add(new AudioDevice(device));
            return microphones.toArray(new AudioDevice[0]);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: Failed to inspect device for microphones", ex);
        }
        return new AudioDevice[0];
    }

    private final AudioDeviceInfo device;

    @Override
    public String uniqueID () {
        // The numeric ID is turned into a string, so 7 becomes "7".
        return device.getId() + "";
    }

    @Override
    public int flags () {
        // A built-in mic gives 1, a Bluetooth SCO input gives 4, and a type matching neither gives
        // 0.
        int flags = 0;
        // Built-in microphone is reported as front facing
        if(device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) flags |= 1;
        if(echoCancellation()) flags |= ECHO_CANCELLATION_SUPPORTED;
        return flags;
    }

    public String name () {
        return device.getProductName().toString();
    }

    public boolean echoCancellation () {
        // Support is judged only from the device type.
        return device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            device.getType() == AudioDeviceInfo.TYPE_TELEPHONY;
    }

    /**
     * Defaults to 44100 in the constructor.
     */
    private int sampleRate;

    public int sampleRate () {
        return sampleRate;
    }

    public void setSampleRate (int sampleRate) {
        this.sampleRate = sampleRate;
    }

    private int channelCount;

    public int channelCount () {
        return channelCount;
    }

    public void setChannelCount (int channelCount) {
        this.channelCount = channelCount;
    }

    public void setEchoCancellation (boolean echoCancellation) { }

    /**
     * Volatile because both the caller and the capture thread write it.
     */
    private volatile Thread recordingThread;

    @Override
    public boolean running () {
        return recordingThread != null;
    }

    public synchronized void startRunning (SampleBufferHandler handler) {
        // Channel configuration indexed by channel count
        int[] channelConfigs =
        {
             0,
             AudioFormat.CHANNEL_IN_MONO,
             AudioFormat.CHANNEL_IN_STEREO,
             AudioFormat.CHANNEL_IN_STEREO | AudioFormat.CHANNEL_IN_MONO,
             0,
             0
        };

        // channelCount is an array index: 1 selects mono and 2 selects stereo, while 0, 4 and 5
        // give 0, and anything outside 0 to 5 throws.
        int channelConfig = channelConfigs[channelCount];

        // Get buffer size
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // Start recording
        AudioRecord audioRecord = new AudioRecord(
            MediaRecorder.AudioSource.DEFAULT,
            sampleRate,
            channelConfig,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize
        );
        // On a bad state the recorder is released without starting, and running stays false.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("NatSuite", "NatDevice Error: AudioDevice " + uniqueID() + " failed to acquire hardware connection with error state: " + audioRecord.getState());
            audioRecord.release();
            return;
        }
        audioRecord.startRecording();
        Log.v("NatSuite", "NatDevice: AudioDevice " + uniqueID() + " started recording with format: " + audioRecord.getChannelCount() + "@" + audioRecord.getSampleRate() + "Hz");
        // Capture buffers
        recordingThread = new Thread(() -> {
            // Increase priority
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Create sample buffer
            final short[] sampleBuffer_s16 = new short[bufferSize / 2];
            while (true) {
                // read returns the number of shorts read, or a negative error code.
                final int sampleCount = audioRecord.read(sampleBuffer_s16, 0, sampleBuffer_s16.length);
                // Zero-length reads are retried; on an error the thread clears recordingThread
                // itself, so running() turns false, then falls through to release the recorder.
                if (sampleCount == 0)
                    continue;
                else if (sampleCount < 0) {
                    Log.e("NatSuite", "NatDevice Error: AudioDevice " + uniqueID() + " failed to read samples with error: " + sampleCount);
                    recordingThread = null;
                    break;
                }
                // Check for cancellation
                if (Thread.currentThread().isInterrupted())
                    break;
                // Create 32-bit sample buffer
                final float[] sampleBuffer_f32 = new float[sampleCount];
                // Interruption is checked only after a read succeeds, so a stop waits for that
                // read and drops its data. Each sample is divided by 32767: 32767 gives 1.0 and
                // 16384 gives about 0.5.
                for (int i = 0; i < sampleCount; ++i)
                    sampleBuffer_f32[i] = (float)sampleBuffer_s16[i] / Short.MAX_VALUE;
                // Deliver
                final long timestamp = System.nanoTime();
                // The handler runs on the capture thread; the timestamp is taken at delivery, not
                // at capture.
                handler.onSampleBuffer(sampleBuffer_f32, timestamp);
            }
            // Stop
            audioRecord.stop();
            // The recorder is stopped and released on this thread on both exit paths.
            audioRecord.release();
            Log.v("NatSuite", "NatDevice: AudioDevice " + uniqueID() + " stopped recording");
        }, "NatDevice AudioDevice Thread");
        // The field is set before start, so running() is already true when startRunning returns.
        recordingThread.start();
    }

    @Override
    public synchronized void stopRunning () {
        try {
            // A local copy is used because the capture thread may clear the field; join waits
            // until the recorder has been released.
            Thread thread = recordingThread;
            thread.interrupt();
            thread.join();
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: Microphone " + uniqueID() + " failed to stop recording", ex);
        } finally {
            // Cleared even when interrupt or join fails.
            recordingThread = null;
        }
    }

    /**
     * Instances come only from devices().
     */
    private AudioDevice (AudioDeviceInfo device) {
        this.device = device;
        this.sampleRate = 44100;
        this.channelCount = 1;
    }
}
