/*
 * Runs a CNN regression model on camera frames and smooths the first three outputs over time with
 * per-channel Kalman filters. create allocates the buffers and loads the model, and prepare builds
 * the model-sized inputBitmap and preview-to-model transforms from sensorOrientation; both must
 * run before recognizeImage. When a previous classifier exists, recognizeImage rebuilds the
 * transform around the previous recognition's box, widened by PIXEL_MARGIN. It then unpacks the
 * processed pixels into planar bytes, runs the model, filters the result and writes it into the
 * first entry of mPreviousOutput. imgW, imgH, isColor, mColorImage and the model handle are
 * static, so every instance shares them.
 */
package com.dralafen.fingoservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.dralafen.fingoservice.env.ImageUtils;
import com.dralafen.fingoservice.env.Size;
import com.dralafen.fingoservice.dralaFenCNN.dralaFenCNN;

import java.io.IOException;
import java.util.List;

public class Regression3DOF extends dralaFenCNNClassifier{

    public static final float IMAGE_MEAN = 128.0f;
    /**
     * Pixels added on each side of the previous box so a slightly moved target stays inside the
     * crop.
     */
    public static final int PIXEL_MARGIN = 6;
    public float[] output;
    int   outputSize;
    //input as color image
    private int[] pixels;
    protected static int imgW;
    protected static int imgH;
    protected static boolean isColor;
    /**
     * Planar input of 3*imgW*imgH bytes: blue plane, then green, then red.
     */
    protected static byte[] mColorImage = null;
    public float[] _kfilterOutput;
    public Kalman1D[] _kfilter ;
    /**
     * When true, only the first three model outputs are replaced by their filtered values.
     */
    private boolean kalmanEnabled=true;
    /**
     * Lets recognizeImage build the filters lazily on its first call.
     */
    private boolean kalmanInitialized = false;

    //key used to decode the encoded strings of this class
    private static long stringKey;
    static int initialCount;
    static int countLimit;
    static String tagText;
    static String labelText;
    static String messageText;

    static {
        initStringKey();
        initialCount = 0;
        countLimit = 10;
        tagText = decodeString("").intern();
        labelText = decodeString("").intern();
        messageText = decodeString("").intern();
    }

    /**
     * Instances are only made through create, which fills in the buffers.
     */
    private Regression3DOF(){

    }

    /**
     * Builds three independent filters, one per output channel; they stay uninitialized until the
     * first update seeds them.
     */
    public void _kalman_filter_init(){
        if (!kalmanEnabled)return;

        _kfilter = new Kalman1D[3];
        _kfilterOutput = new float[3];


        for (int i=0;i<3;i++) {
            _kfilter[i] = new Kalman1D();
            _kfilter[i].initialized = false;
            _kfilterOutput[i] = 0.0f;
        }
    }

    /**
     * The first call seeds all three filters with the raw inputs and passes them through
     * unchanged. Later calls run each filter, then blend it toward the raw value by
     * sigmoid(|estimate-input|)-0.5, a weight in [0, 0.5). Example: estimate 1.0, input 3.0,
     * difference 2, sigmoid 0.881, weight 0.381, so the output is 1.0+0.381*2 = 1.76. Small jumps
     * keep the filtered value, and large ones move it up to halfway to the raw input. inputs needs
     * at least three elements.
     */
    public void _kalman_filter_update(float[] inputs){
        float   estimate  = 0;
        float   result    = 0;

        // Only filter 0 is checked because all three are seeded together.
        if (_kfilter[0].initialized==false) {
            for (int i=0;i<3;i++) {

                // Process noise 0.005, velocity noise 0.01 and measurement noise 1.0 make the
                // filter trust its own trend strongly over a single measurement.
                _kfilter[i].init(inputs[i], 0.005f, 0.01f, 1.0f);
                _kfilterOutput[i] = inputs[i];
            }
        }
        else {
            _kfilterOutput[0] = _kfilter[0].observe(inputs[0]);
            _kfilterOutput[1] = _kfilter[1].observe(inputs[1]);
            _kfilterOutput[2] = _kfilter[2].observe(inputs[2]);

            estimate = _kfilterOutput[0];
            result   = Math.abs(estimate - inputs[0]);
            _kfilterOutput[0] = estimate + (1.0f/(1.0f+(float)Math.exp(-result))-0.5f)*(inputs[0]- estimate);

            estimate = _kfilterOutput[1];
            result   = Math.abs(estimate - inputs[1]);
            _kfilterOutput[1] = estimate + (1.0f/(1.0f+(float)Math.exp(-result))-0.5f)*(inputs[1]- estimate);

            estimate = _kfilterOutput[2];
            result   = Math.abs(estimate - inputs[2]);
            _kfilterOutput[2] = estimate + (1.0f/(1.0f+(float)Math.exp(-result))-0.5f)*(inputs[2]- estimate);
        }

    }

