/*
 * Tests the stage geometry and filtering of dralaFenClassifier on an anonymous subclass whose
 * model holds only input and preview sizes. It also covers the ImageUtils pixel conversion, the
 * asset copy, and the method where each of four SDK entry calls stops under Robolectric. The
 * expected points are worked out by hand from the matrices, so the geometry tests depend on the
 * order of centring, rotating, scaling and re-centring in getTransformationMatrix.
 */
package com.dralafen.fingoservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dralafen.fingoservice.env.ImageUtils;
import com.dralafen.fingoservice.env.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
    /**
     * Only the four abstract methods are stubbed, and the model carries only the sizes that
     * prepare and getImageFromBoundingBox read; its other fields keep their defaults, so
     * maintainRatio is false.
     */
    private static dralaFenClassifier stage(int modelWidth, int modelHeight, int previewWidth, int previewHeight) {
        dralaFenClassifier classifier = new dralaFenClassifier() {
            public List<Recognition> recognizeImage(Bitmap bitmap) { return null; }
            public void enableStatLogging(boolean debug) { }
            public String getStatString() { return ""; }
            public void close() { }
        };
        classifier.mModel = new AIModel();
        classifier.mModel.mImageWidth = modelWidth;
        classifier.mModel.mImageHeight = modelHeight;
        classifier.mModel.mImagePreviewWidth = previewWidth;
        classifier.mModel.mImagePreviewHeight = previewHeight;
        return classifier;
    }

    /**
     * Every test recognition has class id 0 and the label fist; only the confidence and the box
     * change.
     */
    private static Classifier.Recognition recognition(float confidence, float left, float top, float right, float bottom) {
        return new Classifier.Recognition("0", "fist", confidence, new RectF(left, top, right, bottom));
    }

    /**
     * mapPoints overwrites the array in place, so the array it is given comes back holding the
     * mapped point.
     */
    private static float[] mapped(Matrix matrix, float x, float y) {
        float[] point = { x, y };
        matrix.mapPoints(point);
        return point;
    }

    @Test
    public void quarterTurnSwapsTheModelInputAndRotatesTheFrameIntoIt() {
        dralaFenClassifier classifier = stage(40, 20, 80, 40);
        classifier.prepare(new Size(80, 40), 90);
        // The model is 40 x 20, but at 90 degrees prepare swaps the sides, which gives a 20 x 40
        // input bitmap.
        assertEquals(20, classifier.inputBitmap.getWidth());
        assertEquals(40, classifier.inputBitmap.getHeight());
        // The frame's top-left corner turns to the input's top-right
        assertArrayEquals(new float[] { 20, 0 }, mapped(classifier.frameToCropTransform, 0, 0), 0.01f);
        // Trace for (80, 40): centring gives (40, 20), the quarter turn (-20, 40), the scale of
        // 0.5 on both axes (-10, 20), and moving to the centre of the 20 x 40 input (0, 40).
        assertArrayEquals(new float[] { 0, 40 }, mapped(classifier.frameToCropTransform, 80, 40), 0.01f);

        // At 0 degrees nothing is swapped, so the input is 40 x 20 and the frame's centre (40, 20)
        // lands on the input's centre (20, 10).
        classifier.prepare(new Size(80, 40), 0);
        assertEquals(40, classifier.inputBitmap.getWidth());
        assertArrayEquals(new float[] { 20, 10 }, mapped(classifier.frameToCropTransform, 40, 20), 0.01f);
    }

    @Test
    public void maintainedRatioScalesBothSidesAlike() {
        // The scales would be 20/80 = 0.25 and 20/40 = 0.5; the larger one is used, so the 80-wide
        // frame becomes 40 wide and hangs 10 past each side of the 20-wide destination.
        Matrix matrix = ImageUtils.getTransformationMatrix(80, 40, 20, 20, 0, true);
        assertArrayEquals(new float[] { -10, 0 }, mapped(matrix, 0, 0), 0.01f);
        assertArrayEquals(new float[] { 30, 20 }, mapped(matrix, 80, 40), 0.01f);
    }

    @Test
    public void normalizedRgbIsBytesWhenQuantizedElseFloats() {
        // Color.rgb packs R 255, G 51 and B 0; as a float, G becomes 51 / 255 = 0.2.
        int[] pixels = { Color.rgb(255, 51, 0) };
        // Three bytes hold exactly one quantized pixel; the float form needs twelve, four for each
        // channel.
        ByteBuffer bytes = ByteBuffer.allocate(3);
        ImageUtils.normalizedRGB888(pixels, true, 1, 1, bytes);
        assertArrayEquals(new byte[] { (byte) 255, 51, 0 }, bytes.array());

        ByteBuffer floats = ByteBuffer.allocate(12);
        ImageUtils.normalizedRGB888(pixels, false, 1, 1, floats);
        assertEquals(1.0f, floats.getFloat(0), 0);
        assertEquals(0.2f, floats.getFloat(4), 1e-6);
        assertEquals(0.0f, floats.getFloat(8), 0);
    }

    @Test
    public void postProcessingKeepsConfidentResultsInFrameCoordinatesForTheNextStage() {
        dralaFenClassifier first = stage(40, 20, 80, 40);
        dralaFenClassifier next = stage(10, 10, 80, 40);
        first.mNextClassifier = next;
        first.prepare(new Size(80, 40), 0);

        // A confidence of 0.3 is not above 0.5, so that box is dropped; the kept box is doubled by
        // cropToFrameTransform, which undoes the halving from 80 x 40 to 40 x 20.
        List<Classifier.Recognition> kept = first.postProcessing(new ArrayList<>(Arrays.asList(
                recognition(0.9f, 10, 5, 20, 10), recognition(0.3f, 0, 0, 4, 4))), 0.5f);
        assertEquals(1, kept.size());
        assertEquals(new RectF(20, 10, 40, 20), kept.get(0).getLocation());
        // The next stage gets the same list object that was returned, not a copy.
        assertSame(kept, next.mPreviousOutput);
    }

    @Test
    public void overlappingBoxesGiveWayToTheOnesBeforeThem() {
        // The second box shares the square (5, 5)-(10, 10) with the first, so it is dropped; list
        // order, not confidence, decides which box stays.
        Classifier.Recognition best = recognition(0.9f, 0, 0, 10, 10);
        Classifier.Recognition overlapping = recognition(0.8f, 5, 5, 15, 15);
        Classifier.Recognition apart = recognition(0.7f, 20, 20, 30, 30);
        assertEquals(Arrays.asList(best, apart),
                stage(1, 1, 1, 1).suppressOverlaps(Arrays.asList(best, overlapping, apart)));
    }

    @Test
    public void boundingBoxCropIsGrownByTheMarginInsideThePreview() throws IOException {
        dralaFenClassifier classifier = stage(10, 10, 80, 40);
        classifier.prepare(new Size(80, 40), 0);
        try {
            // An empty list of previous recognitions is refused before any box is read.
            classifier.getImageFromBoundingBox(Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888),
                    new ArrayList<Classifier.Recognition>(), 2);
            fail("no box to crop");
        } catch (IOException expected) {
            assertEquals("no bounding box to crop", expected.getMessage());
        }

        // With a 10 x 10 model input, the grown 21 x 22 box is scaled by 10/21 across and 10/22
        // down; preTranslate first moves the box's corner (0, 10) to the origin.
        classifier.getImageFromBoundingBox(Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888),
                Arrays.asList(recognition(0.9f, 1, 12, 19, 30)), 2);
        // The box grows to (0, 10)-(21, 32): its left edge stops at the preview's
        assertArrayEquals(new float[] { 0, 0 }, mapped(classifier.frameToCropTransform, 0, 10), 0.01f);
        assertArrayEquals(new float[] { 10, 10 }, mapped(classifier.frameToCropTransform, 21, 32), 0.01f);
    }

    @Test
    public void copyFileCopiesTheWholeStream() throws IOException {
        // Each byte depends on its position, so a dropped, repeated or misplaced chunk would fail
        // the comparison.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dralaFenAssetLoader.copyFile(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void theSdkStopsAtItsHiddenStrings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One slot per call; a slot stays null if its call does not throw the type caught for it.
        String[] stops = new String[4];
        try {
            dralaFenGestureDetector.create(context);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Records the name of the method at the top of the stack, the one that threw.
            stops[0] = e.getStackTrace()[0].getMethodName();
        }
        try {
            // The first use of the class runs its static initialiser, whose failure comes wrapped
            // in ExceptionInInitializerError, so the type of the cause is recorded instead.
            new AESInputStream("", new ByteArrayInputStream(new byte[0]));
        } catch (ExceptionInInitializerError e) {
            stops[1] = e.getCause().getClass().getSimpleName();
        }
        try {
            TensorFlowLiteYoloDetector.create(context, "missing.tflite", 8, 8, "in", "out", 32, false);
        } catch (ArrayIndexOutOfBoundsException e) {
            stops[2] = e.getStackTrace()[0].getMethodName();
        }
        try {
            TFLiteObjectDetectionAPIModel.create(context, "missing.tflite", 8, 8, false, 1);
        } catch (ArrayIndexOutOfBoundsException e) {
            stops[3] = e.getStackTrace()[0].getMethodName();
        }
        assertArrayEquals(new String[] { "decodeString", "BufferUnderflowException", "decryptString", "decode" }, stops);
    }
}
