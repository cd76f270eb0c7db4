package com.dralafen.fingoservice.env;

/**
 * A width and height in pixels.
 */
public class Size {
    public final int width;
    public final int height;

    public Size(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
}