    /**
     * Loads and initializes the model, then sizes the buffers from the model's input width and
     * height and from the model's reported output size.
     */
    public static dralaFenClassifier create(final Context context, AIModel model, String nameSpace)  throws IOException{
        Regression3DOF classifier = new Regression3DOF();

        classifier.mModel = model;
        mUCNN       = dralaFenCNN.create(context, model.mModelFileName, nameSpace);
        modelName = decodeString("").intern();
        mUCNN.initialize();

        classifier.mImage   = new byte[model.mImageWidth*model.mImageHeight];
        classifier.outputSize = mUCNN.getReturnSize();
        classifier.mFloatOutput = new float[classifier.outputSize];
        classifier.pixels = new int[classifier.mModel.mImageWidth * classifier.mModel.mImageHeight];

        //support color image
        isColor    = true;
        mColorImage = new byte[model.mImageWidth*model.mImageHeight*3];
        imgW        = model.mImageWidth;
        imgH        = model.mImageHeight;

        return classifier;
    }

    @Override
    public List<Classifier.Recognition> recognizeImage(final Bitmap bitmap){

        if (kalmanEnabled && kalmanInitialized==false) {
            _kalman_filter_init();
            kalmanInitialized = true;
        }
        if (mPreviousClassifier != null) {
            // input image is the one shown on preview screen
            // which needs to be cropped based on the previous result
            try {
                //get bbox from previuos recognition
                if (mPreviousOutput.size()==0){
                    return mPreviousOutput;
                }

                if( (mPreviousOutput!=null) && (bitmap!=null) ) {
                    Classifier.Recognition recog = mPreviousOutput.get(0);
                    if (recog != null) {
                        RectF bbox = recog.getLocation();

                        //create a basic 2D affine transform matrix
                        //This matrix is used in the resize
                        //, which maps source bitmap to destination bitmap
                        // frameToCropTransform is a map from "center aligned" sub-image
                        //cropToFrameTransform is an inverse transform

                        bbox.left   = Math.max(0, bbox.left  -PIXEL_MARGIN);
                        bbox.right  = Math.min(mModel.mImagePreviewWidth,  bbox.right+PIXEL_MARGIN);
                        bbox.top    = Math.max(0, bbox.top  -PIXEL_MARGIN);
                        bbox.bottom = Math.min(mModel.mImagePreviewHeight, bbox.bottom+PIXEL_MARGIN);

                        if (bbox.left<0)
                            bbox.left = 0;
                        if (bbox.right>mModel.mImagePreviewWidth)
                            bbox.right = mModel.mImagePreviewWidth;
                        if (bbox.top<0)
                            bbox.top = 0;
                        if (bbox.bottom>mModel.mImagePreviewHeight)
                            bbox.bottom = mModel.mImagePreviewHeight;

                        int bw = (int)(bbox.right-bbox.left);
                        int bh = (int)(bbox.bottom-bbox.top);
                        Bitmap.createBitmap(
                                bitmap,
                                (int) bbox.left, (int) bbox.top,
                                bw, bh);

                        // bbox
                        //
                        // left,top   ---- right, top
                        //   |                  |
                        //   |                  |
                        // left,bottom---right,bottom
                        //
                        float [] src = new float[]{ bbox.left, bbox.top,      bbox.right, bbox.top,
                                                    bbox.right,  bbox.bottom, bbox.left,  bbox.bottom};

                        float [] dst;

                        //dst is model input image size
                        if (sensorOrientation==90){
                            dst = new float[]{    mModel.mImageHeight-1,0,
                                                mModel.mImageHeight-1,  mModel.mImageWidth -1,
                                                    0,  mModel.mImageWidth-1,
                                                    0,  0
                            };
                        }
                        else if (sensorOrientation==270 || sensorOrientation==-90) {
                            dst = new float[]{ 0, mModel.mImageWidth-1,
                                               0, 0,
                                               mModel.mImageHeight-1, 0,
                                               mModel.mImageHeight-1, mModel.mImageWidth-1
                            };
                        }
                        else if (sensorOrientation==180 || sensorOrientation==-180) {
                            dst = new float[]{    mModel.mImageWidth -1, mModel.mImageHeight-1,
                                                    0, mModel.mImageHeight-1,
                                                    0,  0,
                                                    mModel.mImageWidth-1,  0
                            };
                        }
                        else {
                            dst = new float[]{0, 0, mModel.mImageWidth - 1, 0, mModel.mImageWidth - 1, mModel.mImageHeight - 1, 0, mModel.mImageHeight - 1};
                        }

                        //create a map (frameToCropTransform) from src to dst
                        frameToCropTransform = new Matrix();
                        //create an inverse map (cropToFrameTransform) from dst to src
                        cropToFrameTransform = new Matrix();

                        // Four point pairs give a full perspective mapping of the widened box onto
                        // the model input.
                        frameToCropTransform.setPolyToPoly(src, 0, dst, 0, 4);
                        // The inverse maps model-input coordinates back to preview coordinates.
                        frameToCropTransform.invert(cropToFrameTransform);
                        //resize image using the frameToCropTransform (model)
                        super.processImage(bitmap);
                    }else{
                        throw new IOException(decodeString("").intern());
                    }

                }else{
                    throw new IOException(decodeString("").intern());
                }
            } catch (IOException e){
                Log.e(getClass().getSimpleName(), decodeString("").intern()+e);
                return null;
            }
        }
        else
            super.processImage(bitmap);
        //do inference.
        //first, read the pixels of the input bitmap.
        this.inputBitmap.getPixels(pixels,0, inputBitmap.getWidth(),0,0,
                inputBitmap.getWidth(), inputBitmap.getHeight());

        if (isColor) {
            // then copy dim 8-bit(0-255) image to input buffer.
            //
            for (int i = 0; i < pixels.length; ++i) {
                // Android packs pixels as ARGB, so the low byte is blue, the next is green and the
                // next is red; alpha is dropped.
                final int val = pixels[i];//pixels are in processed order
                //planes are stored as blue, green, red
                mColorImage[i]              = (byte)(val );
                mColorImage[i+imgW*imgH]    = (byte)(val >>8);
                mColorImage[i+imgW*imgH*2]  = (byte)(val >>16);
            }
            mUCNN.runModel(mColorImage, mFloatOutput);
        }
        else {
            for (int i = 0; i < pixels.length; ++i) {
                final int val = pixels[i];//pixels are in processed order
                final int r = (val >> 16) & 0xFF;
                final int g = (val >>  8) & 0xFF;
                final int b = (val >>  0) & 0xFF;

                // Standard luma weights summing to 1.0, so r=g=b=200 gives 200. Values above 127
                // wrap to negative bytes but keep the same bit pattern.
                final float luma = 0.3F * r + 0.59F * g + 0.11F * b;
                mImage[i] = (byte) luma;
            }
            mUCNN.runModel(mImage,mFloatOutput);
        }

        // Requires mPreviousOutput to hold at least one recognition, which receives the new
        // values.
        Classifier.Recognition recog = mPreviousOutput.get(0);
        if (kalmanEnabled){
            _kalman_filter_update(mFloatOutput);
            recog.setFloatOutput(_kfilterOutput);
        }
        else
            recog.setFloatOutput(mFloatOutput);

        // Removing and re-adding moves the updated recognition to the end; with a single entry it
        // stays at index 0.
        mPreviousOutput.remove(0);
        mPreviousOutput.add(recog);

        return mPreviousOutput;
    }

