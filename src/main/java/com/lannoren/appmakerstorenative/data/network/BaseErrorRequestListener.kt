/*
 * Default callbacks for AppSpiceManager. Success and finish do nothing, and failure shows the
 * error message through Toaster for the activity given at construction.
 */
package com.lannoren.appmakerstorenative.data.network

import android.app.Activity
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.utils.Toaster

// Members are named so they never hide the enclosing fragment's (view, isAdded, realm, showError, ...).
open class BaseErrorRequestListener<T>(private val listenerActivity: Activity?) {
    open fun onRequestSuccess(result: T?) {}

    /**
     * Ignores statusCode. An override that skips super shows no toast.
     */
    open fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
        Toaster.showError(listenerActivity, errorResponse.error.message)
    }

    // Called after success and after failure.
    open fun onRequestFinished(success: Boolean) {}
}
