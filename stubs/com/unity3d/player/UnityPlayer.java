// Stand-in for Unity's com.unity3d.player.UnityPlayer (the game engine's Android player), which is not available here.
package com.unity3d.player;

import android.app.Activity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The two members the project calls: the game's Activity, and the message channel back to the game. */
public class UnityPlayer {
    /** The Activity the game runs in; the host sets it. */
    public static Activity currentActivity;

    /** Every message sent to the game, in order, as {gameObject, methodName, message}. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<>());

    /** Delivers a message to a GameObject's method: here it is printed and kept in {@link #sentMessages}. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        sentMessages.add(new String[] {gameObject, methodName, message});
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }
}
