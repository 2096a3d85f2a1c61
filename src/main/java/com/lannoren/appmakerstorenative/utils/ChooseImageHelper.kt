/*
 * Lets a fragment's user choose gallery or camera in a dialog, asks for the camera permission when
 * needed, and turns the returned image into a file path in the cache directory. The fragment must
 * forward its onRequestPermissionsResult and onActivityResult calls here, because the helper
 * starts everything through the fragment.
 */
package com.lannoren.appmakerstorenative.utils

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import com.lannoren.appmakerstorenative.R
import java.io.File
import java.io.IOException

/** Picks an image from the gallery (result 111) or the camera (result 112) into a cache file. */
class ChooseImageHelper(private val fragment: Fragment) {

    fun selectImage() {
        // Nothing happens once the fragment has no activity.
        val context = fragment.activity ?: return
        AlertDialog.Builder(context)
                .setItems(arrayOf(context.getString(R.string.image_from_gallery), context.getString(R.string.image_from_camera))) { _, which ->
                    if (which == 0) {
                        fragment.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GALLERY)
                    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        openCamera()
                    } else {
                        // The grant comes back with request code CAMERA through
                        // onRequestPermissionsResult, which then opens the camera.
                        fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA)
                    }
                }.show()
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A denial, or an empty grant array from an interrupted request, leaves everything as it
        // is.
        if (requestCode == CAMERA && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openCamera()
    }

    private fun openCamera() = fragment.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA)

    /** The picked (111) or taken (112) image copied to a cache file: its path, or null. */
    fun onActivityResult(requestCode: Int, data: Intent?): String? {
        val context = fragment.activity ?: return null
        // Named by the current time, so earlier picks are not overwritten.
        val file = File(context.cacheDir, "image_${System.currentTimeMillis()}.jpg")
        try {
            file.outputStream().use { out ->
                when (requestCode) {
                    GALLERY -> context.contentResolver.openInputStream(data?.data ?: return null)?.use { it.copyTo(out) } ?: return null
                    // Without an output Uri, the camera returns only a small bitmap in the "data"
                    // extra, which is saved here as JPEG at quality 90.
                    CAMERA -> (data?.extras?.get("data") as? Bitmap ?: return null).compress(Bitmap.CompressFormat.JPEG, 90, out)
                    else -> return null
                }
            }
        } catch (e: IOException) {
            return null
        }
        return file.absolutePath
    }

    companion object {
        const val GALLERY = 111
        const val CAMERA = 112
    }
}
