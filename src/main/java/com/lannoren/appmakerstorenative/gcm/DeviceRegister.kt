/*
 * Reads the stored push registration id from the private "gcm" preferences; a null context or a
 * missing key gives null.
 */
package com.lannoren.appmakerstorenative.gcm

import android.content.Context

/** The push registration id, as stored after registering for pushes; this build has no push service, so it is null until one is stored. */
object DeviceRegister {
    @JvmStatic
    fun getRegistrationId(context: Context?): String? =
            context?.getSharedPreferences("gcm", Context.MODE_PRIVATE)?.getString("registration_id", null)
}
