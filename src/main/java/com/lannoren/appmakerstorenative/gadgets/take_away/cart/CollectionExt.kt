package com.lannoren.appmakerstorenative.gadgets.take_away.cart

/** TakeAwayCartFragment:156 calls mutableIterator() on its MutableList, which the standard library lacks. */
internal fun <T> MutableIterable<T>.mutableIterator(): MutableIterator<T> = iterator()
