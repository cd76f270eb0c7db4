package com.dralafen.fingoservice;

/**
 * Describes one model of the SDK's configuration; the field names are the configuration's keys.
 */
public class AIModel {
    public String   mModelFileName;
    public int      mImageWidth;
    public int      mImageHeight;
    public int      mImagePreviewWidth;
    public int      mImagePreviewHeight;
    public boolean  maintainRatio;
    public boolean  isQuantized;
    public int      mNumberOfClasses;
    public String[] mInputNames;
    public String[] mOutputNames;
    public int      mImageCropMargin;
}
