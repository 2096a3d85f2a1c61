/*
 * Fills in an Anko alert builder with one OK button, so the user can only acknowledge the message
 * and close the dialog.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal object LackOfPointsDialog : (AlertBuilder<out DialogInterface>) -> Unit {

  override fun invoke(builder: AlertBuilder<out DialogInterface>) {
    builder.positiveButton(android.R.string.ok, LackOfPointsOkClickHandler)
  }
}
