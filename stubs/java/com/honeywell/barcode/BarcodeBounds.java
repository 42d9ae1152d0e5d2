package com.honeywell.barcode;

import android.graphics.Point;

/**
 * Stand-in for the outside decoder SDK's BarcodeBounds, which no registry serves. The points come
 * as x,y pairs in the order top-left, top-right, bottom-right, bottom-left.
 */
public class BarcodeBounds {
    private final int[] points;
    private final int originalImageWidth;
    private final int originalImageHeight;

    public BarcodeBounds(int[] points, int originalImageWidth, int originalImageHeight) {
        this.points = points;
        this.originalImageWidth = originalImageWidth;
        this.originalImageHeight = originalImageHeight;
    }

    public Point getTopLeft() {
        return new Point(points[0], points[1]);
    }

    public Point getTopRight() {
        return new Point(points[2], points[3]);
    }

    public Point getBottomRight() {
        return new Point(points[4], points[5]);
    }

    public Point getBottomLeft() {
        return new Point(points[6], points[7]);
    }

    public int getOriginalImageWidth() {
        return originalImageWidth;
    }

    public int getOriginalImageHeight() {
        return originalImageHeight;
    }
}
