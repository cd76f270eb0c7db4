// Stand-in for the native CNN engine behind Regression3DOF, which is not rebuilt here. It loads no
// model: runModel leaves the output as it is.
package com.dralafen.fingoservice.dralaFenCNN;

import android.content.Context;

public class dralaFenCNN {
    // Regression3DOF reads three values: one per degree of freedom
    private static final int RETURN_SIZE = 3;

    public static dralaFenCNN create(Context context, String modelFile, String nameSpace) {
        return new dralaFenCNN();
    }

    public void initialize() {
    }

    public int getReturnSize() {
        return RETURN_SIZE;
    }

    public void runModel(byte[] input, float[] output) {
    }

    public void destroy() {
    }
}
