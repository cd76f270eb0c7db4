/*
 * Declares a Java front for a tracker whose work runs in native methods: it is created, given an
 * initial box and image frames, and returns int arrays from its update and merge calls, with
 * nativeKCFTracker starting at zero.
 */
package com.dralafen.fingoservice.KCFTrack;

public class KCFTracker {
    public native void createNative();
    public native void initNative(int x, int y, int w, int h);
    public native void updateBoxNative(int x, int y, int w, int h);
    public native void setImageNative(byte[] image, int width, int height);
    public native int[] updateNative();
    public native void updateDetectedNative(int x, int y, int w, int h);
    public native int[] mergeDetectedNative(int[] detectedFingo, int matchRatio, int track);

    public long nativeKCFTracker = 0;
}
