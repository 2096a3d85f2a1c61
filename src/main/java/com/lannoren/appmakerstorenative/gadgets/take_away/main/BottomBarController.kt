/*
 * Keeps the bottom bar's selected button and cart badge count, and restores both after a
 * recreation. Every method looks its views up on the activity, so onCreate, which wires the three
 * buttons, must run once the activity's views exist. onSaveInstanceState writes the two values
 * that onCreate reads back.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lannoren.appmakerstorenative.R

// The Products / Cart / History bar of activity_take_away; clicks go to the listener with the button's id.
class BottomBarController(private val activity: Activity, private val listener: View.OnClickListener) {
    private val ids = intArrayOf(R.id.btnProducts, R.id.btnCart, R.id.btnHistory)
    private var selected = R.id.btnProducts
    /**
     * The badge number; 0 hides the badge.
     */
    private var count = 0

    fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            // A missing key keeps the current selection, which is Products by default.
            selected = it.getInt(KEY_SELECTED, selected)
            count = it.getInt(KEY_COUNT)
        }
        ids.forEach { activity.findViewById<View>(it).setOnClickListener(listener) }
        // Reapplies the restored state to the views just found.
        setSelection(selected)
        updateBadgeCount(count)
    }

    fun setVisible(visible: Boolean) {
        activity.findViewById<View>(R.id.llBottomBar).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setSelection(resId: Int) {
        selected = resId
        ids.forEach {
            val button = activity.findViewById<TextView>(it)
            // Exactly one button is marked selected and shown in bold.
            button.isSelected = it == resId
            button.setTypeface(null, if (it == resId) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    fun updateBadgeCount(count: Int) {
        this.count = count
        val tvCount = activity.findViewById<TextView>(R.id.tvCount)
        tvCount.text = count.toString()
        tvCount.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    fun applyFFG(apply: Boolean) {
        // Changes only the Cart button's label, choosing between its two strings.
        activity.findViewById<TextView>(R.id.btnCart).setText(if (apply) R.string.take_away_cart_ffg else R.string.take_away_cart)
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_SELECTED, selected)
        outState.putInt(KEY_COUNT, count)
    }

    companion object {
        private const val KEY_SELECTED = "bottom_bar_selected"
        private const val KEY_COUNT = "bottom_bar_count"
    }
}
