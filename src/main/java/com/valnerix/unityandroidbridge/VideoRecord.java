/*
 * Supports recorded videos: it builds timestamped MP4 file names, hands files to the Android media
 * scanner, and messages Unity's PhotoVideoModule when a scan finishes or recording stops. It keeps
 * the Activity as the scanner's context.
 */
package com.valnerix.unityandroidbridge;

import android.app.Activity;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoRecord {
    private Activity activity;
    /**
     * Set directly by ColorGesture.SetRecordingFlag.
     */
    public boolean isRecording = false;

    public VideoRecord(Activity activity){
        this.activity = activity;
    }

    /**
     * Produces "ValneRix_yyyyMMdd_HHmmss.mp4" in local time, so two calls within the same second
     * return the same name.
     */
    public String getSaveFileName(){
        long dateTaken = System.currentTimeMillis();
        String title = createName(dateTaken);
        return title + this.convertOutputFormatToFileExt(MediaRecorder.OutputFormat.MPEG_4);
    }

    private String createName(long dateTaken){
        Date date = new Date(dateTaken);
        // A new formatter is built on each call, using the device's default time zone and locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String prefix = "ValneRix_";
        return prefix + dateFormat.format(date);
    }

    /**
     * MPEG_4 selects ".mp4", and any other MediaRecorder.OutputFormat gives ".3gp".
     */
    private String convertOutputFormatToFileExt(int outputFileFormat) {
        return outputFileFormat == MediaRecorder.OutputFormat.MPEG_4?".mp4":".3gp";
    }

    /**
     * The scan is asynchronous; when it finishes, Unity's PhotoVideoModule gets
     * getGalleryThumbnail with an empty argument, once per call.
     */
    public void insertVideoToMediaStore(String path){
        MediaScannerConnection.scanFile(activity,
                new String[]{path},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        UnityPlayer.UnitySendMessage("PhotoVideoModule", "getGalleryThumbnail", "");
                    }
                });
    }

    /**
     * Only logs and forwards onVideoRecordStopCallBack to Unity.
     */
    public void stopRecording(){
        Log.i("unity","java stopRecording");
        UnityPlayer.UnitySendMessage("PhotoVideoModule", "onVideoRecordStopCallBack", "");
    }
}
