/*
 * Drives the plug-in's ColorGesture class the way a Unity host would, inside a Robolectric
 * activity with external storage mounted. Each call goes through a helper that prints the result
 * or the exception, so no single failure stops the run. The run first polls
 * UnityPlayer.mSentMessages for up to five seconds for the _ColorGestureJavaCreationFinished
 * message. The resolution, camera and image calls are made only if that message arrives. The
 * storage, gallery, toast and shutdown calls follow either way, with ShutdownHandlerThread last.
 */
package com.valnerix.unityandroidbridge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Plays Unity's part: starts the plug-in as Unity does and calls its public methods, printing what
 * each returns. It asserts nothing. Run it with
 * mvn -B test -Dtest=UnityHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Upper bound for the polling loop in run; with 50 ms sleeps that allows about 100 checks
     * before giving up.
     */
    private static final long CREATION_WAIT_MS = 5000;

    /**
     * Prints a throwable as well as a result, so the remaining calls still run after one fails. An
     * int array is printed element by element, so {1, 2} shows as [1, 2] instead of a type and
     * hash.
     */
    private static void call(String name, Callable<Object> call) {
        try {
            Object result = call.call();
            System.out.println("UnityHost: " + name + " -> " + (result instanceof int[] ? Arrays.toString((int[]) result) : result));
        } catch (Throwable t) {
            System.out.println("UnityHost: " + name + " threw " + t);
        }
    }

    private static boolean creationFinished() {
        // A synchronized list still needs the caller to hold its lock while iterating, since a
        // message can be added from another thread during the loop.
        synchronized (UnityPlayer.mSentMessages) {
            for (String[] message : UnityPlayer.mSentMessages) {
                // Index 1 of each {gameObject, method, message} entry is the method name.
                if (message[1].equals("_ColorGestureJavaCreationFinished")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        // Unity's player activity, with external storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorGesture colorGesture = new ColorGesture(activity);

        // Polls every 50 ms until the creation message is seen or the deadline passes.
        long deadline = System.currentTimeMillis() + CREATION_WAIT_MS;
        while (!creationFinished() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Checked once more after the loop, because the loop can end on the deadline just as the
        // message arrives.
        boolean created = creationFinished();
        System.out.println("UnityHost: _ColorGestureJavaCreationFinished received: " + created);

        if (created) {
            // Read outside call so the lambdas below can capture size; its first two entries are
            // passed on to UpdateImage.
            int[] size = colorGesture.GetDesiredResolution();
            call("GetDesiredResolution", () -> size);
            call("SetUseFrontCamera(true)", () -> { colorGesture.SetUseFrontCamera(true); return null; });
            call("UpdateImage(texture 1)", () -> { colorGesture.UpdateImage(1, size[0], size[1]); return null; });
            // Gives any work started by UpdateImage half a second before gesture slots 0 to 2 and
            // the in-process flag are read.
            Thread.sleep(500);
            call("ProcessImage's slots", () -> colorGesture.GetGestureFlag(0) + " " + colorGesture.GetGestureFlag(1)
                    + " " + colorGesture.GetGestureFlag(2) + ", in process: " + colorGesture.IfImageInProcess());
        }

        call("GetVideoSavedDirectory", colorGesture::GetVideoSavedDirectory);
        call("SetRecordingFlag(true)", () -> { colorGesture.SetRecordingFlag(true); return null; });
        call("RefreshGalleryRename(capture.mp4)", () -> {
            // Creates an empty capture.mp4 in the video directory first, so the rename has a file
            // to act on; the returned listing shows the directory afterwards.
            new FileOutputStream(new File(colorGesture.GetVideoSavedDirectory(), "capture.mp4")).close();
            colorGesture.RefreshGalleryRename("capture.mp4");
            return Arrays.toString(new File(colorGesture.GetVideoSavedDirectory()).list());
        });
        call("loadImageReturnTexturePtr(/host.png)", () -> {
            // Writes a 4 by 4 PNG at the external storage root, then passes the path /host.png
            // with the same 4 by 4 size.
            FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "host.png"));
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return colorGesture.loadImageReturnTexturePtr("/host.png", 4, 4);
        });
        call("SaveBitmap", () -> { colorGesture.SaveBitmap(); return null; });
        call("OpenSystemGallery", () -> { colorGesture.OpenSystemGallery(); return null; });
        call("MakeAndroidToast", () -> { colorGesture.MakeAndroidToast("Hello from Unity", true); return null; });
        // Comes after every other call on colorGesture.
        call("ShutdownHandlerThread", () -> { colorGesture.ShutdownHandlerThread(); return null; });
    }
}
