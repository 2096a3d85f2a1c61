/*
 * Loads an image file downscaled during decoding, then crops it to an exact size.
 */
package com.lannoren.appmakerstorenative.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils

object BitmapUtils {
    /** The image at [path] scaled and centre-cropped to [width] x [height]; null if it cannot be decoded. */
    fun resizeAndCrop(path: String, width: Int, height: Int): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        // The smaller of the two side ratios keeps the decoded image at least as large as the
        // target. For example, 4000 x 3000 to 400 x 200 gives min(10, 15) = 10. The value never
        // falls below 1.
        options.inSampleSize = maxOf(1, minOf(options.outWidth / width, options.outHeight / height))
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)?.let { ThumbnailUtils.extractThumbnail(it, width, height) }
    }
}
