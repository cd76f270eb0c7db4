/*
 * Runs a TensorFlow Lite YOLO model on a bitmap and turns its grid output into scored, labelled
 * boxes. The static create methods copy the model out of the assets into app storage, memory-map
 * it into an Interpreter, and allocate input buffers sized for the model's input. recognizeImage
 * then relies on the parent's processImage to fill inputBitmap, packs its pixels into imgData, and
 * runs the interpreter. It decodes every grid cell and anchor into a box, keeps the best ones by
 * confidence, and passes them to the parent's postProcessing. intValues, imgData and the
 * interpreter are reused on every call, so calls on one instance must not overlap.
 */
package com.dralafen.fingoservice;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Trace;

import com.dralafen.fingoservice.env.Logger;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.tensorflow.lite.Interpreter;

/**
 * Detects objects in images with a YOLO model run by TensorFlow Lite.
 */
public class TensorFlowLiteYoloDetector extends dralaFenClassifier implements Classifier {
    // Key for the encoded string constants.
    private static long stringKey;

    static {
        // Sets stringKey when the class loads, before any static method can call decryptString.
        initStringKey();
    }

    // Anchor box sizes in grid cells, width and height per box.
    private static final double anchors[] = {
            1.08, 1.19,
            3.42, 4.41,
            6.63, 11.38,
            9.42, 5.11,
            16.62, 10.52
    };

    private static final Logger logger = new Logger();

    // Config values.
    private int inputWidth;
    private int inputHeight;
    // Pre-allocated buffers.
    private int[] intValues;
    /**
     * Holds one image as 3 channels per pixel, either 1 byte or 4 bytes each; it is rewound and
     * refilled on every recognizeImage call.
     */
    private ByteBuffer imgData;

    private Interpreter interpreter;

    /**
     * True means raw 0-255 bytes go to the model; false means floats scaled to 0..1.
     */
    private boolean quantized;

    /**
     * Input pixels per output grid cell; the grid is the bitmap size divided by this value, so a
     * 416-pixel side with stride 32 gives 13 cells.
     */
    private int stride;

    /**
     * Only enableStatLogging writes this.
     */
    private boolean statLoggingEnabled = false;

    private boolean ready = true;

    /**
     * Private, so instances come only from create, which fills every buffer and the interpreter.
     */
    private TensorFlowLiteYoloDetector() {}

    /**
     * Copies the model out of the assets and creates a detector for it.
     *
     * @param context The context whose assets hold the model.
     * @param model The model description; its file name is replaced by the path of the copy.
     * @param stride The number of input pixels per output grid cell.
     * @throws IOException
     */
    public static dralaFenClassifier create(
            final Context context,
            final AIModel model,
            final int stride) throws IOException
    {
        // The model object is changed in place: its file name now holds the absolute path of the
        // copy in app storage.
        model.mModelFileName = loadModel(context, model.mModelFileName);
        dralaFenClassifier tensorFlowLiteYoloDetector = create(
                context,
                model.mModelFileName,
                model.mImageWidth,
                model.mImageHeight,
                model.mInputNames[0],
                model.mOutputNames[0],
                stride,
                model.isQuantized
        );

        // recognizeImage reads mModel.mNumberOfClasses, so a detector built by the eight-argument
        // create needs mModel set like this before use.
        tensorFlowLiteYoloDetector.mModel = model;

        return tensorFlowLiteYoloDetector;
    }

    public static dralaFenClassifier  create(
            final Context context,
            final String modelFilename,
            final int inputWidth,
            final int inputHeight,
            final String inputName,
            final String outputName,
            final int stride,
            final boolean isQuantized) throws IOException
    {
        final TensorFlowLiteYoloDetector yoloDetector = new TensorFlowLiteYoloDetector();

        // Pre-allocate buffers.
        yoloDetector.inputWidth = inputWidth;
        yoloDetector.inputHeight = inputHeight;
        yoloDetector.quantized = isQuantized;
        // One packed ARGB int per input pixel; recognizeImage writes the whole inputBitmap here,
        // so that bitmap must not exceed inputWidth by inputHeight.
        yoloDetector.intValues = new int[yoloDetector.inputWidth * yoloDetector.inputHeight];
        yoloDetector.stride = stride;

        int numBytesPerChannel;
        if (yoloDetector.quantized) {
            numBytesPerChannel = 1; // Quantized
        } else {
            numBytesPerChannel = 4; // Floating point
        }

        // For a 416x416 input this is 416*416*3*4 = 2,076,672 bytes as floats, or 519,168 bytes
        // when quantized.
        yoloDetector.imgData = ByteBuffer.allocateDirect(1 * yoloDetector.inputHeight * yoloDetector.inputWidth * 3 * numBytesPerChannel);
        // Native order makes putFloat write floats in the byte layout the interpreter reads.
        yoloDetector.imgData.order(ByteOrder.nativeOrder());

        try (FileInputStream inputStream = new FileInputStream(modelFilename)) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = 0;
            long declaredLength = fileChannel.size();
            // Maps the whole file read-only from offset 0; the mapping stays valid after the
            // stream is closed by the try block.
            MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);

