/*
 * Empty item classes with no fields; the wrapper nested in RealmAparatItem is empty too.
 */
package com.lannoren.appmakerstorenative.data.gadget_item

class RealmAparatItem { class RealmAparatItemsWrapper }
class RealmEventsItem
class RealmInformationItem
