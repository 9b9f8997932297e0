/*
 * Stand-in for com.imagezoom.ImageAttacher, an outside pinch-zoom helper that no registry serves.
 * It has only the members the app calls and hands the work on to the served photoview library
 * (uk.co.senab.photoview.PhotoViewAttacher).
 */
package com.imagezoom;

import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageAttacher {

    /** Zoom limits of every attacher; applied when its listeners are set. */
    public static float MAX_ZOOM = 3.0f;
    public static float MIN_ZOOM = 1.0f;

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }

    private final PhotoViewAttacher attacher;

    public ImageAttacher(ImageView imageView) {
        attacher = new PhotoViewAttacher(imageView);
        applyZoomLimits();
    }

    public void setOnMatrixChangeListener(final OnMatrixChangedListener listener) {
        applyZoomLimits();
        attacher.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                listener.onMatrixChanged(rect);
            }
        });
    }

    public void setOnPhotoTapListener(final OnPhotoTapListener listener) {
        applyZoomLimits();
        attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                listener.onPhotoTap(view, x, y);
            }
        });
    }

    private void applyZoomLimits() {
        attacher.setScaleLevels(MIN_ZOOM, (MIN_ZOOM + MAX_ZOOM) / 2, MAX_ZOOM);
    }
}
