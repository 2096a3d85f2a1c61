/*
 * Gets GPS fixes for a FragmentActivity and hands them to one optional callback, optionally with a
 * reverse-geocoded address. setCallback must come before connect, because a missing permission or
 * a stored last fix is reported from inside connect. In single mode the first fix ends the
 * updates; continuous updates run until the provider is disabled.
 */
package com.lannoren.appmakerstorenative.managers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation
import java.io.IOException

/** The device's GPS location (LocationManager) and its address (Geocoder). */
class LocationChecker(private val activity: FragmentActivity) : LocationListener {

    interface LocationCheckerCallback {
        fun onError()
        fun onSuccess(formEditorLocation: FormEditorLocation) {}
        fun onLocationChanged(newLocation: Location) {}
        fun onAddressReceived(selectedAddress: Address?) {}
    }

    private val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var callback: LocationCheckerCallback? = null
    private var continuous = false
    private var withAddress = false
    var currentLocation: Location? = null

    fun setCallback(callback: LocationCheckerCallback) {
        this.callback = callback
    }

    /** One fix (the last known one if any) unless [continuous]; [withAddress] also geocodes each fix. */
    fun connect(continuous: Boolean, withAddress: Boolean) {
        this.continuous = continuous
        this.withAddress = withAddress
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        // Without the permission it asks for it (request code 0) and reports an error at once.
        // Nothing retries afterwards, so connect has to be called again after the grant.
        if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), 0)
            callback?.onError()
            return
        }
        val last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        // A stored fix is used only in single mode. Continuous mode always waits for updates, with
        // no minimum time or distance between them.
        if (last != null && !continuous) onLocationChanged(last)
        else manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper())
    }

    override fun onLocationChanged(location: Location) {
        // Updates are removed first, so a single-mode listener stops after this fix.
        if (!continuous) manager.removeUpdates(this)
        currentLocation = location
        callback?.onLocationChanged(location)
        // The geocoder call runs synchronously on this thread; an IO failure or no address found
        // gives the callback null.
        if (withAddress) callback?.onAddressReceived(try {
            Geocoder(activity).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        } catch (e: IOException) {
            null
        })
    }

    override fun onProviderDisabled(provider: String) {
        manager.removeUpdates(this)
        callback?.onError()
    }

    companion object {
        /**
         * Joins every address line with ", ": lines "Dam 1" and "Amsterdam" give "Dam 1,
         * Amsterdam". An address with no lines gives "", and a null address gives null.
         */
        fun getAddressAsString(address: Address?): String? =
                address?.let { (0..it.maxAddressLineIndex).joinToString(", ") { i -> it.getAddressLine(i) } }
    }
}
