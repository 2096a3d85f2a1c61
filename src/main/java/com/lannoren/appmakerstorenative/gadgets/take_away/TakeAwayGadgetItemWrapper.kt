package com.lannoren.appmakerstorenative.gadgets.take_away

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem

// One page of take-away items.
class TakeAwayGadgetItemWrapper(var totalPagesCount: Int = 0, var items: List<RealmTakeAwayItem> = ArrayList())
