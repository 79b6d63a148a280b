/*
 * Glide transformation that centre-crops to the target size and then rounds the corners. Only
 * radius affects the output, and it is part of the cache key, equals and hashCode, so each radius
 * is cached apart from the others.
 */
package com.braviria.rycdkh.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * Centre-crops the image to the target size, then rounds its corners by radius pixels.
 */
public class RoundCornersTransformation extends BitmapTransformation {
    private static final String ID = "com.braviria.rycdkh.glide.RoundCornersTransformation";

    // Only all four corners are rounded so far.
    public enum CornerType {
        ALL
    }

    private int radius;

    public RoundCornersTransformation(Context context, int radius, CornerType cornerType) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        Bitmap result = TransformationUtils.roundedCorners(pool, cropped, radius);
        // The intermediate crop goes back to the pool only when it is neither the caller's input
        // nor the returned bitmap. Either of those may be the same object when no crop or rounding
        // was needed.
        if (cropped != toTransform && cropped != result) {
            pool.put(cropped);
        }
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Example: a radius of 8 hashes ID followed by "8".
        messageDigest.update((ID + radius).getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundCornersTransformation && ((RoundCornersTransformation) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return (ID + radius).hashCode();
    }
}
