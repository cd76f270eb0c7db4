/*
 * An abstract base that ties the Classifier interface to a dralaFenCNN network. Here recognition
 * and stats return null and logging does nothing, while destroy releases the network and then the
 * parent.
 */
package com.dralafen.fingoservice;

import android.graphics.Bitmap;

import com.dralafen.fingoservice.dralaFenCNN.dralaFenCNN;

import java.util.List;

public abstract class dralaFenCNNClassifier extends dralaFenClassifier implements Classifier {

    /**
     * It is static, so one network is shared by every instance, and destroy on any instance
     * affects them all.
     */
    protected static dralaFenCNN mUCNN = null;
    protected byte[] mImage;
    protected float[] mFloatOutput;
    protected static String modelName = "";


    @Override
    public void close() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Classifier.Recognition> recognizeImage(final Bitmap bitmap) {
        return null;
    }

    @Override
    public void enableStatLogging(final boolean logStats) {
    }

    @Override
    public String getStatString() {
        return null;
    }

    @Override
    public void destroy() {
        if (mUCNN != null)
            mUCNN.destroy();
        super.destroy();
    }

}
