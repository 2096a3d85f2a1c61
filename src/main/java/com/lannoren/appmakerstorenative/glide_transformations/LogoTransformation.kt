/*
 * Plugs Glide's fitCenter into a custom BitmapTransformation, reusing bitmaps from the pool Glide
 * passes in.
 */
package com.lannoren.appmakerstorenative.glide_transformations

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils

/** Fits a logo inside its view without cropping it. */
class LogoTransformation(context: Context?) : BitmapTransformation(context) {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
            TransformationUtils.fitCenter(toTransform, pool, outWidth, outHeight)

    /**
     * Glide uses this id in its cache keys, so any change to transform needs a new id, or stale
     * cached results will appear.
     */
    override fun getId() = "LogoTransformation"
}
