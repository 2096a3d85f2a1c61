/*
 * Shows the fragment's privacy policy text in a dialog. The order is updated only if the user
 * chooses the accept button.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.DialogInterface

import com.lannoren.appmakerstorenative.R

import org.jetbrains.anko.AlertBuilder

internal class PrivacyPolicyDialog(private val fragment: TakeAwayProcessOrderFragment) : (AlertBuilder<out DialogInterface>) -> Unit {

  override fun invoke(builder: AlertBuilder<out DialogInterface>) {
    // Throws if mPrivacyPolicyText is still null, so the text must be loaded before this dialog is
    // built.
    builder.message = fragment.mPrivacyPolicyText!!
    // With this off, the back key cannot dismiss the dialog, so the user must choose Cancel or
    // accept.
    builder.isCancelable = false
    builder.negativeButton(android.R.string.cancel, PrivacyCancelClickHandler)
    builder.positiveButton(R.string.take_away_accept_privacy_police, PrivacyAcceptClickHandler(fragment))
  }

}
