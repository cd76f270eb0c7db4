/*
 * Runs a TensorFlow Lite object detection model on camera frames as one stage of a chain of
 * classifiers. The create methods copy the model asset to app storage, memory-map it into an
 * Interpreter and allocate the pixel and output buffers. prepare sizes the input bitmap and the
 * frame-to-crop transforms for the preview size and sensor orientation. recognizeImage then crops
 * the frame to the previous stage's boxes or processes the whole frame, normalizes the pixels,
 * runs the model and keeps the highest-scoring boxes that pass the class filter. Finally it hands
 * the bitmap to the next stage, if there is one, whose result replaces its own.
 */
package com.dralafen.fingoservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Trace;
import android.util.Log;

import com.dralafen.fingoservice.env.ImageUtils;
import com.dralafen.fingoservice.env.Size;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

public class TFLiteObjectDetectionAPIModel extends dralaFenClassifier implements Classifier {
    /**
     * Key and character table read by decode; both are set by initStringTable from the static
     * initializer.
     */
    private static long stringKey;
    private static char[] encryptedChars;

    /**
     * Passed to Interpreter.setNumThreads when the interpreter is built.
     */
    private static final int NUM_THREADS = 6;
    /**
     * Row count of the output arrays that recognizeImage allocates before every model run.
     */
    private static final int MAX_RESULTS = 10;

    // Counts frames that were processed without a preceding classifier.
    static int processedFrameCount;

    private int inputWidth;
    private int inputHeight;
    /**
     * Holds one ARGB int per pixel of inputBitmap, so inputBitmap must have inputWidth *
     * inputHeight pixels.
     */
    private int[] intValues;
    private float[][][] outputLocations;
    private float[][] outputClasses;
    private float[][] outputScores;
    private float[] numDetections;

    /**
     * Direct buffer in native byte order that holds the model input and is refilled for each
     * frame.
     */
    private ByteBuffer imgData;
    private Interpreter tfLite;

    static {
        // Runs before any instance exists, so the table is ready when the constructor calls
        // decode.
        initStringTable();
        processedFrameCount = 0;
    }

    /**
     * Overwrites model.mModelFileName with the local copy's path and sets mModel, which prepare
     * and recognizeImage read; the overload below leaves mModel unset.
     */
    public static dralaFenClassifier create(Context context, AIModel model)
            throws IOException {
        model.mModelFileName = loadModel(context, model.mModelFileName);
        dralaFenClassifier classifier = create(context, model.mModelFileName,
                model.mImageWidth, model.mImageHeight, model.isQuantized, model.mNumberOfClasses);
        classifier.mModel = model;
        return classifier;
    }

