package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for Firebase Messaging's Unity activity: the plain Unity player activity, with no
 * messaging service behind it.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
