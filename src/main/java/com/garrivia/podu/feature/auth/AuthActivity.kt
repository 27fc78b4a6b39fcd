/*
 * Picks the first auth screen from the launch intent, then swaps each later screen into one
 * container and pushes it on the back stack.
 */
package com.garrivia.podu.feature.auth

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garrivia.podu.R
import com.garrivia.podu.data.models.FacebookUser
import com.garrivia.podu.feature.BaseLangSupportedActivity
import com.garrivia.podu.feature.auth.login.LoginFragment
import com.garrivia.podu.feature.auth.signup.SignUpFirstStepFragment

/**
 * Hosts login and the two sign-up steps. A Facebook user passed as FACE_DATA starts sign-up
 * prefilled; otherwise login is shown first.
 */
class AuthActivity : BaseLangSupportedActivity(), NavigationCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the shown fragment and its back stack. Adding again would stack a duplicate.
        if (savedInstanceState == null) {
            val faceUser = intent.getParcelableExtra<FacebookUser>("FACE_DATA")
            val fragment = if (faceUser != null) {
                SignUpFirstStepFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(SignUpFirstStepFragment.FACE_USER_KEY, faceUser)
                    }
                }
            } else LoginFragment()
            // The first screen is not put on the back stack, so Back from it leaves the activity.
            supportFragmentManager.beginTransaction().replace(R.id.authContainer, fragment).commit()
        }
    }

    override fun changeFragment(fragment: Fragment) {
        // Each entry is named by the fragment's class simple name, so Back returns to the previous
        // auth screen.
        supportFragmentManager.beginTransaction()
            .replace(R.id.authContainer, fragment)
            .addToBackStack(fragment::class.java.simpleName)
            .commit()
    }
}
