// Stand-in for Anko 0.10's support-Fragment alert (org.jetbrains.anko.support.v4, not served).
package org.jetbrains.anko.support.v4

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v4.app.Fragment
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert as contextAlert

/**
 * Builds the alert by passing all three arguments to the host activity's context alert.
 */
fun Fragment.alert(message: CharSequence, title: CharSequence? = null,
                   init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<AlertDialog> =
    activity.contextAlert(message, title, init)
