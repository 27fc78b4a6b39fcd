/*
 * Offers three ways in: Facebook login, email sign-up and guest browsing. The layout's custom
 * Facebook row forwards its click to the SDK LoginButton. The SDK's login result comes back
 * through onActivityResult into callbackManager, whose registered callback is given this activity
 * as its SavedFBUserCallback. onFacebookUserSaved then passes the user's email, id and token to
 * AuthViewModel. That view model's LiveData streams drive everything after: error dialogs, the
 * loading indicator, moving on to home, opening AuthActivity with Facebook data, or a
 * token-invalidation prompt.
 */
package com.garrivia.podu.feature.choose_login_type

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProviders
import com.garrivia.podu.R
import com.garrivia.podu.data.models.FacebookUser
import com.garrivia.podu.feature.BaseLangSupportedActivity
import com.garrivia.podu.feature.auth.AuthActivity
import com.garrivia.podu.feature.auth.AuthViewModel
import com.garrivia.podu.feature.auth.CustomFacebookCallback
import com.garrivia.podu.feature.auth.SavedFBUserCallback
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.utils.Constants
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.LangUtils
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.facebook.login.widget.LoginButton

class ChooseLoginTypeActivity : BaseLangSupportedActivity(), SavedFBUserCallback {
    /**
     * Created in initFacebookLogin during onCreate and read in onActivityResult, so it must be set
     * before any result arrives or the lateinit access throws.
     */
    private lateinit var callbackManager: CallbackManager
    private val authViewModel by lazy { ViewModelProviders.of(this).get(AuthViewModel::class.java) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_login_type)
        initViews()
        bindViewModel()
        // The extra defaults to false, so the session-limit alert shows only when the launching
        // intent sets it to true.
        if (intent.getBooleanExtra("INVALIDATE_TOKEN_ACTION", false)) {
            showInvalidateAlert()

        }
    }

    private fun showInvalidateAlert() {
        val alertDialog = AlertDialog.Builder(this)
                .setTitle(R.string.str_max_number_sessions_title)
                .setMessage(getString(R.string.str_max_number_sessions_desc_ok))
                .setPositiveButton(R.string.str_logout_confirmation_ok) { _, _ ->

                }
        alertDialog.show()
    }

    private fun bindViewModel() {
        // Null error values are ignored, so clearing the error never opens a dialog.
        authViewModel.error.observe(this) {
            it?.let {
                DialogUtils.showErrorDialog(this, it)
            }
        }
        authViewModel.success.observe(this) {
            // Only SUCCESS_NAVIGATE_TO_NEXT acts; any other success value is ignored here.
            when (it) {
                Constants.SUCCESS_NAVIGATE_TO_NEXT -> navigateToHome()
            }
        }
        authViewModel.inProgress.observe(this) {
            if (it)
                DialogUtils.showLoadingProgress(this, getString(R.string.str_loading))
            else
                DialogUtils.hideLoadingProgress()
        }
        authViewModel.registerFaceUser.observe(this) {
            navigateToSignUp(it)
        }
        authViewModel.invalidateUserToken.observe(this) {
            // On confirmation, invalidation is retried with the stored email and password only for
            // non-Facebook users; for Facebook users the dialog does nothing further.
            DialogUtils.showInvalidateTokenAlert(this) {
                if (!it.isFacebook)
                    authViewModel.invalidateToken(it.email, it.password)
            }
        }

    }

    private fun initViews() {
        initFacebookLogin()
        // Clicking the SDK LoginButton starts the SDK login flow with the permissions and callback
        // set in initFacebookLogin, which must run first.
        findViewById<RelativeLayout>(R.id.faceLoginBtn)?.setOnClickListener {
            findViewById<LoginButton>(R.id.fbLoginButton).performClick()
        }
        findViewById<RelativeLayout>(R.id.emailLoginBtn)?.setOnClickListener { navigateToSignUp() }
        findViewById<RelativeLayout>(R.id.guestLoginBtn)?.setOnClickListener {
            startActivity(Intent(this, NavigationActivity::class.java))
            finish()
        }
        // Arabic gets its own background image; every other language uses intro_2.
        if (LangUtils.getCurrentLang() != LangUtils.LanguageType.Arabic)
            findViewById<ImageView>(R.id.background).setImageResource(R.drawable.intro_2)
        else
            findViewById<ImageView>(R.id.background).setImageResource(R.drawable.intro_2_ar)
    }

    private fun initFacebookLogin() {
        callbackManager = CallbackManager.Factory.create()
        findViewById<LoginButton>(R.id.fbLoginButton)?.setPermissions("email", "public_profile")
        findViewById<LoginButton>(R.id.fbLoginButton)?.registerCallback(callbackManager, CustomFacebookCallback(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Facebook SDK only delivers the login result to the registered callback when the
        // result is forwarded to callbackManager here.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun navigateToHome() {
        startActivity(Intent(this, NavigationActivity::class.java))
        // finishAffinity closes this and the activities beneath it with the same affinity, so Back
        // cannot return to login; the guest path only finishes this one screen.
        finishAffinity()
    }

    private fun navigateToSignUp(faceUser: FacebookUser? = null) {
        val intent = Intent(this, AuthActivity::class.java)
        // FACE_DATA is added only when a Facebook user is given; the email button passes none, so
        // AuthActivity opens without prefilled data.
        faceUser ?.let {
            intent.putExtra("FACE_DATA", it)
        }
        startActivity(intent)
    }

    override fun onFacebookUserSaved(user: FacebookUser) {
        // The SDK session is logged out before the backend login, but the token already captured
        // in user is still sent.
        LoginManager.getInstance().logOut()
        user.apply {
            authViewModel.loginFBUser(this.email, this.id, this.fbToken, this)
        }

    }
}
