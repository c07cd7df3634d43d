/*
 * Hosts the policy dialogs in a DialogFragment so they survive recreation. onCreateDialog rebuilds
 * the dialog chosen by the fragment tag, using the arguments merged with any saved state.
 * onSaveInstanceState lets two dialog types save extra state and marks the next dismissal as
 * caused by the activity. onDismiss then passes that flag to dialogs that implement
 * DFDismissListener.
 */
package com.ixtafen.policy.dialog.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.ixtafen.policy.dialog.ExitConfirmDialog
import com.ixtafen.policy.dialog.ExitConfirmPolicyDialog
import com.ixtafen.policy.dialog.HealthTipsDialog
import com.ixtafen.policy.dialog.NetworkErrorDialog
import com.ixtafen.policy.dialog.PrivatePolicyDialog
import com.ixtafen.policy.dialog.RealNameAuthDialog
import com.ixtafen.policy.dialog.SchoolAgeDialog

class DialogFragmentImp : DialogFragment() {

    /**
     * Set once state is saved, telling dismiss listeners the dialog goes away with the activity,
     * not by dismiss(). Cleared when the activity starts again without being destroyed.
     */
    private var savedInstanceState = false

    override fun onStart() {
        super.onStart()
        savedInstanceState = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bundle = Bundle()
        arguments?.let {bundle.putAll(it)}
        // Saved state is merged after the arguments, so a key present in both takes the saved
        // value.
        savedInstanceState?.let { bundle.putAll(it) }
        tag?.let { tag ->
            when(tag) {
                HealthTipsDialog.TAG -> return HealthTipsDialog.createDialog(activity ?: requireContext(), bundle)
                ExitConfirmDialog.TAG -> return ExitConfirmDialog.createDialog(activity ?: requireContext(), bundle)
                PrivatePolicyDialog.TAG -> return PrivatePolicyDialog.createDialog(activity ?: requireContext(), bundle)
                NetworkErrorDialog.TAG -> return NetworkErrorDialog.createDialog(activity ?: requireContext(), bundle)
                SchoolAgeDialog.TAG -> return SchoolAgeDialog.createDialog(activity ?: requireContext(), bundle)
                RealNameAuthDialog.TAG -> return RealNameAuthDialog.createDialog(activity ?: requireContext(), bundle)
                ExitConfirmPolicyDialog.TAG -> return ExitConfirmPolicyDialog.createDialog(activity ?: requireContext(), bundle)
            }
        }
        // A missing or unknown tag falls back to the default dialog from DialogFragment.
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        (dialog as? DFDismissListener)?.onDismiss(savedInstanceState)
        super.onDismiss(dialog)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The flag is set only when both a dialog and a tag exist. Only PrivatePolicyDialog and
        // RealNameAuthDialog write their own state; the other dialogs rely on the fragment
        // arguments alone.
        dialog?.let { dialog ->
            tag?.let {tag ->
                savedInstanceState = true
                if (tag == PrivatePolicyDialog.TAG) {
                    PrivatePolicyDialog.onSaveInstanceState(dialog, outState)
                } else if (tag == RealNameAuthDialog.TAG) {
                    RealNameAuthDialog.onSaveInstanceState(dialog, outState)
                }
            }

        }

        super.onSaveInstanceState(outState)
    }
}
