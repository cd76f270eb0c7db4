package com.valnerix.unityandroidbridge;

import android.app.Activity;
import android.media.MediaScannerConnection;

/**
 * Makes a saved file show in the system gallery.
 */
public class GalleryInsertion {
    public void insertVideoToMediaStore(Activity activity, String path) {
        MediaScannerConnection.scanFile(activity, new String[]{path}, null, null);
    }
}
