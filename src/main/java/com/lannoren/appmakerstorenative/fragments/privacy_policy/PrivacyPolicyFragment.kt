/*
 * Builds an AlertDialog with only an OK button from the stored RealmAppStatus texts.
 * showStartDialog attaches it to the activity's fragment manager under the tag "privacy_policy".
 */
package com.lannoren.appmakerstorenative.fragments.privacy_policy

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus

/** The app's privacy policy, followed by its user agreement when it has one. */
class PrivacyPolicyFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val status = RealmAppStatus.getInstance()
        // A blank agreement adds nothing, so the message is the policy alone. Otherwise a blank
        // line, the heading, another blank line and the agreement text follow the policy.
        val agreement = if (status.userAgreementText.isBlank()) "" else "\n\n${getString(R.string.user_agreement)}\n\n${status.userAgreementText}"
        return AlertDialog.Builder(activity).setTitle(R.string.privacy_policy)
                .setMessage(status.privacyPolicyText + agreement).setPositiveButton(android.R.string.ok, null).create()
    }

    companion object {
        @JvmStatic
        fun showStartDialog(activity: FragmentActivity) = PrivacyPolicyFragment().show(activity.supportFragmentManager, "privacy_policy")
    }
}
