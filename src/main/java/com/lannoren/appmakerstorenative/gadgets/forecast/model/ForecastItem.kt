/*
 * An empty class with no fields or behaviour of its own.
 */
package com.lannoren.appmakerstorenative.gadgets.forecast.model

class ForecastItem
