/*
 * Loads a TensorFlow object-detection graph from app assets and turns a bitmap into a
 * confidence-ranked list of recognitions, as one stage of a classifier chain. `create` loads the
 * graph, checks that the required operations exist and sizes the buffers from the given image
 * size. `recognizeImage` either crops to the previous classifier's boxes or uses the whole frame.
 * It then runs the graph, filters and ranks the detections, and hands off to the next classifier
 * when something was found. The interface stays open until `close`.
 */
package com.dralafen.fingoservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Trace;
import android.util.Log;

import com.dralafen.fingoservice.env.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.tensorflow.Graph;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * 通过TensorFlow Detection API模型来进行图片识别.
 */
public class TensorFlowObjectDetectionAPIModel extends dralaFenClassifier implements Classifier {
  /**
   * Shared by all instances; used only for the load message in `create`.
   */
  private static final Logger logger = new Logger();

  // Number of detections the model outputs.
  private static final int MAX_DETECTIONS = 100;

  // Counts frames processed without a previous classifier.
  static int fallbackCount = 0;

  // Config values.
  private String inputName;
  // Pre-allocated buffers.
  private int[] intValues;

  /**
   * Holds 3 bytes per pixel in RGB order, the uint8 layout fed to the graph.
   */
  private byte[] byteValues;
  private float[] outputLocations;
  private float[] outputScores;
  private float[] outputClasses;
  private float[] outputNumDetections;
  /**
   * Fetch calls index this array by position: 0 is boxes, 1 is scores, 2 is classes and 3 is the
   * detection count.
   */
  private String[] outputNames;

  private boolean logStats = false;

  private TensorFlowInferenceInterface inferenceInterface;

  // Config values.
  private int inputWidth, inputHeight;

  /**
   * Private, so instances come only from `create`; it presets the superclass test counters and
   * image fields.
   */
  private TensorFlowObjectDetectionAPIModel() {
    _testcount = 0;
    _testtotal = 9;
    _imageextension = decodeString(298, '\0', 3).intern();
    _imagename = decodeString(301, '\u6ffe', 18).intern();
    _imagePath = decodeString(319, '\uf61c', 19).intern();
  }

  /**
   * 加載一個初始化的uSensClassifier对象
   *
   * @param context  应用上下文
   * @param model    AIModel对象
   * @return 图片识别对象
   * @throws IOException
   */
  public static dralaFenClassifier create(
          final Context context,
          final AIModel model)
          throws IOException {
    final dralaFenClassifier object = create(context, model.mModelFileName, model.mImageWidth, model.mImageHeight);
    // `recognizeImage` reads `mModel.mImageCropMargin` when a previous classifier is set, so the
    // model must be recorded here.
    object.mModel = model;
    return object;
  }

  /**
   * 加載一個初始化的uSensClassifier对象
   *
   * @param context  应用上下文
   * @param modelFilename 模型文件
   * @param imageWidth 图片宽
   * @param imageHeight 图片长
   * @return 图片识别对象
   * @throws IOException
   */
  public static dralaFenClassifier create(
          final Context context,
          final String modelFilename,
          final  int imageWidth,
          final  int imageHeight)
          throws IOException {
    final TensorFlowObjectDetectionAPIModel d = new TensorFlowObjectDetectionAPIModel();

    InputStream is = null;
    // The stream is closed in finally whether loading succeeds or not; a load IOException becomes
    // a RuntimeException, but an IOException from `close` still propagates as checked.
    try {
      is = AssetGuardHelper.openGuardAsset(context.getAssets(), modelFilename);
      logger.i(decodeString(0, '\u326a', 23).intern());
      d.inferenceInterface = new TensorFlowInferenceInterface(is);
    } catch (final IOException e) {
      throw new RuntimeException(decodeString(23, '\udc27', 38).intern());
    } finally {
      if (is != null) {
        is.close();
      }
    }

    final Graph g = d.inferenceInterface.graph();

    d.inputName = decodeString(61, '\ud9a7', 12).intern();

    // A graph lookup returns null for an absent operation, so a wrong graph fails here at load
    // time rather than later at feed or fetch.
    if (g.operation(d.inputName ) == null) {
      throw new RuntimeException(new StringBuilder().append(decodeString(73, '\u3b23', 27).intern()).append(d.inputName ).append(decodeString(100, '\u4e06', 1).intern()).toString());
    }
    d.inputWidth = imageWidth;
    d.inputHeight = imageHeight;

    if (g.operation(decodeString(101, '\ue6e2', 16).intern()) == null) {
      throw new RuntimeException(decodeString(117, '\0', 45).intern());
    }
    if (g.operation(decodeString(162, '\0', 15).intern()) == null) {
      throw new RuntimeException(decodeString(177, '\u8faf', 44).intern());
    }
    if (g.operation(decodeString(221, '\uf895', 17).intern()) == null) {
      throw new RuntimeException(decodeString(238, '\0', 46).intern());
    }

    // Pre-allocate buffers.
    d.outputNames = new String[] {decodeString(162, '\0', 15).intern(), decodeString(101, '\ue6e2', 16).intern(), decodeString(221, '\uf895', 17).intern(),
            decodeString(284, '\u3963', 14).intern()};
    // Sized from the requested image size, so a 300×300 input gives 90,000 ints and 270,000 bytes.
    d.intValues = new int[d.inputWidth * d.inputHeight];
    d.byteValues = new byte[d.inputWidth * d.inputHeight * 3];
    d.outputScores = new float[MAX_DETECTIONS];
    // Four floats per detection, so 100 detections need 400 slots.
    d.outputLocations = new float[MAX_DETECTIONS * 4];
    d.outputClasses = new float[MAX_DETECTIONS];
    d.outputNumDetections = new float[1];
    return d;
  }

