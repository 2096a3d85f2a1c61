/*
 * Positive-button handler for LoginDialog that opens ShowUserActivity on behalf of the dialog's
 * fragment.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.DialogInterface

import com.lannoren.appmakerstorenative.ShowUserActivity

internal class LoginPositiveClickHandler(private val loginDialog: LoginDialog) : (DialogInterface) -> Unit {

  override fun invoke(dialog: DialogInterface) {
    // The goToLogin flag set when the dialog is built picks between the login screen and profile
    // editing.
    if (loginDialog.goToLogin) {
      ShowUserActivity.startWithLogin(loginDialog.fragment)
    } else {
      ShowUserActivity.startWithEditProfile(loginDialog.fragment)
    }
  }

}
