/*
 * Accept handler for PrivacyPolicyDialog that calls updateOrder on the owning fragment.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.DialogInterface

internal class PrivacyAcceptClickHandler(private val fragment: TakeAwayProcessOrderFragment) : (DialogInterface) -> Unit {

  override fun invoke(dialog: DialogInterface) {
    fragment.updateOrder()
  }

}
