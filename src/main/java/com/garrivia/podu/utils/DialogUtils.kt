package com.garrivia.podu.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import com.garrivia.podu.R

class DialogUtils {

    companion object {
        /**
         * Holds only the latest dialog; showing another first dismisses the one shown before, so
         * hideLoadingProgress always has the one on screen.
         */
        private var loadingDialog: ProgressDialog? = null

        /**
         * Shown as a short toast rather than a dialog. showSuccessDialog behaves the same.
         */
        fun showErrorDialog(context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        fun showSuccessDialog(context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        fun showLoadingProgress(context: Context, title: String) {
            // One still shown is dismissed first; one whose activity is destroyed went with its
            // window.
            if (((loadingDialog?.context as? ContextWrapper)?.baseContext as? Activity)?.isDestroyed == false)
                loadingDialog?.dismiss()
            loadingDialog = ProgressDialog(context)
            loadingDialog?.setTitle(title)
            // Back press cannot close it; only hideLoadingProgress dismisses it.
            loadingDialog?.setCancelable(false)
            loadingDialog?.show()
        }

        fun hideLoadingProgress() {
            loadingDialog?.dismiss()
        }

        /**
         * action runs only on the positive button. The negative button just closes the dialog.
         */
        fun showInvalidateTokenAlert(context: Context, action: () -> Unit) {
            AlertDialog.Builder(context)
                .setTitle(R.string.str_max_number_sessions_title)
                .setMessage(context.getString(R.string.str_max_number_sessions_desc))
                .setPositiveButton(R.string.str_logout_confirmation_yes) { _, _ ->
                    action()
                }
                .setNegativeButton(R.string.str_logout_confirmation_no) { _, _ ->

                }
                .show()
        }
    }

}
