/*
 * A Unity player activity that records the screen through HBRecorder and handles runtime
 * permissions for the Unity side. The caller stores video settings with setupVideo and copies them
 * to the recorder with prepareRecorder, sets the output file and path, and names a Unity object
 * and method with setCallback. startRecording only asks the user to allow screen capture;
 * recording begins in onActivityResult, and on completion "stop_record" is sent to the Unity
 * callback. Permission states are coded 1 for granted, 0 for denied and -1 for denied with
 * rationale, both in getPermissionState and in the result passed to the static permissionCallback.
 */
package com.cyralix.mdk.androidrecorder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.hbisoft.hbrecorder.HBRecorder;
import com.hbisoft.hbrecorder.HBRecorderListener;
import com.unity3d.player.UnityPlayer;

public class AndroidRecorderUtils extends MessagingUnityPlayerActivity implements HBRecorderListener{
    private static final String TAG = "HBRecorder";
    /**
     * Created in onCreate, so the setters and stop must be called after it.
     */
    HBRecorder hbRecorder;
    private String mGameObject;
    private String mMethodName;
    private String mFileCachePath;
    private int screenWidth;
    private int screenHeight;
    private int mBitRate;
    private int mFps;
    /**
     * Matched in onActivityResult to recognise the screen-capture reply.
     */
    public static final int SCREEN_RECORD_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init HBRecorder
        hbRecorder = new HBRecorder(this, this);
    }


    public void setFileName(String file){
        hbRecorder.setFileName(file);
        Log.i(TAG, file);
    }

    public void setFileCachePath(String path){
        mFileCachePath = path;
        Log.i(TAG, path);
        Log.i("UnityRecorder",  mFileCachePath);
        hbRecorder.setOutputPath(mFileCachePath);
    }

    public void setCallback(String objectName, String methodName){
        mGameObject = objectName;
        mMethodName = methodName;
    }

    public void startRecording() {
        Log.i("UnityRecorder", "start recording");
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        Intent permissionIntent = null;
        if (mediaProjectionManager != null) {
            permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
        }
        // The user's answer comes back through onActivityResult.
        startActivityForResult(permissionIntent, SCREEN_RECORD_REQUEST_CODE);
    }


    public void stopRecording(){
        hbRecorder.stopScreenRecording();
        Log.i("UnityRecorder", "stop recording");
    }

    public void requestPermission(String permission, int requestCode) {
        // Asks unless already granted (1); denied with rationale (-1) may be asked again.
        if (getPermissionState(permission) != 1) {
            UnityPlayer.currentActivity.requestPermissions(new String[]{permission}, requestCode);
        }
    }
    public int getPermissionState(String permission) {
        // The permission is checked through the Unity activity's application context, while the
        // rationale check below runs on this activity.
        boolean granted = UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        int state = 1;
        if (granted) {
            Log.i("Permission", "Pemission GRANTED");
        } else {
            boolean showRationale = shouldShowRequestPermissionRationale(permission);
            // A denied permission gives -1 when a rationale should be shown, otherwise 0.
            state = showRationale ? -1 : 0;
            Log.i("Permission", "Pemission Get " + showRationale);
            Log.i("Permission", "Pemission Get " + state);
        }
        return state;
    }

    /**
     * Values are stored until prepareRecorder hands them to the recorder.
     */
    public void setupVideo(int screenWidth, int screenHeight, int videoBitrate, int videoFrameRate){
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.mBitRate = videoBitrate;
        this.mFps = videoFrameRate;
    }

    public void refreshGallery(final String path){
        // Scanning makes the file at path known to the media store; the listener only logs.
        MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[] {path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Log.i(TAG, "Finished scanning " + path);
            }
        });
    }

    public void prepareRecorder(){
        // Height is passed as the first argument and width as the second.
        hbRecorder.setScreenDimensions(screenHeight, screenWidth);
        hbRecorder.setVideoBitrate(mBitRate);
        hbRecorder.setVideoFrameRate(mFps);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and refused captures are ignored, and no Unity message is sent.
        if(requestCode == SCREEN_RECORD_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                hbRecorder.startScreenRecording(data, resultCode);
                Log.i("UnityRecorder", "start recording OK" );
            }
        }
    }

    @Override
    public void HBRecorderOnStart() {
        Log.i(TAG, "HBRecorderOnStart");
    }

    @Override
    public void HBRecorderOnComplete() {
        Log.i(TAG, "HBRecorderOnComplete");
        // Uses the names stored by setCallback.
        UnityPlayer.UnitySendMessage(mGameObject, mMethodName, "stop_record");
    }

    @Override
    public void HBRecorderOnError(int errorCode, String reason) {
        // Errors are only logged; Unity is not notified.
        Log.e(TAG, errorCode + " " + reason);
    }

    /**
     * Static, so one callback serves every instance.
     */
    public static PermissionCallback permissionCallback;

    public static void initPermissionCallback(PermissionCallback callback){
        permissionCallback = callback;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults){
        if(permissionCallback!=null) {
            int state = 0;
            // The loop stops at the first granted or denied entry, so only that result counts:
            // [GRANTED, DENIED] gives 1, and an empty result array gives 0.
            for (int i = 0; i < grantResults.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if(grantResult == PackageManager.PERMISSION_DENIED) {
                    boolean shouldShowRationale = shouldShowRequestPermissionRationale(permission);
                    if(shouldShowRationale) {
                        state = -1;
                    }
                    Log.i("Permission", "Pemission Result " + shouldShowRationale);
                    Log.i("Permission", "Pemission Result " + state);
                    break;
                }
                else if(grantResult == PackageManager.PERMISSION_GRANTED) {
                    state = 1;
                    Log.i("Permission", "Pemission GRANTED");
                    break;
                }
            }

            permissionCallback.OnRequestPermissionsResult(requestCode, state);
        }

        // Super runs after the Unity callback.
        super.onRequestPermissionsResult (requestCode, permissions, grantResults);
    }
}
