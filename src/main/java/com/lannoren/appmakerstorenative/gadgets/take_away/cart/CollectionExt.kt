package com.lannoren.appmakerstorenative.gadgets.take_away.cart

/** mutableIterator() of a MutableList, which the standard library lacks. */
internal fun <T> MutableIterable<T>.mutableIterator(): MutableIterator<T> = iterator()
