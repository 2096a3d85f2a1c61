/*
 * Screen operations the take-away presenter drives: the badge count, the tab items, the progress
 * and the gadget setup.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

import com.lannoren.appmakerstorenative.data.realm.RealmGadget

interface TakeAwayActivityView {
    fun updateBottomBarBadge(count: Int)
    fun populateTabsItems()
    fun showProgress(loading: Boolean)
    fun initGadget(gadget: RealmGadget)
}
