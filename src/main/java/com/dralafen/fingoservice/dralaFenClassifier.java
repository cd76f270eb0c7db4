package com.dralafen.fingoservice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dralafen.fingoservice.env.ImageUtils;
import com.dralafen.fingoservice.env.Size;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The stage of a detection pipeline: it brings the frame to the model's input size, and hands
 * its results to the next stage, which then works on their boxes.
 */
public abstract class dralaFenClassifier implements Classifier {
    /**
     * A gesture the model can tell; its index is the model's class id.
     */
    public static class TargetDetection {
        public String name;

        public TargetDetection(String name) {
            this.name = name;
        }
    }

    protected AIModel                   mModel;
    protected dralaFenClassifier        mPreviousClassifier;
    protected dralaFenClassifier        mNextClassifier;
    protected List<Classifier.Recognition> mPreviousOutput = new ArrayList<>();
    protected List<TargetDetection>     targetDetections = new ArrayList<>();
    // -1 detects every gesture, any other value only the gesture of that class id
    protected int                       mDetectionID = 0;
    // The bridge has three slots
    protected int                       mMaxResults = 3;
    protected boolean                   mProfiling = false;
    private boolean                     mSaveImages = false;

    protected int                       sensorOrientation;
    protected int                       previewWidth;
    protected int                       previewHeight;
    protected Bitmap                    rgbBitmap;
    protected Bitmap                    inputBitmap;
    protected Matrix                    frameToCropTransform;
    protected Matrix                    cropToFrameTransform;

    // Saving of the model's inputs: the first _testtotal are written
    protected int                       _testcount;
    protected int                       _testtotal;
    protected String                    _imageextension;
    protected String                    _imagename;
    protected String                    _imagePath;

    /**
     * Sizes the model's input for the preview; at 90 and 270 degrees its sides are swapped.
     */
    public void prepare(final Size size, final int rotation) {
        previewWidth = size.width;
        previewHeight = size.height;
        sensorOrientation = rotation;

        int inputWidth = mModel.mImageWidth;
        int inputHeight = mModel.mImageHeight;
        if (rotation % 180 != 0) {
            inputWidth = mModel.mImageHeight;
            inputHeight = mModel.mImageWidth;
        }
        inputBitmap = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888);
        frameToCropTransform = ImageUtils.getTransformationMatrix(previewWidth, previewHeight,
                inputWidth, inputHeight, sensorOrientation, mModel.maintainRatio);
        cropToFrameTransform = new Matrix();
        frameToCropTransform.invert(cropToFrameTransform);
    }

    /**
     * Draws the frame into inputBitmap through frameToCropTransform.
     */
    protected void processImage(final Bitmap bitmap) {
        new Canvas(inputBitmap).drawBitmap(bitmap, frameToCropTransform, null);

        if (mSaveImages && _testcount < _testtotal) {
            try {
                OutputStream out = new FileOutputStream(_imagePath + _imagename + _testcount + _imageextension);
                inputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            _testcount++;
        }
    }

    /**
     * Points frameToCropTransform at the first previous box, grown by margin and kept inside the
     * preview, so that processImage crops it to the model's input.
     */
    protected void getImageFromBoundingBox(final Bitmap bitmap, final List<Classifier.Recognition> previous,
                                           final int margin) throws IOException {
        if (bitmap == null || previous == null || previous.isEmpty() || previous.get(0) == null) {
            throw new IOException("no bounding box to crop");
        }
        final RectF box = new RectF(previous.get(0).getLocation());
        box.left = Math.max(0, box.left - margin);
        box.top = Math.max(0, box.top - margin);
        box.right = Math.min(mModel.mImagePreviewWidth, box.right + margin);
        box.bottom = Math.min(mModel.mImagePreviewHeight, box.bottom + margin);

        frameToCropTransform = ImageUtils.getTransformationMatrix((int) box.width(), (int) box.height(),
                inputBitmap.getWidth(), inputBitmap.getHeight(), sensorOrientation, false);
        frameToCropTransform.preTranslate(-box.left, -box.top);
        cropToFrameTransform = new Matrix();
        frameToCropTransform.invert(cropToFrameTransform);
    }

    /**
     * Keeps the recognitions above minConfidence, maps their boxes back to the frame, and hands
     * them to the next stage.
     */
    protected List<Classifier.Recognition> postProcessing(final List<Classifier.Recognition> recognitions,
                                                          final float minConfidence) {
        final List<Classifier.Recognition> results = new ArrayList<>();
        for (final Classifier.Recognition recognition : recognitions) {
            if (recognition.getConfidence() > minConfidence) {
                cropToFrameTransform.mapRect(recognition.getLocation());
                results.add(recognition);
            }
        }
        if (mNextClassifier != null) {
            mNextClassifier.mPreviousOutput = results;
        }
        return results;
    }

    /**
     * Keeps, in order, each recognition whose box meets none of those already kept.
     */
    protected List<Classifier.Recognition> suppressOverlaps(final List<Classifier.Recognition> recognitions) {
        final List<Classifier.Recognition> kept = new ArrayList<>();
        for (final Classifier.Recognition recognition : recognitions) {
            boolean overlaps = false;
            for (final Classifier.Recognition other : kept) {
                overlaps |= RectF.intersects(recognition.getLocation(), other.getLocation());
            }
            if (!overlaps) {
                kept.add(recognition);
            }
        }
        return kept;
    }

    public boolean detectAllGestures() {
        return mDetectionID == -1;
    }

    public void setSaveImages(final boolean saveImages) {
        mSaveImages = saveImages;
    }

    public void destroy() {
        close();
    }
}
