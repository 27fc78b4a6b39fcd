/*
 * Login screen hosted by an activity that implements NavigationCallback. It validates the email
 * and password fields, sends them to AuthViewModel.loginUser and reacts to the view model's
 * LiveData streams. Errors open a dialog, the in-progress flag shows or hides a loading indicator,
 * and the navigate-to-next code opens NavigationActivity and clears the task. An invalid-token
 * event opens an alert. The sign-up fragment is swapped in through the host callback, and the
 * forgotten-password button opens ForgetPassActivity.
 */
package com.garrivia.podu.feature.auth.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.garrivia.podu.R
import com.garrivia.podu.feature.auth.AuthViewModel
import com.garrivia.podu.feature.auth.NavigationCallback
import com.garrivia.podu.feature.auth.forget_pass.ForgetPassActivity
import com.garrivia.podu.feature.auth.signup.SignUpFirstStepFragment
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.utils.Constants
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.isValidEmail
import com.garrivia.podu.utils.isValidPasswordLength
import com.garrivia.podu.utils.realText
import com.garrivia.podu.utils.validate

import kotlinx.android.synthetic.main.fragment_login.*

class LoginFragment : Fragment() {

    internal val authViewModel: AuthViewModel by lazy {
        ViewModelProviders.of(this).get(AuthViewModel::class.java)
    }

    // Set in onAttach from the host context. Calls through it are null-safe.
    private var navigationCallback: NavigationCallback? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement NavigationCallback fails here, with a ClassCastException
        // whose message includes the context, instead of failing later on a click.
        try {
            navigationCallback = context as NavigationCallback?
        } catch (e: ClassCastException) {
            throw ClassCastException("$context Must implement AuthActivityActionsDelegate")
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        bindViewModel()
    }

    private fun bindViewModel() {
        // Observing with viewLifecycleOwner removes these observers when the view is destroyed, so
        // recreating the view does not stack duplicate observers.
        authViewModel.error.observe(viewLifecycleOwner) {
            it?.let { msg -> DialogUtils.showErrorDialog(requireContext(), msg) }
        }

        authViewModel.success.observe(viewLifecycleOwner) {
            it?.let { statusCode ->
                // success code for an approved login
                if (statusCode == Constants.SUCCESS_NAVIGATE_TO_NEXT) {
                    navigateToHome()
                }

            }
        }

        authViewModel.inProgress.observe(viewLifecycleOwner) {
            if (it)
                DialogUtils.showLoadingProgress(requireContext(), getString(R.string.str_loading))
            else DialogUtils.hideLoadingProgress()
        }

        // The emitted value carries the login details. For a non-Facebook login, the alert's
        // callback invalidates the token with its email and password. For a Facebook login it does
        // nothing further.
        authViewModel.invalidateUserToken.observe(viewLifecycleOwner) {
            DialogUtils.showInvalidateTokenAlert(requireContext()) {
                if (!it.isFacebook)
                    authViewModel.invalidateToken(it.email, it.password)
            }
        }

    }

    private fun initViews() {
        continueLoginBtn.setOnClickListener {
            if (validateInputFields()) {
                authViewModel.loginUser(emailField.realText(), passwordField.realText())
            }
        }

        signupBtn.setOnClickListener {
            navigationCallback?.changeFragment(SignUpFirstStepFragment())
        }
        forgetPassBtn?.setOnClickListener {
            startActivity(
                Intent(
                    requireContext(),
                    ForgetPassActivity::class.java
                )
            )
        }


    }

    // Both validators run before their results are combined, so the password field is checked even
    // when the email check fails.
    private fun validateInputFields(): Boolean {
        val isEmailOK = emailField.validate(
            String::isValidEmail,
            resources.getString(R.string.error_message_email)
        )
        val isPasswordOK = passwordField.validate(
            String::isValidPasswordLength,
            resources.getString(R.string.error_message_password)
        )

        return isEmailOK && isPasswordOK
    }


    private fun navigateToHome() {
        startActivity(
            Intent(
                requireContext(),
                NavigationActivity::class.java
            )
        )
        // finishAffinity closes this activity and those below it with the same affinity, so Back
        // does not return to the login screen.
        activity?.finishAffinity()
    }
}
