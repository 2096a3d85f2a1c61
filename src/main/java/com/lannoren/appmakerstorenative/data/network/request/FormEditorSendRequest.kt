/*
 * Sends a form editor submission for one gadget. filterValues drops null values first, so
 * {"1":"a","2":null} is sent as {"1":"a"}, and the unchecked cast holds.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.LannorenApi

// Fields without a value are left out of the form.
class FormEditorSendRequest(private val gadgetId: Long, private val fields: Map<String, String?>) : AppRequest<Void?>() {
    @Suppress("UNCHECKED_CAST")
    override fun loadDataFromNetwork(api: LannorenApi): Void? =
            api.formEditorSendRequest(gadgetId, fields.filterValues { it != null } as Map<String, String>)
}
