/*
 * Chooses the catalogue's view mode, with its menu icon and title. Modes live in a companion map
 * keyed by gadget id, so a new controller for the same gadget starts from the last mode toggled
 * while the process runs.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import android.view.MenuItem
import com.lannoren.appmakerstorenative.R

// The list's view mode, remembered per gadget while the app runs. Auto: a grid where a level holds products.
class ViewModeController(private val gadgetId: Long, private val autoAllowed: Boolean) {
    /**
     * On first use for a gadget: auto if allowed, otherwise list.
     */
    var currentMode: Int = modes[gadgetId] ?: if (autoAllowed) VIEW_TYPE_AUTO else VIEW_TYPE_LIST
        private set

    // auto -> grid -> list -> auto (grid <-> list without auto).
    fun toggle() {
        currentMode = when (currentMode) {
            VIEW_TYPE_AUTO -> VIEW_TYPE_GRID
            VIEW_TYPE_GRID -> VIEW_TYPE_LIST
            else -> if (autoAllowed) VIEW_TYPE_AUTO else VIEW_TYPE_GRID
        }
        modes[gadgetId] = currentMode
    }

    fun setActionBarIcon(item: MenuItem) {
        // ICONS and TITLES are indexed by the mode value, so their order must follow the constants
        // 0, 1 and 2.
        item.setIcon(ICONS[currentMode])
        item.setTitle(TITLES[currentMode])
    }

    companion object {
        const val VIEW_TYPE_AUTO = 0
        const val VIEW_TYPE_GRID = 1
        const val VIEW_TYPE_LIST = 2
        private val ICONS = intArrayOf(android.R.drawable.ic_menu_view, android.R.drawable.ic_dialog_dialer, android.R.drawable.ic_menu_agenda)
        private val TITLES = intArrayOf(R.string.take_away_view_auto, R.string.take_away_view_grid, R.string.take_away_view_list)
        private val modes = HashMap<Long, Int>()
    }
}
