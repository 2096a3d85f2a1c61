/*
 * Click handler for the OK button of LackOfPointsDialog; it takes no action.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.DialogInterface

internal object LackOfPointsOkClickHandler : (DialogInterface) -> Unit {

  override fun invoke(dialog: DialogInterface) {

  }

}
