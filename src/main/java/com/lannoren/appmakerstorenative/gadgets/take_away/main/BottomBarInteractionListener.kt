/*
 * Lets the owner of the bottom bar open the screen for the id of the tapped button.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

interface BottomBarInteractionListener {
    fun openFragmentById(resId: Int)
}