    public static dralaFenClassifier create(Context context,
                                         String modelFilename, int imageWidth, int imageHeight,
                                         boolean isQuantized, int numLabels)
            throws IOException {
        TFLiteObjectDetectionAPIModel d =
                new TFLiteObjectDetectionAPIModel();
        d.inputHeight = imageHeight;
        d.inputWidth = imageWidth;

        // Start memory-mapping to load TFLite model
        try (FileInputStream inputStream = new FileInputStream(modelFilename)) {
            FileChannel fileChannel = inputStream.getChannel();
            MappedByteBuffer mappedByteBuffer =
                    fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());

            // The mapping stays valid after the try block closes the stream, because a mapped
            // buffer does not depend on its channel.
            d.tfLite = new Interpreter(mappedByteBuffer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Quantized models take one byte per channel, float models four.
        int numBytesPerChannel = isQuantized ? 1 : 4;
        // For example, a 300x300 float model needs 4 * 300 * 300 * 3 = 1,080,000 bytes, and a
        // quantized one needs 270,000.
        d.imgData = ByteBuffer.allocateDirect(
                numBytesPerChannel * (d.inputWidth * 1 * d.inputHeight * 3));

        d.imgData.order(ByteOrder.nativeOrder());
        d.intValues = new int[d.inputWidth * d.inputHeight];
        d.tfLite.setNumThreads(NUM_THREADS);
        // Sized by numLabels here, but recognizeImage replaces these arrays with MAX_RESULTS rows
        // before each run.
        d.outputLocations = new float[1][numLabels][4];
        d.outputClasses = new float[1][numLabels];
        d.outputScores = new float[1][numLabels];
        d.numDetections = new float[1];

        return d;
    }

    public void setUseNNAPI(boolean useNNAPI) {
        tfLite.setUseNNAPI(useNNAPI);
    }

    /**
     * Sets base-class fields, three of them from strings decoded out of the table.
     */
    private TFLiteObjectDetectionAPIModel() {
        _testcount = 0;
        _testtotal = 9;
        _imageextension = decode(0, '\0', 3).intern();
        _imagename = decode(3, '\u795d', 18).intern();
        _imagePath = decode(21, '\0', 19).intern();
    }

    /**
     * Inserts a recognition into the array ordered by descending confidence and
     * returns the number of filled entries.
     */
    private static int insertSorted(Recognition[] recognitions, Recognition recognition) {
        // Finds the first empty slot or the first entry with lower confidence. On a tie the new
        // item goes after the existing ones, because the test is a strict less-than.
        int index = 0;
        for (; index < recognitions.length; index++) {
            if (recognitions[index] == null) {
                break;
            }
            if (recognitions[index].getConfidence() < recognition.getConfidence()) {
                break;
            }
        }

        Recognition next;
        // next holds the entry that the new item displaces.
        if (index < recognitions.length) {
            next = recognitions[index];
        } else {
            next = null;
        }
        // Shift the following entries down by one.
        while (index < recognitions.length) {
            recognitions[index] = recognition;
            if (next == null) {
                break;
            }
            Recognition following = index + 1 < recognitions.length ? recognitions[index + 1] : null;
            index++;
            recognition = next;
            next = following;
        }

        // Reached when the array was already full and the new item ranked below every entry:
        // nothing is written and the length is returned.
        if (index + 1 > recognitions.length) {
            return recognitions.length;
        }
        return index + 1;
    }

    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        Trace.beginSection(decode(40, '\ud1e1', 14).intern());
        Trace.beginSection(decode(54, '\u03df', 16).intern());
        // Chained path: an empty result from the previous stage is returned as is. Every early
        // return closes both open trace sections, because sections nest per thread.
        if (mPreviousClassifier != null) {
            if (mPreviousOutput.size() == 0) {
                Trace.endSection();
                Trace.endSection();
                return mPreviousOutput;
            }
            try {
                // Crops the frame to the previous stage's boxes, using the model's crop margin,
                // before the usual frame processing.
                super.getImageFromBoundingBox(
                        bitmap, mPreviousOutput, mModel.mImageCropMargin);
                super.processImage(bitmap);
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(),
                        decode(70, '\uf87c', 23).intern() + e);
                Trace.endSection();
                Trace.endSection();
                return new ArrayList<>();
            }
        } else {
            // Counted only on the unchained path.
            processedFrameCount++;
            super.processImage(bitmap);
        }

        // Preprocess the image data from 0-255 int to normalized float based
        // on the provided parameters.
        inputBitmap.getPixels(intValues, 0, inputBitmap.getWidth(), 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());

        // Rewinding lets normalizedRGB888 write from the start of the buffer on every frame.
        imgData.rewind();
        ImageUtils.normalizedRGB888(intValues, mModel.isQuantized, inputWidth, inputHeight, imgData);
        Trace.endSection();

        // Copy the input data into TensorFlow.
        Trace.beginSection(decode(93, '\u18a9', 4).intern());
        outputLocations = new float[1][MAX_RESULTS][4];
        outputClasses = new float[1][MAX_RESULTS];
        outputScores = new float[1][MAX_RESULTS];
        numDetections = new float[1];

        Object[] inputArray = {imgData};

