/*
 * A process-wide mutable map in which each non-null load replaces that gadget's entry, and a null
 * reply keeps the previous one.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems

// The New/Hot/Sale items of each gadget (key: gadget id), filled by TakeAwayActivityPresenter.
object TabsHolder {
    val tabsMap = HashMap<Long, TakeAwayTabsGadgetItems>()
}
