// Stand-in for Anko 0.10 dialogs (org.jetbrains.anko, not served): the alert builders the app calls, on android.app.AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View

interface AlertBuilder<out D : DialogInterface> {
    var message: CharSequence
    var isCancelable: Boolean
    var customView: View
    fun positiveButton(textRes: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(textRes: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun neutralPressed(textRes: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun show(): D
}

class AndroidAlertBuilder(ctx: Context) : AlertBuilder<AlertDialog> {
    internal val b = AlertDialog.Builder(ctx)
    /**
     * The message and isCancelable getters here return the last value set, where Anko's getters
     * throw.
     */
    override var message: CharSequence = ""
        set(value) { field = value; b.setMessage(value) }
    override var isCancelable = true
        set(value) { field = value; b.setCancelable(value) }
    /**
     * Anko's getter throws AnkoException rather than UnsupportedOperationException.
     */
    override var customView: View
        get() = throw UnsupportedOperationException()
        set(value) { b.setView(value) }
    override fun positiveButton(textRes: Int, onClicked: (DialogInterface) -> Unit) { b.setPositiveButton(textRes) { d, _ -> onClicked(d) } }
    override fun negativeButton(textRes: Int, onClicked: (DialogInterface) -> Unit) { b.setNegativeButton(textRes) { d, _ -> onClicked(d) } }
    override fun neutralPressed(textRes: Int, onClicked: (DialogInterface) -> Unit) { b.setNeutralButton(textRes) { d, _ -> onClicked(d) } }
    override fun show(): AlertDialog = b.show()
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<AlertDialog> = AndroidAlertBuilder(this).apply(init)

fun Context.alert(message: CharSequence, title: CharSequence? = null,
                  init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<AlertDialog> =
    AndroidAlertBuilder(this).apply {
        b.setTitle(title)
        this.message = message
        init?.invoke(this)
    }

fun Context.alert(messageResource: Int, titleResource: Int? = null,
                  init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<AlertDialog> =
    alert(getText(messageResource), titleResource?.let { getText(it) }, init)
