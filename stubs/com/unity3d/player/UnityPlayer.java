// Stand-in for Unity's player: Unity is the host and is not rebuilt here. UnitySendMessage
// prints each message and keeps it, so that the host example and the tests can read it.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    // Each entry is {gameObject, method, message}, in the order sent
    public static final List<String[]> mSentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", \"" + message + "\")");
        mSentMessages.add(new String[] { gameObject, method, message });
    }
}
