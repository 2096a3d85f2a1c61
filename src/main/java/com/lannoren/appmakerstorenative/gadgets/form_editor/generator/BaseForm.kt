/*
 * Base for one generated form field. A subclass names its layout, binds its widgets in init, and
 * supplies the value, validation, restore and request-filling behaviour. createView must run
 * before anything reads rootView, because it inflates the layout and then calls init. The header
 * and help texts come from the item's title and titleHelp.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.utils.setTextOrHide

abstract class BaseForm(val item: RealmFormEditorItem, val context: Context) {
    abstract val layoutResId: Int
    abstract fun init(rootView: View)

    lateinit var rootView: View
    var isShow = true

    abstract val value: String?
    abstract fun isValid(): Boolean

    abstract fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>)

    abstract fun restoreValue(value: String)

    fun createView(container: ViewGroup) {
        rootView = LayoutInflater.from(context).inflate(layoutResId, container, false)

        init(rootView)

        // A layout may omit tvHeader or tvHelp; the lookup then returns null and that step is
        // skipped.
        rootView.findViewById<TextView>(R.id.tvHeader)?.setTextOrHide(item.title)
        rootView.findViewById<TextView>(R.id.tvHelp)?.setTextOrHide(item.titleHelp)
    }
}
