/*
 * Builds theme drawables in code rather than from resources.
 */
package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

object AppThemeUtils {
    // A rounded badge background of the given color.
    @JvmStatic fun getColoredBadge(context: Context, color: Int): Drawable = GradientDrawable().apply {
        setColor(color)
        // 4 dp converted to pixels: on a screen with density 2.0 the radius is 8 px.
        cornerRadius = 4 * context.resources.displayMetrics.density
    }
}
