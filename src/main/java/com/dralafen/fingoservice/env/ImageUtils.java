package com.dralafen.fingoservice.env;

import android.graphics.Matrix;

import java.nio.ByteBuffer;

public class ImageUtils {
    /**
     * Maps a source frame onto a destination of the given size, rotated by applyRotation degrees
     * about its centre. dstWidth and dstHeight are the sides after rotation. With
     * maintainAspectRatio both axes take the larger scale, so the frame fills the destination.
     */
    public static Matrix getTransformationMatrix(final int srcWidth, final int srcHeight,
                                                 final int dstWidth, final int dstHeight,
                                                 final int applyRotation, final boolean maintainAspectRatio) {
        final Matrix matrix = new Matrix();
        matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
        matrix.postRotate(applyRotation);

        // A quarter turn swaps the sides that are scaled to the destination.
        final boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
        final int inWidth = transpose ? srcHeight : srcWidth;
        final int inHeight = transpose ? srcWidth : srcHeight;

        float scaleX = dstWidth / (float) inWidth;
        float scaleY = dstHeight / (float) inHeight;
        if (maintainAspectRatio) {
            scaleX = scaleY = Math.max(scaleX, scaleY);
        }
        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        return matrix;
    }

    /**
     * Puts R, G and B of each ARGB pixel into out: one byte each when quantized, else a float
     * from 0 to 1.
     */
    public static void normalizedRGB888(final int[] pixels, final boolean quantized,
                                        final int width, final int height, final ByteBuffer out) {
        for (int i = 0; i < width * height; ++i) {
            if (quantized) {
                out.put((byte) ((pixels[i] >> 16) & 0xFF));
                out.put((byte) ((pixels[i] >> 8) & 0xFF));
                out.put((byte) (pixels[i] & 0xFF));
            } else {
                out.putFloat(((pixels[i] >> 16) & 0xFF) / 255.0f);
                out.putFloat(((pixels[i] >> 8) & 0xFF) / 255.0f);
                out.putFloat((pixels[i] & 0xFF) / 255.0f);
            }
        }
    }
}
