/*
 * Detects objects or gestures with a YOLO-style TensorFlow graph, as one stage that can be chained
 * with other classifiers. create loads the model asset through buildDetector, sizes the pixel and
 * float buffers from the model dimensions, and attaches the model configuration, which
 * recognizeImage needs. recognizeImage takes the whole bitmap, or crops from the previous
 * classifier's boxes, and turns it into normalized RGB floats. It feeds and runs the graph, then
 * decodes five anchor boxes per grid cell into scored rectangles, sorts and truncates them,
 * post-processes them and may hand off to the next classifier. close releases the native inference
 * session, so no call may follow it.
 */
package com.dralafen.fingoservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Trace;
import android.util.Log;

import com.dralafen.fingoservice.env.Logger;
import com.dralafen.fingoservice.env.Size;
import com.dralafen.fingoservice.env.SplitTimer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class TensorFlowYoloDetector extends dralaFenClassifier implements Classifier {
    /**
     * Both counters always stay in 0..127, because every update stores a non-negative sum modulo
     * 128.
     */
    private static int tick = 0;
    private static int phase = 1;

    private static final Logger log;

    // Scale used to calculate the expected bounding box size from the anchor prior
    private static final double[] anchors;

    /**
     * Incremented only by recognizeImage calls that have no previous classifier, so cropped
     * second-stage runs are not counted.
     */
    static int callCount;

    static {
        TensorFlowYoloDetector.initKeys();

        log = new Logger();
        // Holds five width/height pairs in grid-cell units; box b uses anchors[2*b] for width and
        // anchors[2*b+1] for height.
        anchors = new double[]{1.08, 1.19, 3.42, 4.41, 6.63, 11.38, 9.42, 5.11, 16.62, 10.52};
        callCount = 0;

        int step = TensorFlowYoloDetector.tick + 21;
        TensorFlowYoloDetector.phase = step % 128;
    }

    // Pre-allocated buffers
    private int[] pixels;
    /**
     * Three floats per pixel, interleaved R, G, B, so its length is three times that of pixels.
     */
    private float[] inputFloats;

    /**
     * Pixel side of one grid cell; the bitmap size divided by this gives the grid size.
     */
    private int cellSize;
    /**
     * All names are passed to run, but only the first one is fetched as the detection tensor.
     */
    private String[] outputNames;

    /**
     * May be swapped against the model's width and height, depending on screen orientation; these
     * are the feed dimensions.
     */
    private int inputWidth;
    private int inputHeight;

    /**
     * Passed to every inference run; getStatString reports statistics only when runs were made
     * with it on.
     */
    private boolean logStats = false;

    /**
     * Created once from the model asset stream, and released in close.
     */
    private TensorFlowInferenceInterface inferenceInterface;

    /**
     * Creates a detector with the provided configuration.
     *
     * @param context         The application context
     * @param model           Configuration for the model to use for gesture or object detection
     * @param cellSize        Size in pixels of one grid cell of the network output
     * @return The configured detector.
     */
    public static dralaFenClassifier create(Context context, AIModel model, int cellSize, dralaFenGestureDetector.ScreenOrientation screenOrientation) {
        int step = TensorFlowYoloDetector.tick + 61;
        TensorFlowYoloDetector.phase = step % 128;

        // Only the model's first output name is used. mModel is set here, after construction, so
        // detectors must come from create: recognizeImage reads input names, class count and crop
        // margin from it.
        dralaFenClassifier classifier = TensorFlowYoloDetector.buildDetector(context, model.mModelFileName, model.mImageWidth, model.mImageHeight, model.mOutputNames[0], cellSize, screenOrientation);
        classifier.mModel = model;

        step = TensorFlowYoloDetector.phase + 109;
        TensorFlowYoloDetector.tick = step % 128;

        return classifier;
    }

    private static dralaFenClassifier buildDetector(Context context, String modelFileName, int inputWidth, int inputHeight, String outputName, int cellSize, dralaFenGestureDetector.ScreenOrientation screenOrientation) {
        TensorFlowYoloDetector classifier = new TensorFlowYoloDetector();

        // outputName may hold several tensor names joined by a separator, and each becomes one
        // entry.
        classifier.outputNames = outputName.split(decodeString(0, '\ua12d', 1).intern());

        boolean vertical = false;
        if (screenOrientation != null) {
            int step = TensorFlowYoloDetector.phase + 91;
            TensorFlowYoloDetector.tick = step % 128;
            if (step % 2 != 0) {
                int unused = 26 / 0;
            }
            // A null orientation leaves vertical false, so the width and height are swapped as for
            // landscape.
            vertical = screenOrientation == dralaFenGestureDetector.ScreenOrientation.Vertical;
        }

        // The feed dimensions are swapped unless the screen is vertical
        if (vertical) {
            // For example, a 416x320 model keeps 416x320 when vertical but feeds as 320x416
            // otherwise.
            classifier.inputWidth = inputWidth;
            classifier.inputHeight = inputHeight;
        } else {
            classifier.inputWidth = inputHeight;
            classifier.inputHeight = inputWidth;
        }

        // Sized from the unswapped arguments; the product is the same either way, so the buffers
        // fit both orientations.
        classifier.pixels = new int[inputWidth * inputHeight];
        classifier.inputFloats = new float[inputWidth * inputHeight * 3];
        classifier.cellSize = cellSize;

        // The asset stream is closed when this block ends, once the inference interface has been
        // built from it.
        try (InputStream is = AssetGuardHelper.openGuardAsset(context.getAssets(), modelFileName)) {

            log.i(decodeString(1, '\u37c3', 23).intern());
            classifier.inferenceInterface = new TensorFlowInferenceInterface(is);
        }
        catch (IOException e)
        {
            // Turns an unreadable model into an unchecked failure, so create either returns a
            // usable detector or throws.
            throw new RuntimeException(decodeString(24, '\u30ac', 55).intern());
        }

        int step = TensorFlowYoloDetector.tick + 57;
        TensorFlowYoloDetector.phase = step % 128;

        step = TensorFlowYoloDetector.tick + 21;
        TensorFlowYoloDetector.phase = step % 128;
        if (step % 2 != 0) {
            log.setMinLogLevel(Log.ERROR);
        } else {
            log.setMinLogLevel(84);
        }

        return classifier;
    }

    /**
     * Private, so instances come only from buildDetector, which fills the buffers and the
     * inference interface; the superclass image-test fields get fixed starting values here.
     */
    private TensorFlowYoloDetector(){
        _testcount = 0;
        _testtotal = 9;
        _imageextension = decodeString(79, '\0', 3).intern();
        _imagename = decodeString(82, '\0', 18).intern();
        _imagePath = decodeString(100, '\0', 19).intern();
    }

    /**
     * 出力層に適用するソフトマックス関数
     * 各要素の値を0≦xi≦1の範囲に変換し、総和を1にする
     *
     * @param input 適用データ
     */
    private static void softmax(float input[]) {
        int normIndex = 0;
        int total = input.length;
        int maxIndex = 0;
        float max = Float.NEGATIVE_INFINITY;

        while (maxIndex < total) {
            int step = tick + 85;
            phase = step % 128;
            if (step % 2 == 0) {
                max = Math.max(max, input[maxIndex]);
                maxIndex += 70;
                continue;
            }
            max = Math.max(max, input[maxIndex]);
            maxIndex++;
        }

        // Subtracting the maximum before exp keeps the exponents at or below zero, so exp cannot
        // overflow. For {1,2,3}, the maximum is 3, giving {0.135,0.368,1.0} with sum 1.503,
        // normalized to about {0.090,0.245,0.665}. The array is changed in place, and an empty
        // array is left as it is.
        float expSum = 0.0F;
        for (int expIndex = 0; expIndex < input.length; expIndex++) {
            input[expIndex] = (float) Math.exp(input[expIndex] - max);
            expSum += input[expIndex];
        }

        for (; normIndex < input.length; ++normIndex) {
            int step = phase + 1;
            tick = step % 128;

            input[normIndex] /= expSum;
        }
    }

    /**
     * Runs the detection on the given bitmap.
     *
     * @param bitmap An RGB bitmap
     * @return A list of recognitions.
     */
    @Override
    public List<Classifier.Recognition> recognizeImage(Bitmap bitmap) {

        // A previous stage exists, so this run works on crops of that stage's boxes; an empty
        // previous result is returned at once because there is nothing to crop.
        if (mPreviousClassifier != null) {
            int step = tick + 91;
            phase = step % 128;
            if (step % 2 == 0) {
                int size = this.mPreviousOutput.size();
                ((TensorFlowYoloDetector) null).superHashCode();
                if (size == 0) {
                    return mPreviousOutput;
                }
            } else if (mPreviousOutput.size() == 0) {
                return mPreviousOutput;
            }

            try {
                super.getImageFromBoundingBox(bitmap, mPreviousOutput, mModel.mImageCropMargin);
                super.processImage(bitmap);
            } catch (IOException e) {
                // Crop or image failures are logged and turned into an empty result rather than
                // thrown.
                Log.e(this.getClass().getSimpleName(), decodeString(119, '\ub36a', 23).intern() + e);
                return new ArrayList<>();
            }
        } else {
            // Counts invocations as the first stage of the pipeline
            callCount++;

            // First stage: the whole bitmap is prepared and the pixels are read from inputBitmap
            // afterwards.
            super.processImage(bitmap);

            int step = tick + 51;
            phase = step % 128;
        }

        final SplitTimer recognizeTimer = new SplitTimer(decodeString(142, '\uf09c', 14).intern());

        if (mProfiling) {
            Trace.beginSection(decodeString(142, '\uf09c', 14).intern());
            Trace.beginSection(decodeString(156, '\u9f6c', 16).intern());
        }

        // The stride equals the bitmap width, so rows are packed; pixels must hold at least width
        // times height entries of inputBitmap.
        inputBitmap.getPixels(pixels, 0, inputBitmap.getWidth(), 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());

        for (int i = 0; i < pixels.length; ++i) {
            int step = tick + 41;
            phase = step % 128;

            // Takes the red, green and blue bytes of each ARGB int, scaled to 0..1, and drops
            // alpha. For example, 0xFF336699 gives 51/255=0.2, 102/255=0.4 and 153/255=0.6.
            inputFloats[i * 3] = ((pixels[i] >> 16) & 0xFF) / 255.0f;
            inputFloats[i * 3 + 1] = ((pixels[i] >> 8) & 0xFF) / 255.0f;
            inputFloats[i * 3 + 2] = (pixels[i] & 0xFF) / 255.0f;
        }

        if (mProfiling) {
            int step = tick + 47;
            phase = step % 128;
            if (step % 2 == 0) {
                Trace.endSection();
                Trace.beginSection(decodeString(26165, '\0', 5).intern());
            } else {
                Trace.endSection();
                Trace.beginSection(decodeString(172, '\0', 4).intern());
            }
        }

        // Feed the normalized pixels as a [1][inputWidth][inputHeight][3] tensor
        inferenceInterface.feed(mModel.mInputNames[0], inputFloats, 1L, inputWidth, inputHeight, 3L);

        if (mProfiling) {
            Trace.endSection();

            recognizeTimer.endSplit(decodeString(176, '\u280c', 19).intern());

            Trace.beginSection(decodeString(195, '\udc34', 3).intern());
        }

        // Run the inference call.
        inferenceInterface.run(outputNames, logStats);

        if (mProfiling) {
            Trace.endSection();

            recognizeTimer.endSplit(decodeString(198, '\0', 13).intern());
            Trace.beginSection(decodeString(211, '\0', 5).intern());
        }

        // Infer bounding boxes from neural net outputs
        int gridWidth = inputBitmap.getWidth() / cellSize;
        // Integer division drops any partial cell. A 416x416 bitmap with cellSize 32 gives a 13x13
        // grid, and with 20 classes the output holds 13*13*25*5 = 21125 floats.
        int gridHeight = inputBitmap.getHeight() / cellSize;
        float[] output = new float[gridWidth * gridHeight * (mModel.mNumberOfClasses + 5) * 5];
        inferenceInterface.fetch(outputNames[0], output);

        if (mProfiling) {
            Trace.endSection();
        }

        // Find the best detections.
        final List<Classifier.Recognition> boxes = new ArrayList<>();
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                int step = phase + 125;
                tick = step % 128;

                for (int b = 0; b < 5; ++b) {
                    // Values are laid out per cell in row order, then per box, each box taking
                    // 5+classes floats. With gridWidth 13 and 20 classes, cell (2,1) box 3 starts
                    // at (13+2)*125+3*25 = 1950.
                    int offset = (gridWidth * y + x) * (mModel.mNumberOfClasses + 5) * 5 + b * (mModel.mNumberOfClasses + 5);

                    // Calculate the centre position, width and height of the bounding box in the image based on network output
                    float xPos = (x + (float) (1.0 / (1.0 + Math.exp(-output[offset + 0])))) * cellSize;
                    // The sigmoid keeps the centre inside its cell; x=2 with a raw value of 0
                    // gives (2+0.5)*32 = 80 pixels.
                    float yPos = (y + (float) (1.0 / (1.0 + Math.exp(-output[offset + 1])))) * cellSize;

                    // The raw size scales the anchor prior exponentially; box 0 with a raw value
                    // of 0 gets width 1.08*32 = 34.56 pixels.
                    float w = (float) (Math.exp(output[offset + 2]) * anchors[2 * b + 0]) * cellSize;
                    float h = (float) (Math.exp(output[offset + 3]) * anchors[2 * b + 1]) * cellSize;

                    // The box is clamped to the bitmap so no edge falls outside it.
                    RectF rect = new RectF(
                            Math.max(0, xPos - w / 2),
                            Math.max(0, yPos - h / 2),
                            Math.min(inputBitmap.getWidth() - 1, xPos + w / 2),
                            Math.min(inputBitmap.getHeight() - 1, yPos + h / 2));

                    // The objectness score through a sigmoid, in 0..1.
                    float confidence = (float) (1.0 / (Math.exp(-output[offset + 4]) + 1.0));

                    // With zero classes, detectedClass stays -1 and maxClass 0, so the threshold
                    // below rejects the box.
                    int detectedClass = -1;
                    float maxClass = 0;

                    final float[] classes = new float[mModel.mNumberOfClasses];
                    for (int i = 0; i < mModel.mNumberOfClasses; i++) {
                        classes[i] = output[offset + 5 + i];
                    }

                    softmax(classes);

                    for (int classNum = 0; classNum < mModel.mNumberOfClasses; classNum++) {
                        if (classes[classNum] > maxClass) {
                            detectedClass = classNum;
                            maxClass = classes[classNum];
                        }
                    }

                    // The class probability times objectness; for example 0.3*0.5 = 0.15 passes
                    // the 0.01 threshold.
                    float confidenceInClass = maxClass * confidence;
                    // In all-gestures mode any class is kept; otherwise only boxes whose best
                    // class equals mDetectionID are kept.
                    if (detectAllGestures()) {
                        step = phase + 107;
                        tick = step % 128;

                        if (confidenceInClass > 0.01) {
                            boxes.add(new Classifier.Recognition("" + detectedClass, targetDetections.get(detectedClass).name, confidenceInClass, rect));
                        }
                    } else {
                        if (confidenceInClass > 0.01) {
                            if (detectedClass == mDetectionID) {
                                boxes.add(new Classifier.Recognition("" + detectedClass, targetDetections.get(detectedClass).name, confidenceInClass, rect));
                            }
                        }
                    }
                }
            }
        }

        if (mProfiling) {
            recognizeTimer.endSplit(decodeString(216, '\u075d', 15).intern());
        }

        // Sort the list in order of descending confidence (order is important here)
        if (boxes.size() > 1) {
            // Adjacent pairs are swapped when out of order, and each swap restarts the scan at the
            // start. Equal confidences are never swapped, so their order is kept. For example,
            // [0.2,0.5,0.3] becomes [0.5,0.2,0.3], then [0.5,0.3,0.2].
            int i = 0;
            while (i < boxes.size() - 1) {
                if (boxes.get(i).getConfidence() < boxes.get(i + 1).getConfidence()) {
                    final Classifier.Recognition tmp = boxes.get(i);
                    boxes.set(i, boxes.get(i + 1));
                    boxes.set(i + 1, tmp);
                    i = 0;
                } else {
                    ++i;
                }
            }
        }

        final List<Classifier.Recognition> resultBoxes = new ArrayList<>();

        // Keeps at most mMaxResults of the highest-confidence boxes; a value of zero or less
        // yields an empty list.
        for (int i = 0; i < boxes.size(); i++) {
            if (i < mMaxResults) {
                resultBoxes.add(boxes.get(i));
            } else {
                break;
            }
        }

        if (mProfiling) {
            int step = tick + 85;
            phase = step % 128;
            if (step % 2 == 0) {
                Trace.endSection();
                recognizeTimer.endSplit(decodeString(27072, '\ue36e', 41).intern());
            } else {
                Trace.endSection();
                recognizeTimer.endSplit(decodeString(231, '\ue36e', 17).intern());
            }
        }

        // The superclass post-processes the truncated list before any chaining.
        List<Classifier.Recognition> recognitions = super.postProcessing(resultBoxes, -1.0f);

        // When a next stage exists, its result fully replaces this stage's; it receives the same
        // original bitmap.
        if (mNextClassifier != null) {
            recognitions = mNextClassifier.recognizeImage(bitmap);
        }

        // Overlap suppression runs only when there are at least two recognitions and more than one
        // result is allowed.
        if (recognitions.size() >= 2) {
            int step = tick + 119;
            phase = step % 128;

            if (mMaxResults > 1) {
                step = tick + 13;
                phase = step % 128;
                if (step % 2 == 0) {
                    recognitions = suppressOverlaps(recognitions);
                    ((TensorFlowYoloDetector) null).superHashCode();
                } else {
                    recognitions = suppressOverlaps(recognitions);
                }
            }
        }

        return recognitions;
    }

    /**
     * Turn on/off logging of execution statistics.
     */
    @Override
    public void enableStatLogging(boolean logStats) {
        int step = tick + 65;
        phase = step % 128;
        if (step % 2 == 0) {
            this.logStats = logStats;
            int length = ((Object[]) null).length;
        } else {
            this.logStats = logStats;
        }
    }

    /**
     * Returns execution statistics.
     */
    @Override
    public String getStatString() {
        int step = phase + 97;
        tick = step % 128;

        // Statistics come from the inference interface and reflect runs made with stat logging
        // enabled.
        String statString = inferenceInterface.getStatString();

        step = tick + 79;
        phase = step % 128;
        if (step % 2 == 0) {
            ((TensorFlowYoloDetector) null).superHashCode();
        }

        return statString;
    }

    /**
     * Close all resources.
     */
    @Override
    public void close() {
        int step = tick + 39;
        phase = step % 128;
        if (step % 2 == 0) {
            // Releases the native session; recognizeImage and getStatString cannot be used after
            // this.
            inferenceInterface.close();
            int unused = 23 / 0;
        } else {
            inferenceInterface.close();
        }

        step = phase + 113;
        tick = step % 128;
        if (step % 2 != 0) {
            int unused = 89 / 0;
        }
    }

    /**
     * Prepares the detector for the given preview size.
     *
     * @param size        The size of camera preview
     * @param orientation The orientation of the preview
     */
    @Override
    public void prepare(final Size size, final int orientation) {
        int step = phase + 29;
        tick = step % 128;

        // Image saving is turned off after the superclass setup, so it ends up off whatever that
        // setup did.
        super.prepare(size, orientation);

        this.setSaveImages(false);

        step = tick + 121;
        phase = step % 128;
    }

    // Decodes a string from the key table at the given offset.
    private static String decodeString(int key, char k, int n) {
        // Each output char is the table entry at offset key+i, XORed with k and with the low bits
        // of i*xorKey; n sets the length of the result.
        char[] cs = new char[n];
        int i = 0;
        for (; i < n; ++i) {
            int x = (int) ((i * xorKey) ^ keyChars[key + i] ^ k);
            cs[i] = (char) x;
            int step = tick + 7;
            phase = step % 128;
        }
        String s = new String(cs);
        int step = phase + 51;
        tick = step % 128;
        return s;
    }

    static void initKeys() {
        // Runs first in the static initializer, so the table and multiplier are set before any
        // decodeString call.
        keyChars = new char[] { };
        xorKey = -3131099285565978845L;
    }

    private int superHashCode() {
        return super.hashCode();
    }

    private static long xorKey;
    private static char[] keyChars;
}
