package com.lannoren.appmakerstorenative.data.network.request

// Named by LannorenApi.createEmailListItem as its return type; nothing constructs it.
class CreateEmailListItemRequest
