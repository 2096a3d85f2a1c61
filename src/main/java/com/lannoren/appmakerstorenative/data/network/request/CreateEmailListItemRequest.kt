package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.LannorenApi

// Named by LannorenApi.createEmailListItem as its return type; nothing constructs it.
class CreateEmailListItemRequest(private val addedWidgetId: Long = 0, private val email: String? = null) : AppRequest<CreateEmailListItemRequest>() {
    override fun loadDataFromNetwork(api: LannorenApi): CreateEmailListItemRequest = api.createEmailListItem(addedWidgetId, email)
}
