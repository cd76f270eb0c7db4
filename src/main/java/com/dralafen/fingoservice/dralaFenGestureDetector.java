/*
 * Reads a JSON configuration from the assets, builds one detector from it and passes camera frames
 * to that detector. create copies the configuration out of the assets, reads each model key into
 * an AIModel and builds the detector through TensorFlowYoloDetector.create with a 32-pixel grid
 * cell and an orientation taken from the preview's shape. It then adds one TargetDetection per
 * label. initialize hands the preview size and rotation to prepare, which builds the input bitmap
 * and the transforms that the classifier's drawing step uses, and processImage then passes each
 * frame on.
 */
package com.dralafen.fingoservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.dralafen.fingoservice.env.Size;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The SDK's entry: reads the configuration that ships in the assets and runs its model on frames.
 */
public class dralaFenGestureDetector {
    /**
     * orientationOf picks Vertical only for a preview strictly taller than it is wide, so a square
     * preview counts as Horizontal.
     */
    public enum ScreenOrientation { Vertical, Horizontal }

    // Pixels of input per cell of the model's output grid
    private static final int GRID_CELL_SIZE = 32;

    /**
     * Kept after create so that desiredScreenSize and desiredOrientation can answer from its
     * preview size.
     */
    private final AIModel            mModel;
    private final dralaFenClassifier mClassifier;
    /**
     * Read on every processImage call; the default of false passes frames on unmirrored.
     */
    private boolean                  mUseFrontCamera = false;

    /**
     * Private, so outside this class an instance comes only from create, already holding the
     * classifier built for its model.
     */
    private dralaFenGestureDetector(AIModel model, dralaFenClassifier classifier) {
        mModel = model;
        mClassifier = classifier;
    }

    /**
     * Copies the configuration out of the assets, reads its model and labels, and creates the
     * model's detector.
     */
    public static dralaFenGestureDetector create(Context context) {
        try {
            // The configuration is copied out first because it is read below as a file in the
            // config resource path, not through the asset stream.
            dralaFenAssetLoader.loadAsset(context, dralaFenAssetLoader.DEFAULT_CONFIG);
            File config = new File(dralaFenAssetLoader.getConfigResourcePath(context), dralaFenAssetLoader.DEFAULT_CONFIG);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));

            AIModel model = new AIModel();
            // getString, getInt and getBoolean throw JSONException when a key is missing or has
            // the wrong type, and that ends create.
            model.mModelFileName = json.getString("mModelFileName");
            model.mImageWidth = json.getInt("mImageWidth");
            model.mImageHeight = json.getInt("mImageHeight");
            model.mImagePreviewWidth = json.getInt("mImagePreviewWidth");
            model.mImagePreviewHeight = json.getInt("mImagePreviewHeight");
            model.maintainRatio = json.getBoolean("maintainRatio");
            model.isQuantized = json.getBoolean("isQuantized");
            model.mNumberOfClasses = json.getInt("mNumberOfClasses");
            model.mInputNames = toStrings(json.getJSONArray("mInputNames"));
            model.mOutputNames = toStrings(json.getJSONArray("mOutputNames"));
            model.mImageCropMargin = json.getInt("mImageCropMargin");

            // The orientation passed here comes from the preview's shape; for example, a 480 x 640
            // preview (width x height) gives Vertical.
            dralaFenClassifier classifier = TensorFlowYoloDetector.create(context, model, GRID_CELL_SIZE,
                    orientationOf(model));
            // Labels are added in their listed order, so the first label belongs to class id 0,
            // the second to 1, and so on.
            for (String label : toStrings(json.getJSONArray("labels"))) {
                classifier.targetDetections.add(new dralaFenClassifier.TargetDetection(label));
            }
            return new dralaFenGestureDetector(model, classifier);
        } catch (IOException | JSONException e) {
            // An I/O or JSON failure is rethrown unchecked, so the caller gets a RuntimeException
            // and no detector.
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the entries position by position; an empty JSON array gives a zero-length array.
     */
    private static String[] toStrings(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }

    private static ScreenOrientation orientationOf(AIModel model) {
        return model.mImagePreviewHeight > model.mImagePreviewWidth ? ScreenOrientation.Vertical : ScreenOrientation.Horizontal;
    }

    public Size desiredScreenSize() {
        return new Size(mModel.mImagePreviewWidth, mModel.mImagePreviewHeight);
    }

    public ScreenOrientation desiredOrientation() {
        return orientationOf(mModel);
    }

    /**
     * prepare rebuilds the input bitmap and both transforms, so this is called again whenever the
     * preview size or rotation changes.
     */
    public void initialize(Size previewSize, int rotation) {
        mClassifier.prepare(previewSize, rotation);
    }

    /**
     * -1 makes detectAllGestures return true; nothing in this class sets a single gesture id
     * again.
     */
    public void setDetectAllGestures() {
        mClassifier.mDetectionID = -1;
    }

    public void SetUseFrontCamera(boolean useFrontCamera) {
        mUseFrontCamera = useFrontCamera;
    }

    /**
     * A front camera's frame is mirrored first, so that it reads as the back camera's would.
     */
    public List<Classifier.Recognition> processImage(Bitmap frame) {
        if (mUseFrontCamera) {
            Matrix mirror = new Matrix();
            mirror.preScale(-1, 1);
            // The scale of -1 on x flips the frame left to right into a new bitmap, so the boxes
            // returned describe the mirrored frame.
            frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), mirror, false);
        }
        return mClassifier.recognizeImage(frame);
    }
}
