/*
 * A delivery address kept on the server, parcelable through Gson. It comes with the list wrapper
 * that a list of locations is read into.
 */
package com.lannoren.appmakerstorenative.data.entity

import com.lannoren.appmakerstorenative.data.GsonParcelable
import com.lannoren.appmakerstorenative.data.gsonCreator

/** id 0 = not stored on the server yet. */
class DeliveryLocation(var id: Long = 0, var address: String? = null) : GsonParcelable {
    class DeliveryLocationList(var locations: List<DeliveryLocation> = ArrayList())

    companion object { @JvmField val CREATOR = gsonCreator<DeliveryLocation>() }
}
