/*
 * Fills in a login prompt with a Cancel button and a positive button whose label comes from a
 * resource id.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

/**
 * The fragment and goToLogin are kept on the instance so that LoginPositiveClickHandler can read
 * them.
 */
internal class LoginDialog(val fragment: TakeAwayProcessOrderFragment, val positiveButtonResId: Int, val goToLogin: Boolean) : (AlertBuilder<out DialogInterface>) -> Unit {

  override fun invoke(builder: AlertBuilder<out DialogInterface>) {
    builder.negativeButton(android.R.string.cancel, LoginCancelClickHandler)
    builder.positiveButton(positiveButtonResId, LoginPositiveClickHandler(this))
  }

}
