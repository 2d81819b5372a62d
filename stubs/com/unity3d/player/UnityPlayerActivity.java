package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Unity engine's player activity: it brings up no engine, and only makes
 * itself the player's current activity, as the engine does.
 */
public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts no engine, unlike Unity's activity, which creates the player view.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