    @Override
    public void prepare(Size size, int rotation){
        previewWidth = size.width;
        previewHeight= size.height;

        if (sensorOrientation!=0) {
            if (sensorOrientation==180) {
                inputBitmap = Bitmap.createBitmap(mModel.mImageWidth, mModel.mImageHeight, Bitmap.Config.ARGB_8888);
                frameToCropTransform = ImageUtils.getTransformationMatrix(previewWidth, previewHeight, mModel.mImageWidth, mModel.mImageHeight, sensorOrientation, mModel.maintainRatio);
            }
            else {
                inputBitmap = Bitmap.createBitmap(mModel.mImageHeight, mModel.mImageWidth, Bitmap.Config.ARGB_8888);
                frameToCropTransform = ImageUtils.getTransformationMatrix(previewWidth, previewHeight, mModel.mImageHeight, mModel.mImageWidth, sensorOrientation, mModel.maintainRatio);
            }
        }
        else{
            inputBitmap = Bitmap.createBitmap(mModel.mImageWidth,mModel.mImageHeight,Bitmap.Config.ARGB_8888);
            frameToCropTransform = ImageUtils.getTransformationMatrix(
                    previewWidth, previewHeight,
                    mModel.mImageWidth, mModel.mImageHeight,
                    sensorOrientation, mModel.maintainRatio);
        }

        // The inverse lets results on the model input be mapped back onto preview coordinates.
        cropToFrameTransform = new Matrix();
        frameToCropTransform.invert(cropToFrameTransform);
    }