        // Keys are output tensor indices: boxes, classes, scores and detection count, in that
        // order.
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, outputLocations);
        outputMap.put(1, outputClasses);
        outputMap.put(2, outputScores);
        outputMap.put(3, numDetections);
        Trace.endSection();

        Trace.beginSection(decode(97, '\0', 3).intern());
        tfLite.runForMultipleInputsOutputs(inputArray, outputMap);
        Trace.endSection();

        int maxAddRes = 0;
        // Sized by the base class's mMaxResults; insertSorted keeps only the highest-confidence
        // entries that fit.
        final Recognition[] recognitions = new Recognition[mMaxResults];

        // Use the number of detections reported by the model, since it does not
        // always output the same total number of detections.
        for (int i = 0; i < numDetections[0]; ++i) {
            // Only scores above 0.01 become recognitions.
            if (!(outputScores[0][i] <= 0.01)) {
                // Model boxes are normalized [top, left, bottom, right], so indices 1, 0, 3, 2 map
                // to RectF's left, top, right, bottom. For example, [0.1, 0.2, 0.5, 0.6] on a
                // 300x300 input gives (60, 30, 180, 150).
                final RectF detection =
                        new RectF(
                                outputLocations[0][i][1] * inputWidth,
                                outputLocations[0][i][0] * inputHeight,
                                outputLocations[0][i][3] * inputWidth,
                                outputLocations[0][i][2] * inputHeight);

                // Class 0 is the background class in the label list, so labels
                // are looked up with an offset of one.
                if (detectAllGestures()) {
                    // Class index plus one must fall inside targetDetections; class 4, for
                    // example, needs at least 6 entries.
                    if (targetDetections.size() > outputClasses[0][i] + 1.0F) {
                        maxAddRes =
                                insertSorted(recognitions,
                                        new Recognition(String.valueOf((int) outputClasses[0][i]),
                                                targetDetections.get((int) outputClasses[0][i] + 1).name,
                                                outputScores[0][i], detection));
                    }
                } else {
                    // When not all gestures are detected, only the class equal to mDetectionID is
                    // kept.
                    if (mDetectionID == (int) outputClasses[0][i]) {
                        maxAddRes =
                                insertSorted(recognitions,
                                        new Recognition(String.valueOf((int) outputClasses[0][i]),
                                                targetDetections.get((int) outputClasses[0][i] + 1).name,
                                                outputScores[0][i], detection));
                    }
                }
                // Logs every detection that passed the score threshold, with its shifted class,
                // score and running count.
                Log.i(decode(100, '\0', 6).intern(),
                        decode(106, '\u9bfb', 1).intern() + i + decode(107, '\0', 2).intern()
                                + (outputClasses[0][i] + 1.0F)
                                + decode(106, '\u9bfb', 1).intern() + outputScores[0][i]
                                + decode(109, '\u958e', 10).intern() + maxAddRes);
            }
        }

        // maxAddRes is the filled count that insertSorted last returned, and that count never
        // falls, so the first maxAddRes slots are all non-null.
        final ArrayList<Recognition> list = new ArrayList<>();
        for (int i = 0; i < maxAddRes; i++) {
            list.add(recognitions[i]);
        }

        List<Recognition> result = super.postProcessing(list, -1.0F);

        // The next stage gets the same full bitmap, and its result replaces this stage's.
        if (mNextClassifier != null) {
            result = mNextClassifier.recognizeImage(bitmap);
        }
        // Closes the outer section; the inner ones were closed earlier.
        Trace.endSection();
        return result;
    }

    @Override
    public String getStatString() {
        return "";
    }

    /**
     * Copies the asset into the app's files directory, overwriting any earlier copy, and returns
     * the path that the memory-mapping create opens.
     */
    public static String loadModel(Context context, String assetName)
            throws IOException {
        String dir = context.getFilesDir().getAbsolutePath();

        String localModel = dir + decode(119, '\0', 1).intern() + assetName;
        try (InputStream modelFile = AssetGuardHelper.openGuardAsset(context.getAssets(), assetName)) {
            dralaFenAssetLoader.copyFile(modelFile, new BufferedOutputStream(
                    new FileOutputStream(localModel)));
        }

        return localModel;
    }

    @Override
    public void prepare(Size size, int rotation) {
        previewWidth = size.width;
        previewHeight = size.height;

        rgbBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);

        // For a quarter-turn sensor the model bitmap's width and height swap. A 300x200 model with
        // sensor 90 gets a 200x300 inputBitmap.
        if (sensorOrientation != 0 && sensorOrientation != 180) {
            // Rotated by a quarter turn: the model's width and height swap.
            inputBitmap = Bitmap.createBitmap(mModel.mImageHeight, mModel.mImageWidth, Bitmap.Config.ARGB_8888);
            frameToCropTransform =
                    ImageUtils.getTransformationMatrix(
                            previewWidth, previewHeight,
                            mModel.mImageHeight, mModel.mImageWidth,
                            sensorOrientation, mModel.maintainRatio);
        } else {
            inputBitmap = Bitmap.createBitmap(mModel.mImageWidth, mModel.mImageHeight, Bitmap.Config.ARGB_8888);
            frameToCropTransform =
                    ImageUtils.getTransformationMatrix(
                            previewWidth, previewHeight,
                            mModel.mImageWidth, mModel.mImageHeight,
                            sensorOrientation, mModel.maintainRatio);
        }

        // The inverse maps model-space coordinates back to preview-frame coordinates.
        cropToFrameTransform = new Matrix();
        frameToCropTransform.invert(cropToFrameTransform);
    }

    /**
     * Each output character is the table entry XORed with i * stringKey and with key, then
     * truncated to 16 bits.
     */
    private static String decode(int offset, char key, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (encryptedChars[offset + i] ^ i * stringKey ^ key);
        }
        return new String(chars);
    }

    static void initStringTable() {
        encryptedChars = new char[]{};
        stringKey = 4264970591980422815L;
    }

    @Override
    public void close() {
        // Releases the interpreter's native resources.
        tfLite.close();
    }

    @Override
    public void enableStatLogging(boolean enabled) {
    }
}
