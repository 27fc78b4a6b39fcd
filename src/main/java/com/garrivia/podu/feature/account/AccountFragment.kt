/*
 * Shows the account screen, which has one view for guests and one for signed-in users, and lets a
 * signed-in user edit profile fields, log out, change the avatar or cancel a Plus subscription.
 * onViewCreated first asks AccountViewModel for the user type and then subscribes to its LiveData
 * streams. A "LOGGED_USER" type triggers a profile load, and each profile that arrives is passed
 * to initUserProfile, which fills the views and sets up the click listeners. Cancelling a
 * subscription either opens an external page or goes through PlusViewModel, whose result drives
 * the loading dialog and a restart of NavigationActivity.
 */
package com.garrivia.podu.feature.account

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.local.db.entities.UserProfileEntity
import com.garrivia.podu.data.models.UserSubscriptionTypes
import com.garrivia.podu.data.states.Resource
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.navigation.NavigationActivity
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.feature.plus.PlusViewModel
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.fromHTML
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.lifecycleActivity
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.utils.navigateToSubscriptionFlowOrSignUp
import com.garrivia.podu.utils.realText
import com.garrivia.podu.utils.redirectToLogin
import com.garrivia.podu.utils.showKeyboard
import com.garrivia.podu.utils.visible
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

/**
 * Fragment for the account screen; the host activity must implement NavigationDelegate, which
 * onAttach checks.
 */
class AccountFragment : Fragment() {
    /**
     * Set in onAttach, which runs before any view exists, so it is ready before the avatar click
     * handler needs it.
     */
    private lateinit var navigationDelegate: NavigationDelegate
    /**
     * Both view models are created on first use and belong to this fragment rather than to the
     * activity, so their state lasts only as long as this fragment does.
     */
    private val accountViewModel: AccountViewModel  by lazy {ViewModelProviders.of(this).get(AccountViewModel::class.java)}
    private val plusViewModel: PlusViewModel  by lazy {ViewModelProviders.of(this).get(PlusViewModel::class.java)}

    /**
     * The layout is inflated with attachToRoot false because the fragment manager adds the
     * returned view to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            navigationDelegate = context as NavigationDelegate
        } catch (e: ClassCastException) {
            // Rethrows with a message that names the host, so a host that does not implement
            // NavigationDelegate fails as soon as it attaches and not later on a click.
            throw ClassCastException("$context Must implement NavigationDelegate")
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews starts the user-type check before bindViewModel adds observers; LiveData gives
        // a newly added observer its latest value, so a result set in between is still delivered.
        initViews()
        bindViewModel()
    }

    /**
     * Every observer uses viewLifecycleOwner, so it stops when the view is destroyed and a
     * recreated view does not get duplicate observers.
     */
    private fun bindViewModel() {
        accountViewModel.error.observe(viewLifecycleOwner , Observer { errorMessage ->
            if(errorMessage != null)
                DialogUtils.showErrorDialog(requireContext(), errorMessage)
        })

        // While loading, both user groups are hidden and only the spinner shows. When loading
        // ends, only the spinner is hidden; the userType or profile observers then decide which
        // group becomes visible.
        accountViewModel.inProgress.observe(viewLifecycleOwner, Observer {isInProgress ->
            if(isInProgress) {
                requireView().findViewById<View>(R.id.progressView).visible()
                requireView().findViewById<View>(R.id.groupLoggedUserInfo).gone()
                requireView().findViewById<View>(R.id.groupFreeUser).gone()
            } else
                requireView().findViewById<View>(R.id.progressView).gone()
        })

        // This only dismisses the loading dialog once a profile field update has finished.
        accountViewModel.updateProgress.observe(viewLifecycleOwner, Observer { isInProgress ->
            if(!isInProgress) {
                DialogUtils.hideLoadingProgress()
            }
        })

        // Only the two literal type strings are handled; any other value leaves the groups as they
        // are.
        accountViewModel.userType.observe(viewLifecycleOwner, Observer {type ->
            when(type){
               "FREE_USER" -> {
                   requireView().findViewById<View>(R.id.groupFreeUser).visible()
                   requireView().findViewById<View>(R.id.groupLoggedUserInfo).gone()
               }

                "LOGGED_USER" -> {
                    // For a signed-in user, the visible content comes from the userProfile
                    // observer below, which calls initUserProfile once the profile arrives.
                    accountViewModel.getUserProfile()
                }

            }
        })

        accountViewModel.userProfile.observe(viewLifecycleOwner, Observer { profile ->
            initUserProfile(profile)
        })

        // Each cancellation result maps to a dialog state: LOADING shows the dialog, while SUCCESS
        // and ERROR both hide it before acting.
        plusViewModel.unsubscribeLiveData.observe(viewLifecycleOwner, Observer {
            when(it.status) {
                Resource.Status.SUCCESS -> {
                    DialogUtils.hideLoadingProgress()
                    val intent = Intent(requireContext(), NavigationActivity::class.java)
                    // NEW_TASK is required because the activity is started from the application
                    // context, not from an activity; CLEAR_TASK removes the current stack so the
                    // app restarts from NavigationActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    PoduApplication.app.startActivity(intent)
                }

                Resource.Status.ERROR -> {
                    DialogUtils.hideLoadingProgress()
                    DialogUtils.showErrorDialog(requireContext(), it.messageError)
                }

                Resource.Status.LOADING -> {
                    DialogUtils.showLoadingProgress(requireContext(), getString(R.string.str_loading))
                }
            }
        })

    }