            logger.d(decryptString("").intern());
            yoloDetector.interpreter = new Interpreter(mappedByteBuffer);
        } catch (IOException e) {
            logger.d(e.toString());
            // Any failure to open or map the file is rethrown unchecked, with the file name
            // appended; the original exception is only logged.
            throw new RuntimeException(decryptString("").intern() + modelFilename);
        }

        yoloDetector.interpreter.setNumThreads(2);
        yoloDetector.interpreter.setUseNNAPI(true);
        // The logger is static, so this level applies to every instance of this class.
        logger.setMinLogLevel(33);

        return yoloDetector;
    }

    /**
     * Normalises the array in place into probabilities. Subtracting the maximum keeps exp from
     * overflowing: [1, 2, 3] becomes exp of [-2, -1, 0], about 0.135, 0.368 and 1 with sum 1.503,
     * giving 0.090, 0.245 and 0.665. An empty array is left unchanged.
     */
    private static void softmax(float[] vector) {
        float max = Float.NEGATIVE_INFINITY;
        for (float num : vector) {
            max = Math.max(max, num);
        }

        float sum = 0.0f;
        for (int i = 0; i < vector.length; i++) {
            vector[i] = (float) Math.exp(vector[i] - max);
            sum += vector[i];
        }

        for (int i = 0; i < vector.length; i++) {
            vector[i] /= sum;
        }
    }

    /**
     * Opens an outer trace section for the whole call and an inner one for preprocessing; the
     * inner one ends after packing and the outer one just before returning.
     */
    @Override
    public List<Recognition> recognizeImage(final Bitmap bitmap) {
        // Log this method so that it can be analyzed with systrace.
        Trace.beginSection(decryptString("").intern());

        Trace.beginSection(decryptString("").intern());
        // Preprocess the image data from 0-255 int to normalized float based
        // on the provided parameters.
        super.processImage(bitmap);

        // Reads from inputBitmap, which super.processImage prepares from the given bitmap; passing
        // the width as row stride packs the rows without gaps.
        inputBitmap.getPixels(intValues, 0, inputBitmap.getWidth(), 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());

        // Rewind the buffer.
        imgData.rewind();
        // Each ARGB int is split into R, G and B and alpha is dropped; 0xFF336699 gives 51, 102
        // and 153, or 0.2, 0.4 and 0.6 for a float model.
        for (int i = 0; i < intValues.length; ++i) {
            if (quantized) {
                // Quantized model
                imgData.put((byte) ((intValues[i] >> 16) & 0xFF));
                imgData.put((byte) ((intValues[i] >> 8) & 0xFF));
                imgData.put((byte) (intValues[i] & 0xFF));
            } else { // Float model
                imgData.putFloat((((intValues[i] >> 16) & 0xFF)) / 255.0f);
                imgData.putFloat((((intValues[i] >> 8) & 0xFF)) / 255.0f);
                imgData.putFloat(((intValues[i] & 0xFF)) / 255.0f);
            }
        }
        Trace.endSection();

        Object[] inputArray = {imgData};

        // feedforward
        float[][][][] outputVal;
        boolean rot = false;
        // Integer division, so pixels past the last full cell are not covered by any cell.
        int gridWidth = inputBitmap.getWidth() / stride;
        int gridHeight = inputBitmap.getHeight() / stride;

        // A sideways sensor swaps the grid axes of the output.
        if (sensorOrientation == 0 || sensorOrientation == 180)
        {
            // Each cell holds 5 anchor groups of x, y, w, h, objectness and one score per class;
            // with 20 classes that is 125 values. This shape must match what the interpreter
            // writes to output 0.
            outputVal = new float[1][gridWidth][gridHeight][(mModel.mNumberOfClasses + 5) * 5];
        }
        else
        {
            outputVal = new float[1][gridHeight][gridWidth][(mModel.mNumberOfClasses + 5) * 5];
            rot = true;
        }

        Map<Integer, Object> output = new HashMap<>();
        output.put(0, outputVal);
        interpreter.runForMultipleInputsOutputs(inputArray, output);

        // The comparator puts the highest confidence at the head; capacity 1 is only the start
        // size and grows as needed.
        final PriorityQueue<Recognition> pq =
                new PriorityQueue<Recognition>(
                        1,
                        this.new RecognitionComparator());

        // Process output
        if (rot) {
            // In this branch the output is indexed [gridY][gridX], matching the shape allocated
            // when rot is set.
            for (int gridY = 0; gridY < gridHeight; gridY++) {
                for (int gridX = 0; gridX < gridWidth; gridX++) {
                    for (int b = 0; b < 5; b++) {
                        // Offset of anchor b's group within the cell; with 20 classes, anchor 2
                        // starts at 25 * 2 = 50.
                        final int str = (mModel.mNumberOfClasses + 5) * b;

                        // A sigmoid gives the centre's offset inside the cell, which is added to
                        // the cell index and scaled to pixels: gridX 3 with raw value 0 gives (3 +
                        // 0.5) * 32 = 112.
                        float x = (gridX + (float) (1 / (1 + Math.exp(-outputVal[0][gridY][gridX][str])))) * stride;
                        float y = (gridY + (float) (1 / (1 + Math.exp(-outputVal[0][gridY][gridX][str + 1])))) * stride;

                        // Size is exp of the raw value times the anchor size in cells, scaled to
                        // pixels: raw 0 for anchor 1 gives 3.42 * 32 = 109.44 wide.
                        float w = (float) (Math.exp(outputVal[0][gridY][gridX][str + 2]) * anchors[b * 2]) * stride;
                        float h = (float) (Math.exp(outputVal[0][gridY][gridX][str + 3]) * anchors[(b * 2) + 1]) * stride;

                        // Edges are clamped to the bitmap, so boxes near the border come out
                        // narrower than the decoded size.
                        final float l = Math.max(0, x - w / 2.0f);
                        final float t = Math.max(0, y - h / 2.0f);
                        final float r = Math.min(inputBitmap.getWidth() - 1, x + w / 2.0f);
                        final float b_ = Math.min(inputBitmap.getHeight() - 1, y + h / 2.0f);

                        RectF detection = new RectF(l, t, r, b_);
                        // Objectness is squashed to 0..1 by a sigmoid.
                        float confidence = (float) (1 / (Math.exp(-outputVal[0][gridY][gridX][str + 4]) + 1));

                        // With no classes the loops below do nothing, so detectedClass stays -1,
                        // the score is 0 and the box is dropped.
                        int detectedClass = -1;
                        float maxClass = 0;

                        final float[] classes = new float[mModel.mNumberOfClasses];
                        for (int c = 0; c < mModel.mNumberOfClasses; c++) {
                            classes[c] = outputVal[0][gridY][gridX][str + 5 + c];
                        }
                        softmax(classes);

                        for (int c = 0; c < mModel.mNumberOfClasses; c++) {
                            // Strict comparison, so on a tie the lowest class index wins.
                            if (classes[c] > maxClass) {
                                detectedClass = c;
                                maxClass = classes[c];
                            }
                        }
                        // Final score is class probability times objectness; 0.6 * 0.5 = 0.3
                        // passes the 0.01 threshold.
                        final float conf = maxClass * confidence;
                        if (conf > 0.01) {
                            // Either every class is kept, or only mDetectionID; the label comes
                            // from targetDetections at the class index.
                            if (detectAllGestures())
                            {
                                pq.add(new Recognition("" + detectedClass, targetDetections.get(detectedClass).name, conf, detection));
                            }
                            else
                            {
                                if (detectedClass == mDetectionID)
                                {
                                    pq.add(new Recognition("" + detectedClass, targetDetections.get(detectedClass).name, conf, detection));
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Same decoding as above, but the output is indexed [gridX][gridY] to match the shape
            // allocated for 0 and 180 degrees.
            for (int gridY = 0; gridY < gridHeight; gridY++) {
                for (int gridX = 0; gridX < gridWidth; gridX++) {
                    for (int b = 0; b < 5; b++) {
                        final int str = (mModel.mNumberOfClasses + 5) * b;

                        float x = (gridX + (float) (1 / (1 + Math.exp(-outputVal[0][gridX][gridY][str])))) * stride;
                        float y = (gridY + (float) (1 / (1 + Math.exp(-outputVal[0][gridX][gridY][str + 1])))) * stride;

                        float w = (float) (Math.exp(outputVal[0][gridX][gridY][str + 2]) * anchors[b * 2]) * stride;
                        float h = (float) (Math.exp(outputVal[0][gridX][gridY][str + 3]) * anchors[(b * 2) + 1]) * stride;

                        final float l = Math.max(0, x - w / 2.0f);
                        final float t = Math.max(0, y - h / 2.0f);
                        final float r = Math.min(inputBitmap.getWidth() - 1, x + w / 2.0f);
                        final float b_ = Math.min(inputBitmap.getHeight() - 1, y + h / 2.0f);

                        RectF detection = new RectF(l, t, r, b_);
                        float confidence = (float) (1 / (Math.exp(-outputVal[0][gridX][gridY][str + 4]) + 1));

                        int detectedClass = -1;
                        float maxClass = 0;

                        final float[] classes = new float[mModel.mNumberOfClasses];
                        for (int c = 0; c < mModel.mNumberOfClasses; c++) {
                            classes[c] = outputVal[0][gridX][gridY][str + 5 + c];
                        }
                        softmax(classes);

                        for (int c = 0; c < mModel.mNumberOfClasses; c++) {
                            if (classes[c] > maxClass) {
                                detectedClass = c;
                                maxClass = classes[c];
                            }
                        }
                        final float conf = maxClass * confidence;
                        if (conf > 0.01) {
                            if (detectAllGestures())
                            {
                                pq.add(new Recognition("" + detectedClass, targetDetections.get(detectedClass).name, conf, detection));
                            }
                            else
                            {
                                if (detectedClass == mDetectionID)
                                {
                                    pq.add(new Recognition("" + detectedClass, targetDetections.get(detectedClass).name, conf, detection));
                                }
                            }
                        }
                    }
                }
            }
        }

        final ArrayList<Recognition> recognitions = new ArrayList<Recognition>();
        // Each poll removes the current highest score, so this keeps at most mMaxResults boxes in
        // descending order.
        for (int i = 0, resultCount = Math.min(pq.size(), mMaxResults); i < resultCount; i++) {
            recognitions.add(pq.poll());
        }

        List<Recognition> finalRecognitions = super.postProcessing(recognitions, -1.0f);
        // When a classifier is chained, its result on the original bitmap replaces this one's
        // post-processed list entirely.
        if (mNextClassifier != null)
        {
            finalRecognitions = mNextClassifier.recognizeImage(bitmap);
        }

        Trace.endSection();
        return finalRecognitions;
    }

    /** Orders recognitions by descending confidence. */
    private class RecognitionComparator implements Comparator<Recognition> {
        @Override
        public int compare(final Recognition lhs, final Recognition rhs) {
            // Arguments are swapped so higher confidence sorts first.
            return Float.compare(rhs.getConfidence(), lhs.getConfidence());
        }
    }

    @Override
    public void enableStatLogging(final boolean debug) {
        statLoggingEnabled = debug;
    }

    @Override
    public String getStatString() {
        // Always empty; no statistics are gathered.
        return "";
    }

    @Override
    public void close() {

    }

    /**
     * Copies the asset into the app's files directory and returns the absolute path of the copy.
     * The destination is the files path, a decoded constant and modelName joined; FileOutputStream
     * truncates any existing file of that name.
     */
    public static String loadModel(Context context, String modelName) throws IOException
    {
        AssetManager assetManager = context.getAssets();
        String dataPath = context.getFilesDir().getAbsolutePath();
        InputStream is = AssetGuardHelper.openGuardAsset(assetManager, modelName);
        String destinationFile = dataPath + decryptString("").intern() + modelName;

        OutputStream os = new BufferedOutputStream(new FileOutputStream(destinationFile));
        dralaFenAssetLoader.copyFile(is, os);
        return destinationFile;
    }

    // Decodes a string constant: the first char is the seed for the rest.
    private static String decryptString(String encoded) {
        // Uses the first char as seed; each later char at index i is XORed with i times the seed
        // and with stringKey, then narrowed to a char.
        char[] chars = encoded.toCharArray();
        char seed = chars[0];
        char[] decoded = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            decoded[i - 1] = (char) (chars[i] ^ i * seed ^ stringKey);
        }
        return new String(decoded);
    }

    static void initStringKey() {
        // Called once from the static initializer.
        stringKey = 7072276550258982331L;
    }
}
