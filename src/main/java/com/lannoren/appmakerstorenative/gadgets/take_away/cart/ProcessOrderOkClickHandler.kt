/*
 * OK-button handler for ProcessOrderOkDialog; clicking it runs no code of its own.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.DialogInterface

internal object ProcessOrderOkClickHandler : (DialogInterface) -> Unit {

  override fun invoke(dialog: DialogInterface) {
  }

}
