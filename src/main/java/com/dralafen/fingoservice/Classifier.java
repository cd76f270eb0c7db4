package com.dralafen.fingoservice;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * A model that finds gestures in a frame.
 */
public interface Classifier {
    /**
     * One result: the class id, its label, the confidence and the box in frame coordinates.
     */
    public class Recognition {
        private final String id;
        private final String title;
        private final Float confidence;
        private final RectF location;
        private float[] floatOutput;

        public Recognition(final String id, final String title, final Float confidence, final RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        /**
         * The box itself, not a copy: mapping it moves the recognition.
         */
        public RectF getLocation() {
            return location;
        }

        // Regression output (such as 3DOF) attached to the recognition it was computed from
        public void setFloatOutput(float[] output) {
            floatOutput = output;
        }
    }

    List<Recognition> recognizeImage(Bitmap bitmap);

    void enableStatLogging(final boolean debug);

    String getStatString();

    void close();
}
