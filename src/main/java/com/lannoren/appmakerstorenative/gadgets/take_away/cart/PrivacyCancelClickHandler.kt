/*
 * Cancel handler for PrivacyPolicyDialog; it takes no action, so the order is not updated.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.DialogInterface

internal object PrivacyCancelClickHandler : (DialogInterface) -> Unit {

  override fun invoke(dialog: DialogInterface) {

  }
}
