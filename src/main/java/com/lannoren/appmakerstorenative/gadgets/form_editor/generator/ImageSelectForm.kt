/*
 * Image field. Its button hands this form to the chooseImage callback, and the caller reports the
 * picked file back through loadImage, which records the path and shows a preview. restoreValue
 * does the same for a saved path. On submit, the file is shrunk, encoded as JPEG and sent as
 * Base64 text.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.utils.BitmapUtils
import com.lannoren.appmakerstorenative.utils.Glider

import java.io.ByteArrayOutputStream
import java.io.File

class ImageSelectForm(item: RealmFormEditorItem,
                      context: Context,
                      private val chooseImage: (ImageSelectForm) -> Unit) : BaseForm(item, context) {
    override val layoutResId = R.layout.fragment_gadget_formeditor_image

    private var tvPath: TextView? = null
    private var ivPicture: ImageView? = null
    private var picturePath: String? = null

    override fun init(rootView: View) {
        tvPath = rootView.findViewById(R.id.text_view_path)
        ivPicture = rootView.findViewById(R.id.imageView)

        val btChooseImage = rootView.findViewById<View>(R.id.button)
        btChooseImage.setOnClickListener {
            chooseImage(this)
        }
    }

    override fun restoreValue(value: String) {
        // The path is stored before the existence check. A missing file therefore only skips the
        // preview and writes a log entry, and the field still counts as valid.
        picturePath = value
        val fileImage = File(picturePath)
        if (fileImage.exists()) {
            tvPath?.text = value
            Glider.show(context, fileImage, ivPicture)
        } else {
            Log.e(context.packageName, "Keep image file not find!")
        }
    }

    fun loadImage(picturePath: String) {
        this.picturePath = picturePath
        tvPath?.text = picturePath
        ivPicture?.let {
            Glider.show(context, File(picturePath), it)
        }
    }

    /**
     * The field is valid once any non-empty path has been loaded or restored; the file itself is
     * not checked here.
     */
    override fun isValid(): Boolean = !picturePath.isNullOrEmpty()

    override val value: String?
        get() = picturePath

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>) {
        value?.let {
            // The image is resized to 512 by 512, compressed as JPEG at quality 90, then
            // Base64-encoded with DEFAULT flags, which wrap lines. If there is no path or resizing
            // returns null, no entry is added to fields.
            BitmapUtils.resizeAndCrop(it, 512, 512)?.let { bitmap ->
                ByteArrayOutputStream().apply {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, this)
                    fields.put(fieldString, Base64.encodeToString(this.toByteArray(), Base64.DEFAULT))

                }
            }
        }
    }
}
