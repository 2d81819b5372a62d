/*
 * Robolectric tests for microphone listing and capture. setInputs installs fake input devices on
 * the shadowed AudioManager, and microphoneReading also installs an AudioRecord source with fixed
 * reads before taking the first listed device. The tests check that devices come back in the order
 * installed with their flag bits, that no inputs give an empty array, that 16-bit samples reach
 * the handler divided by 32767, and that a read error ends capture.
 */
package api.natsuite.natdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

    /**
     * Builds one AudioDeviceInfo per type, in argument order, and replaces the whole input list;
     * called with no types, it leaves the list empty.
     */
    private static void setInputs(int... types) {
        AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        AudioDeviceInfo[] devices = new AudioDeviceInfo[types.length];
        for (int i = 0; i < types.length; i++)
            devices[i] = AudioDeviceInfoBuilder.newBuilder().setType(types[i]).build();
        shadowOf(audioManager).setInputDevices(List.of(devices));
    }

    /** Each read returns the given samples, or the given error when there are none. */
    private static AudioDevice microphoneReading(int error, short... samples) {
        setInputs(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // With no samples nothing is copied and the error code is returned, so a negative
                // code such as ERROR_INVALID_OPERATION reaches the reader; with samples, their
                // count is returned and the error argument goes unused.
                System.arraycopy(samples, 0, buffer, offset, samples.length);
                return samples.length > 0 ? samples.length : error;
            }
        });
        // The wired headset is the only input, so index 0 is always it.
        return AudioDevice.devices()[0];
    }

    @Test
    public void listsInputDevicesInOrderWithFlags() {
        // The builder is given no id; the test expects the Bluetooth SCO entry to carry
        // ECHO_CANCELLATION_SUPPORTED, and the wired headset to have no flags and the ID "0".
        setInputs(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET);
        AudioDevice[] devices = AudioDevice.devices();
        assertEquals(2, devices.length);
        assertEquals(AudioDevice.ECHO_CANCELLATION_SUPPORTED, devices[0].flags());
        assertTrue(devices[0].echoCancellation());
        assertEquals(0, devices[1].flags());
        assertFalse(devices[1].echoCancellation());
        assertEquals("0", devices[1].uniqueID());
    }

    @Test
    public void noInputDevicesGivesEmptyArray() {
        setInputs();
        assertEquals(0, AudioDevice.devices().length);
    }

    @Test
    public void capturedSamplesArriveScaledUntilStopped() throws Exception {
        // Expected scaling, as the asserts trace it: 32767 becomes 1, -32767 becomes -1, 0 stays
        // 0, and 16384 becomes 16384/32767, about 0.50002.
        AudioDevice microphone = microphoneReading(0, (short) 32767, (short) -32767, (short) 0, (short) 16384);
        BlockingQueue<float[]> buffers = new LinkedBlockingQueue<>();
        // The queue hands buffers across threads; poll waits up to 5 s and gives null on timeout,
        // which then fails the array assert.
        microphone.startRunning((samples, timestamp) -> buffers.add(samples));
        float[] first = buffers.poll(5, TimeUnit.SECONDS);
        // Stopping comes before the asserts so capture ends even when one of them fails.
        microphone.stopRunning();
        assertArrayEquals(new float[] {1f, -1f, 0f, 16384f / 32767}, first, 1e-6f);
        assertFalse(microphone.running());
    }

    @Test
    public void readErrorEndsCapture() throws Exception {
        AudioDevice microphone = microphoneReading(AudioRecord.ERROR_INVALID_OPERATION);
        microphone.startRunning((samples, timestamp) -> { });
        // Waits at most 100 × 50 ms = 5 s, leaving early once running() turns false.
        for (int i = 0; i < 100 && microphone.running(); i++)
            Thread.sleep(50);
        assertFalse(microphone.running());
    }
}
