/*
 * Lets data classes travel in Intents and Bundles: each one writes itself as a single JSON string
 * and is rebuilt from it with Gson.
 */
package com.lannoren.appmakerstorenative.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** Parcelable written as its Gson JSON; pair with `@JvmField val CREATOR = gsonCreator<X>()`. */
interface GsonParcelable : Parcelable {
    override fun describeContents() = 0
    /**
     * The flags are ignored; the whole object is always written as one string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))
}

/**
 * reified T gives fromJson the concrete class. Each class needs its own CREATOR field, because
 * Android looks that field up on the class.
 */
inline fun <reified T> gsonCreator(): Parcelable.Creator<T> = object : Parcelable.Creator<T> {
    // Reads back the single string that writeToParcel wrote, so both sides must keep to one string
    // per object.
    override fun createFromParcel(source: Parcel): T = Gson().fromJson(source.readString(), T::class.java)
    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}
