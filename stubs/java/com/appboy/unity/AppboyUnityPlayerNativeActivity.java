// Stand-in for Appboy's Unity player activity; without the Appboy SDK it adds nothing to Unity's.
package com.appboy.unity;

import com.unity3d.player.UnityPlayerNativeActivity;

public class AppboyUnityPlayerNativeActivity extends UnityPlayerNativeActivity {
}
