/*
 * Receives the request code and a permission state of 1, 0 or -1.
 */
package com.cyralix.mdk.androidrecorder;

public interface PermissionCallback{
    public void OnRequestPermissionsResult(int requestCode, int permissionState);
}
