/*
 * Loads an image file into a view with Glide, and does nothing when the context or the view is
 * null.
 */
package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import java.io.File

object Glider {
    fun show(context: Context?, file: File, imageView: ImageView?) {
        if (context != null && imageView != null) Glide.with(context).load(file).into(imageView)
    }
}
