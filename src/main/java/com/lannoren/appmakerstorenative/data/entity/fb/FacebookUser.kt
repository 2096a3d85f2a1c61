package com.lannoren.appmakerstorenative.data.entity.fb

import com.google.gson.annotations.SerializedName

/** Filled by Gson from the Facebook Graph user JSON. */
class FacebookUser(
    @SerializedName("first_name") var firstName: String? = null,
    @SerializedName("last_name") var lastName: String? = null,
    var email: String? = null,
    var gender: String? = null
)
