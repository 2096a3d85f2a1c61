/*
 * Groups take-away items into newest, hot and discounted lists. It is a plain class, not a
 * RealmObject, even though it holds RealmLists.
 */
package com.lannoren.appmakerstorenative.data.realm

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import io.realm.RealmList

class TakeAwayTabsGadgetItems(
    var newestItems: RealmList<RealmTakeAwayItem> = RealmList(),
    var hotItems: RealmList<RealmTakeAwayItem> = RealmList(),
    var discountedItems: RealmList<RealmTakeAwayItem> = RealmList()
)

// Types only LannorenApi names.
class AppPublishData
class InfoRating
class RealmPromoContent
