/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here). It holds the
 * current activity and prints each message that the Java side sends to a C# GameObject.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Prints one line per message: the GameObject, its method and the message. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + " " + message);
    }
}
