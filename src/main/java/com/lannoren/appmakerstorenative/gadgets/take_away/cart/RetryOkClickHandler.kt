/*
 * OK-button handler for RetryOkDialog; it takes no action when clicked.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.DialogInterface

internal object RetryOkClickHandler : (DialogInterface) -> Unit {

  override fun invoke(dialog: DialogInterface) {
  }

}
