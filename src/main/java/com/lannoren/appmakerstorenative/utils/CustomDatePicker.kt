/*
 * Changes touch routing only; layout and date handling come from DatePicker.
 */
package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.DatePicker

/** A DatePicker whose spinners keep their drags from a scrolling parent. */
class CustomDatePicker(context: Context, attrs: AttributeSet?) : DatePicker(context, attrs) {
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // On the first touch of a gesture it asks every parent not to intercept until the gesture
        // ends; the picker's own touch handling is unchanged.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
        return super.onInterceptTouchEvent(ev)
    }
}
