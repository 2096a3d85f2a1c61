/*
 * Fills in an alert builder with a single OK button whose handler does nothing beyond
 * acknowledging the message.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal object RetryOkDialog : (AlertBuilder<out DialogInterface>) -> Unit {

  override fun invoke(builder: AlertBuilder<out DialogInterface>) {
    builder.positiveButton(android.R.string.ok, RetryOkClickHandler)
  }
}
