/*
 * An empty class: it holds no fields and does nothing.
 */
package com.lannoren.appmakerstorenative.gadgets.booking

class BookingDayJson
