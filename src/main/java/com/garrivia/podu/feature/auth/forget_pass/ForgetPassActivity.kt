/*
 * Screen for requesting a password reset. The submit button validates the email field and passes
 * its text to AuthViewModel.forgetPassUser. The activity observes the view model's error and
 * success streams. An error message opens an error dialog, and a success status equal to the
 * forget-password code opens a confirmation dialog. The back button just finishes the activity.
 * The view model is created lazily on first use, after onCreate has set the content view.
 */
package com.garrivia.podu.feature.auth.forget_pass

import android.os.Bundle
import android.view.LayoutInflater

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.garrivia.podu.R
import com.garrivia.podu.feature.BaseLangSupportedActivity
import com.garrivia.podu.feature.auth.AuthViewModel
import com.garrivia.podu.utils.Constants
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.isValidEmail
import com.garrivia.podu.utils.realText
import com.garrivia.podu.utils.validate

import kotlinx.android.synthetic.main.activity_forget_pass.*

class ForgetPassActivity : BaseLangSupportedActivity() {

    private val authViewModel by lazy { ViewModelProviders.of(this).get(AuthViewModel::class.java) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pass)
        initViews()
        bindViewModel()
    }

    private fun initViews() {
        submitBtn.setOnClickListener {
            // Nothing is sent to the view model when validation fails.
            if (validateTheEmailField())
                authViewModel.forgetPassUser(emailField.realText())

        }
        backToLoginBtn.setOnClickListener { finish() }
    }

    private fun validateTheEmailField(): Boolean {
        val message = resources.getString(R.string.error_message_email)
        return emailField.validate(String::isValidEmail, message)
    }

    private fun showForgetPassDialog() {
        // forgetPassRoot supplies layout parameters for inflation, while attachToRoot false leaves
        // the view unattached so the dialog can own it.
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.layout_forget_pass_dialog, forgetPassRoot, false)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        // A transparent window background lets the inflated layout's own drawing show in place of
        // the default dialog background.
        alertDialog.window?.setBackgroundDrawable(
            ContextCompat.getDrawable(
                this,
                android.R.color.transparent
            )
        )
        alertDialog.show()
    }

    private fun bindViewModel() {
        authViewModel.error.observe(this) {
            it?.let { message -> DialogUtils.showErrorDialog(this, message) }
        }

        authViewModel.success.observe(this) {
            it?.let { statusCode ->
                // success code that triggers the reset-password dialog
                if (statusCode == Constants.SUCCESS_FORGET_PASS_CODE) {
                    showForgetPassDialog()
                }

            }
        }
    }


}