    //decodes a string whose first char is the seed for the remaining chars
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        char seed = chars[0];
        char[] result = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            // Each character is XORed with its index times the seed and with stringKey, so the
            // output is one character shorter than the input.
            result[i - 1] = (char) (chars[i] ^ i * seed ^ stringKey);
        }
        return new String(result);
    }

    static void initStringKey() {
        stringKey = 1979905476168658211L;
    }

    /**
     * Constant-velocity filter over one scalar, with state (estimate, trend) and a 2x2 covariance
     * stored row-major as [0]=P00, [1]=P01, [2]=P10, [3]=P11.
     */
    public class Kalman1D {

        private float estimate;
        private float trend;        //trend is the velocity
        private float processNoise    = 10.0f;
        private float measurementNoise= 5.0f;
        private float velocityNoise   = measurementNoise;
        private float [] covariance   ;

        /**
         * Starts at the given position with zero velocity and a diagonal covariance built from the
         * two noise values. Always returns 0.
         */
        public int init(float inputInitPosition, float inputProcessNoise, float inputVelocityNoise, float inputMeasurementNoise) {
            processNoise      = inputProcessNoise;
            velocityNoise     = inputVelocityNoise;
            measurementNoise  = inputMeasurementNoise;
            estimate    = inputInitPosition;
            trend       = 0.0f;
            covariance = new float [4];
            covariance[0]= processNoise ;
            covariance[3]= velocityNoise;
            covariance[2]= covariance[1] = 0.0f;
            initialized=true;
            return 0;
        }

        /**
         * Predicts position as estimate+trend, then corrects both by a gain of prediction1 or
         * prediction2 over (prediction1+measurementNoise). With the values from
         * _kalman_filter_update, the first step gives prediction1 = 0.005+0.01+0.005 = 0.02 and
         * gain 0.02/1.02 ≈ 0.0196. From estimate 0, a measurement of 1 therefore moves the
         * estimate to about 0.0196.
         */
        public float observe(float inputMeasurement) {

            float prediction0 = estimate + trend                          ;
            // The predicted position variance for the transition [[1,1],[0,1]], plus process
            // noise.
            float prediction1 = covariance[0] + covariance[1] + covariance[2] + covariance[3] + processNoise;
            float prediction2 = covariance[1] + covariance[3]                               ;
            float prediction3 = covariance[3] + velocityNoise                               ;
            float inverseInnovationCovariance = 1.0f / (prediction1 + measurementNoise);
            float innovation  = inputMeasurement - prediction0;

            estimate       = prediction0 + prediction1*inverseInnovationCovariance*(innovation);
            trend          = trend+prediction2*inverseInnovationCovariance*(innovation);
            covariance[0]  = prediction1 - prediction1 * prediction1 * inverseInnovationCovariance;
            // The two off-diagonal terms are kept equal, so the covariance stays symmetric.
            covariance[2]  = covariance[1] = prediction2 - prediction1*prediction2*inverseInnovationCovariance;
            covariance[3]  = prediction3 - prediction2 * prediction2 * inverseInnovationCovariance;

            return estimate;
        }

        public float predict(float inputDeltaTime) {
            return trend + inputDeltaTime;
        }

        public float getState(){
            return estimate;
        }


        private boolean initialized = false;
    }
}
