/*
 * Collects the name, email and password for the first sign-up step and passes them in a Bundle to
 * SignUpSecondStepFragment. If a FacebookUser arrives in the arguments, its email and name prefill
 * the fields and may lock them, and the password field is hidden, so validation skips it.
 * Navigation works only when the host context implements NavigationCallback.
 */
package com.garrivia.podu.feature.auth.signup

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.garrivia.podu.R
import com.garrivia.podu.data.models.FacebookUser
import com.garrivia.podu.feature.auth.NavigationCallback
import com.garrivia.podu.feature.auth.login.LoginFragment
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.realText
import com.garrivia.podu.utils.visible
import com.garrivia.podu.utils.validate
import com.garrivia.podu.utils.isValidEmail
import com.garrivia.podu.utils.isValidPasswordLength

import kotlinx.android.synthetic.main.fragment_sign_up_first_step.*

class SignUpFirstStepFragment : Fragment() {

    // Bundle keys for the values handed to step two; FACE_USER_KEY is also read from this
    // fragment's own arguments.
    companion object {

        const val NAME_USER_KEY = "NAME_KEY"
        const val EMAIL_USER_KEY = "EMAIL_KEY"
        const val PASS_USER_KEY = "PASS_KEY"
        const val FACE_USER_KEY = "FACE_KEY"

    }

    // Stays null when the host does not implement NavigationCallback, and every navigation call
    // then silently does nothing.
    private var navigationCallback: NavigationCallback? = null

    private var faceUser: FacebookUser? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_sign_up_first_step, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is NavigationCallback) {
            navigationCallback = context
        }
    }

    private fun initViews() {
        continueSignupBtn.setOnClickListener {
            if (validateInputFields()) {
                navigateToStepTwo()
            }
        }
        hasAccBtn.setOnClickListener {
            navigationCallback?.changeFragment(LoginFragment())
        }
        // Makes the fields editable and shows the password field before any prefill, so each new
        // view starts in the default state and only a Facebook user changes it.
        emailField.isEnabled = true
        usernameField.isEnabled = true
        passwordField.visible()
        faceUser = arguments?.getParcelable(FACE_USER_KEY)
        fillFacebookUserInfo(faceUser)
    }

    private fun navigateToStepTwo() {
        // Null views fall back to empty strings, and the Facebook user is added only when one is
        // present.
        val email = emailField?.realText() ?: ""
        val password = passwordField?.realText() ?: ""
        val name = usernameField?.realText() ?: ""
        val fragment = SignUpSecondStepFragment()
        val bundle = Bundle().apply {
            putString(EMAIL_USER_KEY, email)
            putString(PASS_USER_KEY, password)
            putString(NAME_USER_KEY, name)
        }
        faceUser?.let {
            bundle.putParcelable(FACE_USER_KEY, it)
        }
        fragment.arguments = bundle
        navigationCallback?.changeFragment(fragment)
    }

    private fun fillFacebookUserInfo(user: FacebookUser?) {
        user?.let {
            emailField.setText(it.email)
            // Locks the email only when the Facebook email is non-empty, so a user without one can
            // still type it; the name is always locked.
            if (it.email.isNotEmpty()) {
                emailField.isEnabled = false
            }
            usernameField.setText(it.name)
            usernameField.isEnabled = false
            passwordField.gone()
        }
    }

    // Non-short-circuit `and` so every field shows its own error
    private fun validateInputFields(): Boolean {
        return usernameField.validate({
            it.isNotEmpty()
        }, resources.getString(R.string.error_message_empty_field)) and
                emailField.validate({
                    it.isValidEmail()
                }, resources.getString(R.string.error_message_email)) and
                // A gone password field counts as valid, which is the Facebook case set up by
                // fillFacebookUserInfo.
                if (passwordField.visibility != View.GONE) {
                    passwordField.validate({
                        it.isValidPasswordLength()
                    }, resources.getString(R.string.error_message_password))
                } else {
                    true
                }
    }
}