  /**
   * 提取图片的对象信息
   * @param bitmap Bitmap类型图片
   * @return 图片方框、名称和確認
   */
  @Override public List<Recognition> recognizeImage(final Bitmap bitmap) {
    // Log this method so that it can be analyzed with systrace.
    Trace.beginSection(decodeString(338, '\u1e43', 14).intern());

    Trace.beginSection(decodeString(352, '\uc0a9', 16).intern());
    // With a previous stage, only its boxes are examined; an empty previous result is returned as
    // is, and both open trace sections are ended first to keep them balanced.
    if (mPreviousClassifier != null) {
      if (mPreviousOutput.size() == 0) {
        Trace.endSection();
        Trace.endSection();
        return mPreviousOutput;
      }

      try {
        getImageFromBoundingBox(bitmap, mPreviousOutput, mModel.mImageCropMargin);
        super.processImage(bitmap);
      } catch (IOException e) {
        Log.e(getClass().getSimpleName(), decodeString(368, '\0', 23).intern() + e);
        Trace.endSection();
        Trace.endSection();
        // On a crop failure, an empty list is returned instead of propagating the error.
        return new ArrayList<>();
      }

    } else {
      // Counts frames that had no previous stage and were processed whole.
      ++fallbackCount;
      super.processImage(bitmap);
    }

    //convert buffed image to int[]
    inputBitmap.getPixels(intValues, 0, inputBitmap.getWidth(), 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());

    //transfer int value to byte. Because the model input is npArray uint8
    for (int i = 0; i < intValues.length; ++i) {
      // Alpha is dropped: pixel 0xFF112233 becomes bytes 0x11, 0x22, 0x33 at `i*3`.
      byteValues[i * 3 + 2] = (byte) (intValues[i]);
      byteValues[i * 3 + 1] = (byte) (intValues[i] >> 8);
      byteValues[i * 3] = (byte) (intValues[i] >> 16);
    }

    // Copy the input data into TensorFlow.
    Trace.endSection();
    Trace.beginSection(decodeString(391, '\0', 4).intern());

    // CHW : channel{R,G,B} - height - width
    // HWC : height - width - channel{R,G,B}, in the sides that prepare gave the input
    inferenceInterface.feed(inputName, byteValues, 1, inputBitmap.getHeight(), inputBitmap.getWidth(), 3);
    Trace.endSection();

    // Run the inference call.
    Trace.beginSection(decodeString(395, '\uf947', 3).intern());
    inferenceInterface.run(outputNames, logStats);
    Trace.endSection();

    // Copy the output Tensor back into the output array.
    Trace.beginSection(decodeString(398, '\0', 5).intern());
    // Fresh zeroed arrays are made on every call, replacing those allocated in `create`.
    outputLocations = new float[MAX_DETECTIONS * 4];
    outputScores = new float[MAX_DETECTIONS];
    outputClasses = new float[MAX_DETECTIONS];
    outputNumDetections = new float[1];
    inferenceInterface.fetch(outputNames[3], outputNumDetections);
    inferenceInterface.fetch(outputNames[0], outputLocations);
    inferenceInterface.fetch(outputNames[1], outputScores);
    inferenceInterface.fetch(outputNames[2], outputClasses);

    Trace.endSection();

    // Find the best detections.
    final Comparator<Recognition> comparator = new Comparator<Recognition>() {
      @Override
      public int compare(final Recognition lhs, final Recognition rhs) {
        // Intentionally reversed to put high confidence at the head of the queue.
        return Float.compare(rhs.getConfidence(), lhs.getConfidence());
      }
    };

    // Because the comparator is reversed, `poll` returns the highest confidence first.
    final PriorityQueue<Recognition> pq = new PriorityQueue<>(
            1,
            comparator
    );

    // Scale them back to the input size.
    for (int i = 0; i < outputScores.length; ++i) {
      // Slots scoring at or below 0.01 are skipped; the loop covers all 100 slots, not just the
      // reported count.
      if (outputScores[i] <= 0.01) {
        continue;
      } else {

        // Each box is stored normalized as top, left, bottom, right. With width 300, a left of 0.5
        // becomes 150.
        final float left = outputLocations[4 * i + 1] * inputWidth;
        final float top = outputLocations[4 * i] * inputHeight;
        final float right = outputLocations[4 * i + 3] * inputWidth;
        final float bottom = outputLocations[4 * i + 2] * inputHeight;
        final RectF detection =
            new RectF(
                    left,
                    top,
                    right,
                    bottom);

          // The id string is the class minus one, but the name is looked up with the unshifted
          // class. For example, class 3.0 gives id "2" and the name from
          // `targetDetections.get(3)`.
          if (detectAllGestures()) {
              pq.add(
                      new Recognition(
                              "" + ((int) outputClasses[i] - 1),
                              targetDetections.get((int)outputClasses[i]).name,
                              outputScores[i],
                              detection));
          } else if (mDetectionID == (int)outputClasses[i] - 1) {
              pq.add(
                      new Recognition(
                              "" + ((int) outputClasses[i] - 1),
                              targetDetections.get((int)outputClasses[i]).name,
                              outputScores[i],
                              detection));
          }

          // This logs every detection above the threshold, including ones dropped by the class
          // filter.
          Log.i(decodeString(403, '\uc322', 8).intern(), decodeString(411, '\u3a7c', 1).intern()
                  + (int) (outputClasses[i] - 1) + decodeString(411, '\u3a7c', 1).intern()
                  + outputScores[i]
          );
      }
    }

      final ArrayList<Recognition> recognitions = new ArrayList<>();
      // At most `mMaxResults` recognitions are taken, in descending confidence order.
      final int resultCount = Math.min(pq.size(), mMaxResults);
      for (int i = 0; ; i++) {
          switch ((i < resultCount) ? 1 : 0) {

              case 1:
                  recognitions.add(pq.poll());
                  break;
              default:
                  // This closes the outermost trace section; every inner section has already
                  // ended.
                  Trace.endSection();

                  List<Classifier.Recognition> result = postProcessing(recognitions, -1.0F);
                  if (recognitions.size() > 0) {
                      // When something was found and a next stage exists, its result on the same
                      // bitmap replaces the post-processed list.
                      if (mNextClassifier != null)
                          result = mNextClassifier.recognizeImage(bitmap);
                  }
                  return result;
          }
      }
  }

  @Override
  public void enableStatLogging(final boolean logStats) {
      this.logStats = logStats;
  }

  @Override
  public String getStatString() {
    return inferenceInterface.getStatString();
  }

  @Override
  public void close() {
    // This releases the native graph and session; the instance is unusable afterward.
    inferenceInterface.close();
  }

  /**
   * These are read by `decodeString` and set once from the static initializer before any instance
   * exists.
   */
  private static char[] cipherChars;
  private static long cipherSeed;

  /**
   * Each output char is the table char at `offset+i`, XORed with `i` times the seed and with
   * `key`, then truncated to 16 bits.
   */
  private static String decodeString(int offset, char key, int length) {
      char[] chars = new char[length];
      for (int i = 0; i < length; ++i) {
          chars[i] = (char) (cipherChars[offset + i] ^ i * cipherSeed ^ key);
      }
      return new String(chars);
  }

  static {
      initDecodeTables();
  }

  /**
   * This fills the table and seed used by `decodeString`.
   */
  static void initDecodeTables() {
    cipherChars = new char[] {};
    cipherSeed = 1350272402019741833L;
  }
}
