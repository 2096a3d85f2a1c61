/*
 * An empty class that wraps an empty nested StampCreate class.
 */
package com.lannoren.appmakerstorenative.gadgets.stamp

class StampResponse { class StampCreate }