    /**
     * Runs again each time the profile LiveData emits. setOnClickListener replaces earlier
     * listeners, so they do not pile up, and each listener captures the profile from its own call.
     */
    private fun initUserProfile(profile: UserProfileEntity) {
        // A missing subscriptionDetails gives null and falls to the free-account branch, as does
        // any type other than the two Plus states.
        when(profile.subscriptionDetails?.userSubscriptionType) {
            UserSubscriptionTypes.PLUS_ACTIVE -> {
                requireView().findViewById<TextView>(R.id.userAccountType).setText(R.string.text_acc_type_plus)
                requireView().findViewById<TextView>(R.id.userPlusBillingDate).visible()
                // The billing date is put into an HTML string resource, and fromHTML turns that
                // markup into styled text.
                requireView().findViewById<TextView>(R.id.userPlusBillingDate).setText(
                    getString(R.string.plus_renewal_date, profile.subscriptionDetails?.billingDate).fromHTML())
                requireView().findViewById<View>(R.id.unsubscribeBtn).visible()
                requireView().findViewById<View>(R.id.poduPlusBtn).gone()
            }

            // An inactive Plus account shows an expiry date instead of a renewal date and hides
            // both the unsubscribe button and the Plus button.
            UserSubscriptionTypes.PLUS_INACTIVE -> {
                requireView().findViewById<TextView>(R.id.userAccountType).setText(R.string.text_acc_type_plus)
                requireView().findViewById<TextView>(R.id.userPlusBillingDate).visible()
                requireView().findViewById<TextView>(R.id.userPlusBillingDate).setText(
                    getString(R.string.plus_expiry_date, profile.subscriptionDetails?.billingDate).fromHTML())
                requireView().findViewById<View>(R.id.unsubscribeBtn).gone()
                requireView().findViewById<View>(R.id.poduPlusBtn).gone()
            }
            else -> {
                // Free accounts show the Plus button as the route to subscribing.
                requireView().findViewById<TextView>(R.id.userAccountType).setText(R.string.text_acc_type_free)
                requireView().findViewById<TextView>(R.id.userPlusBillingDate).gone()
                requireView().findViewById<View>(R.id.unsubscribeBtn).gone()
                requireView().findViewById<View>(R.id.poduPlusBtn).visible()
            }
        }

        requireView().findViewById<CircleImageView>(R.id.userAvatar).loadImageFromUrl(
            profile.avatar?.avatar_url, placeHolder = R.color.colorAccent)
        requireView().findViewById<TextView>(R.id.userNameText).setText(profile.username)
        requireView().findViewById<EditText>(R.id.emailField).setText(profile.email)
        // Placeholder shown instead of the real password
        requireView().findViewById<EditText>(R.id.passwordField).setText("1234567890")
        requireView().findViewById<EditText>(R.id.phoneField).setText(profile.phoneNumber)


        // Each edit button works as a two-state toggle whose state is the field's isEnabled. The
        // first click enables the field, marks it selected and opens the keyboard. The second
        // click saves the value and locks the field again.
        requireView().findViewById<ImageView>(R.id.emailEditBtn).setOnClickListener { view->
            if(!requireView().findViewById<EditText>(R.id.emailField).isEnabled) {
                requireView().findViewById<ImageView>(R.id.emailEditBtn).setImageResource(R.drawable.ic_edit_success_mark)
                requireView().findViewById<LinearLayout>(R.id.emailContainer).background = ContextCompat.getDrawable(requireContext(), R.drawable.profile_edit_field_selected)
                requireView().findViewById<EditText>(R.id.emailField).isEnabled = true
                requireView().findViewById<EditText>(R.id.emailField).showKeyboard()
            } else {
                // The email is sent as it reads at the moment of saving, even if it has not
                // changed.
                accountViewModel.updateProfileField("email", requireView().findViewById<EditText>(R.id.emailField).realText())
                requireView().findViewById<ImageView>(R.id.emailEditBtn).setImageResource(R.drawable.edit)
                requireView().findViewById<LinearLayout>(R.id.emailContainer).background = ContextCompat.getDrawable(requireContext(), R.drawable.plus_plan_unselected)
                requireView().findViewById<EditText>(R.id.emailField).isEnabled = false
            }
        }

        requireView().findViewById<ImageView>(R.id.passwordEditBtn).setOnClickListener { view->
            if(!requireView().findViewById<EditText>(R.id.passwordField).isEnabled) {
                requireView().findViewById<ImageView>(R.id.passwordEditBtn).setImageResource(R.drawable.ic_edit_success_mark)
                requireView().findViewById<LinearLayout>(R.id.passwordContainer).background = ContextCompat.getDrawable(requireContext(), R.drawable.profile_edit_field_selected)
                // The placeholder is cleared, so only what the user types becomes the new password.
                requireView().findViewById<EditText>(R.id.passwordField).setText("")
                requireView().findViewById<EditText>(R.id.passwordField).isEnabled = true
                requireView().findViewById<EditText>(R.id.passwordField).showKeyboard()
            } else {
                // Nothing typed means no new password, so nothing is sent.
                if (requireView().findViewById<EditText>(R.id.passwordField).realText().isNotEmpty())
                    accountViewModel.updateProfileField("password", requireView().findViewById<EditText>(R.id.passwordField).realText())
                requireView().findViewById<ImageView>(R.id.passwordEditBtn).setImageResource(R.drawable.edit)
                requireView().findViewById<LinearLayout>(R.id.passwordContainer).background = ContextCompat.getDrawable(requireContext(), R.drawable.plus_plan_unselected)
                requireView().findViewById<EditText>(R.id.passwordField).isEnabled = false
            }
        }

        // Works the same way as the email toggle and saves under the "phone" key.
        requireView().findViewById<ImageView>(R.id.phoneEditBtn).setOnClickListener { view->
            if(!requireView().findViewById<EditText>(R.id.phoneField).isEnabled) {
                requireView().findViewById<ImageView>(R.id.phoneEditBtn).setImageResource(R.drawable.ic_edit_success_mark)
                requireView().findViewById<LinearLayout>(R.id.phoneContainer).background = ContextCompat.getDrawable(requireContext(), R.drawable.profile_edit_field_selected)
                requireView().findViewById<EditText>(R.id.phoneField).isEnabled = true
                requireView().findViewById<EditText>(R.id.phoneField).showKeyboard()
            } else {
                accountViewModel.updateProfileField("phone", requireView().findViewById<EditText>(R.id.phoneField).realText())
                requireView().findViewById<ImageView>(R.id.phoneEditBtn).setImageResource(R.drawable.edit)
                requireView().findViewById<LinearLayout>(R.id.phoneContainer).background = ContextCompat.getDrawable(requireContext(), R.drawable.plus_plan_unselected)
                requireView().findViewById<EditText>(R.id.phoneField).isEnabled = false
            }
        }

        // The logout redirect runs only on the positive button; if the fragment has no activity at
        // that moment, nothing happens.
        requireView().findViewById<ImageView>(R.id.ivLogout).setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.str_logout)
                .setMessage(getString(R.string.str_logout_confirmation_message))
                .setPositiveButton(R.string.str_logout_confirmation_yes) { _, _ ->
                   lifecycleActivity?.redirectToLogin()
                }
                .setNegativeButton(R.string.str_logout_confirmation_no) { _, _ -> }
                .show()
        }

        requireView().findViewById<ImageView>(R.id.editAvatarBtn).setOnClickListener {
            val fragment = EditAvatarFragment()
            val bundle = Bundle()
            // The avatar id is read from the LiveData at click time, not from the captured
            // profile; with no profile or no avatar it becomes -1.
            bundle.putInt(AVATAR_ID, accountViewModel.userProfile.value?.avatar?.id ?: -1)
            fragment.arguments = bundle
            navigationDelegate.changeFragment(fragment, true)
        }

        requireView().findViewById<TextView>(R.id.poduPlusBtn).setOnClickListener {
            lifecycleActivity?.navigateToSubscriptionFlowOrSignUp()
        }

        // Asks for confirmation before handleUnsubscribeAction, which acts based on how the
        // subscription was bought.
        requireView().findViewById<TextView>(R.id.unsubscribeBtn).setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.str_unsubscribe)
                .setMessage(getString(R.string.str_cancel_plus_confirmation_message))
                .setPositiveButton(R.string.str_logout_confirmation_yes) { _, _ ->
                    handleUnsubscribeAction(profile)
                }
                .setNegativeButton(R.string.str_logout_confirmation_no) { _, _ -> }
                .show()
        }
        // Reached on every profile update, so the signed-in group replaces the free-user group,
        // including after the loading state hid both.
        requireView().findViewById<View>(R.id.groupLoggedUserInfo).visible()
        requireView().findViewById<View>(R.id.groupFreeUser).gone()
    }

    /**
     * Chooses how to cancel based on the stored subscription type. Two types open an external
     * subscriptions page with ACTION_VIEW. "tpay" and "paytabs" cancel through PlusViewModel,
     * whose result reaches the unsubscribeLiveData observer. Any other value, or null, does
     * nothing.
     */
    private fun handleUnsubscribeAction(profile: UserProfileEntity) {
        // Lowercasing with a fixed English locale makes the match ignore case and the device
        // language; for example "PayTabs" becomes "paytabs" and takes the PlusViewModel branch.
        when (profile.subscriptionDetails?.subscriptionType?.toLowerCase(Locale.ENGLISH)) {
            "android" -> {
                val myAppLinkToGooglePlay =  Uri.parse("https://play.google.com/store/account/subscriptions")
                val intent = Intent(Intent.ACTION_VIEW, myAppLinkToGooglePlay)
                startActivity(intent)
            }
            "ios" -> {
                val url = "https://apple.co/2Th4vqI"
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
            "tpay" ,  "paytabs"-> {
                // The type is passed already lowercased, so PlusViewModel receives exactly "tpay"
                // or "paytabs".
                plusViewModel.cancelUserPlusSubscription(profile.subscriptionDetails?.subscriptionType?.toLowerCase(Locale.ENGLISH)!!)
            }
        }
    }

    /**
     * Sets up the listeners for the guest view and the back button; the user-type check it starts
     * decides which view is shown.
     */
    private fun initViews() {
        accountViewModel.checkUserType()
        requireView().findViewById<TextView>(R.id.loginBtn).setOnClickListener {
            val intent = Intent(requireContext(), ChooseLoginTypeActivity::class.java)
            startActivity(intent)
        }

        // Signup and login open the same activity; this launch adds EXTRA_VALUE under EXTRA_KEY,
        // and that extra is the only difference between the two.
        requireView().findViewById<TextView>(R.id.signupBtn).setOnClickListener {
            val intent = Intent(requireContext(), ChooseLoginTypeActivity::class.java)
            intent.putExtra(EXTRA_KEY, EXTRA_VALUE)
            startActivity(intent)
        }

        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            // fragmentManager is null once the fragment is detached, and the safe call then skips
            // the pop.
            fragmentManager?.popBackStack()
        }
    }

    /**
     * AVATAR_ID is the argument key for the avatar id given to EditAvatarFragment; EXTRA_KEY and
     * EXTRA_VALUE form the extra that marks the signup launch.
     */
    companion object {
        const val AVATAR_ID = "AVATAR_ID"
        const val EXTRA_KEY = "PARAM"
        const val EXTRA_VALUE = "SIGNUP"
    }


}
