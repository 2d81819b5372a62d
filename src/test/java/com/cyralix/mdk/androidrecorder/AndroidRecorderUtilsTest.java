/*
 * Robolectric tests for the recorder activity that the app launches. Each test gets a fresh
 * activity from GameExample.launch and registers a permission callback that appends "code:state"
 * to answers. record drives one full recording: it sets the message target, folder and file name,
 * starts, answers the screen-capture prompt with the given result, and stops. It then returns
 * every log line as "tag: msg", so tests can check what HBRecorder and UnityPlayer logged.
 */
package com.cyralix.mdk.androidrecorder;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import ua.bramefen.rizdvo2023.GameExample;

@RunWith(RobolectricTestRunner.class)
public class AndroidRecorderUtilsTest {
    private AndroidRecorderUtils activity;
    /**
     * Permission answers in the order they arrive; JUnit builds a new instance per test, so each
     * test starts with an empty list.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        activity = GameExample.launch();
        AndroidRecorderUtils.initPermissionCallback((code, state) -> answers.add(code + ":" + state));
    }

    private String record(int promptResult) {
        activity.setCallback("Recorder", "OnRecord");
        activity.setFileCachePath("/sdcard/Movies");
        activity.setFileName("clip.mp4");
        activity.startRecording();
        // startRecording is expected to open a prompt for result with SCREEN_RECORD_REQUEST_CODE;
        // if none was started this is null and the next line throws.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AndroidRecorderUtils.SCREEN_RECORD_REQUEST_CODE, prompt.requestCode);
        // Delivers the prompt's answer to the activity as the system would, with an empty Intent
        // as the result data.
        shadowOf(activity).receiveResult(prompt.intent, promptResult, new Intent());
        activity.stopRecording();
        StringBuilder log = new StringBuilder();
        // The captured logs hold every line written since the test began, from all tags.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            log.append(item.tag).append(": ").append(item.msg).append('\n');
        return log.toString();
    }

    @Test
    public void launcherActivityBecomesUnityCurrentActivity() {
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void recordingRoundTripSendsStopRecordToCallback() {
        // HBRecorder builds the file as new File("/sdcard/Movies", "clip.mp4"), giving
        // "/sdcard/Movies/clip.mp4" in its log; stopping then is expected to send stop_record to
        // Recorder.OnRecord.
        String log = record(Activity.RESULT_OK);
        assertTrue(log, log.contains("into /sdcard/Movies/clip.mp4"));
        assertTrue(log, log.contains("Unity: UnitySendMessage Recorder.OnRecord(stop_record)"));
    }

    @Test
    public void refusedPromptRecordsAndSendsNothing() {
        String log = record(Activity.RESULT_CANCELED);
        // A cancelled prompt must leave neither a recording log line nor any UnityPlayer message.
        assertTrue(log, !log.contains("into /sdcard") && !log.contains("Unity:"));
    }

    @Test
    public void preparedVideoSetupReachesRecording() {
        // HBRecorder logs width × height, so the expected line checks that 720 lands as width and
        // 1280 as height, and that 4000000 bit/s and 24 fps pass through unchanged.
        activity.setupVideo(720, 1280, 4000000, 24);
        activity.prepareRecorder();
        String log = record(Activity.RESULT_OK);
        assertTrue(log, log.contains("recording 720x1280 at 24 fps, 4000000 bit/s"));
    }

    @Test
    public void permissionStateIsGrantedDeniedWithRationaleOrZero() {
        // Expected states: 0 when not granted and no rationale, -1 once a rationale would be
        // shown, 1 once granted, even with the rationale flag still set.
        assertEquals(0, activity.getPermissionState(RECORD_AUDIO));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        assertEquals(-1, activity.getPermissionState(RECORD_AUDIO));
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        assertEquals(1, activity.getPermissionState(RECORD_AUDIO));
    }

    @Test
    public void requestAnswersReachCallback() {
        activity.requestPermission(RECORD_AUDIO, 7);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The answers are expected to follow the grant result: granted gives 1, and a denial while
        // a rationale is due gives -1, both with the request code 7.
        activity.onRequestPermissionsResult(7, new String[] {RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        activity.onRequestPermissionsResult(7, new String[] {RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("7:1", "7:-1"), answers);
        // A later request is still sent after earlier answers and carries its own code.
        activity.requestPermission(RECORD_AUDIO, 8);
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void noRequestWhenAlreadyGranted() {
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        activity.requestPermission(RECORD_AUDIO, 7);
        // Once the permission is held, no request is expected to be made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void refreshGalleryHandsPathToScanner() {
        activity.refreshGallery("/sdcard/Movies/clip.mp4");
        // ShadowMediaScannerConnection keeps every path handed to the scanner, so the exact path
        // must appear among them.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Movies/clip.mp4"));
    }

}
