/*
 * Runnable walk-through that launches the app from its launcher intent and then makes, in turn,
 * the calls the game makes. These are a screen recording with an accepted capture prompt, a
 * RECORD_AUDIO check, request and answer, a gallery refresh, and a short microphone capture from a
 * wired headset whose reads yield a sine wave. Log lines go to standard output, so each step shows
 * as it happens. launch is also how the recorder tests obtain their activity.
 */
package ua.bramefen.rizdvo2023;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import api.natsuite.natdevice.AudioDevice;
import com.cyralix.mdk.androidrecorder.AndroidRecorderUtils;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays Android and this example plays the game's scripts, making the
 * calls that they make. Run it with the README's start command; it is left out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /** Starts the app as Android does, from the package manager's launch intent. */
    public static AndroidRecorderUtils launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the manifest, just as the system would;
        // getLaunchIntentForPackage gives null when the package has none.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume; the cast fails unless the
        // launcher is an AndroidRecorderUtils.
        return (AndroidRecorderUtils) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void play() throws Exception {
        // Streams every log line to standard output as it is written, so the recorder's and
        // UnityPlayer's lines appear in order.
        ShadowLog.stream = System.out;
        AndroidRecorderUtils activity = launch();
        System.out.println("Started " + UnityPlayer.currentActivity.getClass().getName());

        // The app's own cache directory serves as the output folder, so the recording file lands
        // inside the app's storage.
        String dir = activity.getCacheDir().getPath();
        activity.setCallback("RecorderManager", "OnRecorderMessage");
        activity.setFileCachePath(dir);
        activity.setFileName("clip.mp4");
        // Video settings and prepareRecorder come before startRecording, the same order the
        // recorder tests use.
        activity.setupVideo(720, 1280, 4000000, 30);
        activity.prepareRecorder();
        activity.startRecording();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent());
        activity.stopRecording();

        // Registered before the request so that its answer reaches this callback.
        AndroidRecorderUtils.initPermissionCallback((code, state) -> System.out.println("Permission request " + code + " answered with state " + state));
        System.out.println("RECORD_AUDIO state " + activity.getPermissionState(RECORD_AUDIO));
        activity.requestPermission(RECORD_AUDIO, 1);
        // Granting in the shadowed app first makes later state checks agree with the granted
        // result delivered next under request code 1.
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, new String[] {RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.refreshGallery(dir + "/clip.mp4");

        // A single wired headset is installed as input, so devices()[0] is that microphone.
        shadowOf(activity.getSystemService(AudioManager.class)).setInputDevices(
            List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        AudioDevice mic = AudioDevice.devices()[0];
        System.out.println("Microphone " + mic.uniqueID() + " '" + mic.name() + "' flags " + mic.flags());
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Each read fills the whole requested size with a sine wave of amplitude 16000; at
                // i = 8, sin(1) × 16000 ≈ 13463.5, which the short cast truncates to 13463.
                for (int i = 0; i < size; i++)
                    buffer[offset + i] = (short) (Math.sin(i / 8.0) * 16000);
                return size;
            }
        });
        // The latch opens on the first buffer; getCount keeps the print to that one buffer, and
        // later countDown calls do nothing once it is zero.
        CountDownLatch captured = new CountDownLatch(1);
        mic.startRunning((samples, timestamp) -> {
            if (captured.getCount() > 0)
                System.out.println("Captured " + samples.length + " samples, first " + samples[0] + ", " + samples[8] + " at " + timestamp);
            captured.countDown();
        });
        // Returns on the first buffer or after 5 s; its result is not checked, so the walk-through
        // goes on to stop either way.
        captured.await(5, TimeUnit.SECONDS);
        mic.stopRunning();
        System.out.println("Microphone running " + mic.running());
    }
}
