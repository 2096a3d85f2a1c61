/*
 * Cancel-button handler for LoginDialog; clicking it runs no code of its own.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.DialogInterface

internal object LoginCancelClickHandler : (DialogInterface) -> Unit {

  override fun invoke(dialog: DialogInterface) {

  }

}
