/*
 * Checks three behaviours of VideoRecord inside a Robolectric activity. These are the save-file
 * name format, that insertVideoToMediaStore passes its path to the media scanner, and that
 * stopRecording sends Unity a stop callback.
 */
package com.valnerix.unityandroidbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordTest {
    private final VideoRecord mVideoRecord = new VideoRecord(Robolectric.buildActivity(Activity.class).setup().get());

    @Test
    public void saveFileNameIsValneRixTimestampMp4() {
        // Pattern.matches anchors both ends, so the whole name must fit this pattern.
        assertTrue(Pattern.matches("ValneRix_\\d{8}_\\d{6}\\.mp4", mVideoRecord.getSaveFileName()));
    }

    @Test
    public void insertVideoToMediaStoreScansThePath() {
        mVideoRecord.insertVideoToMediaStore("/sdcard/DCIM/ValneRix/a.mp4");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/ValneRix/a.mp4"));
    }

    @Test
    public void stopRecordingTellsUnity() {
        // The list is static and keeps messages from earlier tests, so it is cleared first to make
        // index 0 this call's message.
        UnityPlayer.mSentMessages.clear();
        mVideoRecord.stopRecording();
        assertArrayEquals(new String[] { "PhotoVideoModule", "onVideoRecordStopCallBack", "" },
                UnityPlayer.mSentMessages.get(0));
    }
}
