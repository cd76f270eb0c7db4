package com.valnerix.unityandroidbridge;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Names recorded videos and registers them with the media scanner, then notifies Unity's
 * "PhotoVideoModule" object.
 */
public class VideoRecord {
    private Activity activity;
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
        String filename = title + this.convertOutputFormatToFileExt(2);
        return filename;
    }

    private String createName(long dateTaken){
        Date date = new Date(dateTaken);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String format = "ValneRix_";
        return format + dateFormat.format(date);
    }

    /**
     * 2 selects ".mp4", and any other value gives ".3gp".
     */
    private String convertOutputFormatToFileExt(int outputFileFormat) {
        return outputFileFormat == 2?".mp4":".3gp";
    }

    /**
     * Unity is asked for a new gallery thumbnail only after the scan completes.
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

    public void stopRecording(){
        Log.i("unity","java stopRecording");
        UnityPlayer.UnitySendMessage("PhotoVideoModule", "onVideoRecordStopCallBack", "");
    }
}
