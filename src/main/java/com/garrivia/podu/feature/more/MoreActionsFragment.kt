/*
 * Builds the "more" screen, whose cards differ for guests and logged-in users. On the first view
 * creation, bindViewModel subscribes to the account view model's user type, profile and error
 * streams and to the shared Plus status, then asks for the user type. "FREE_USER" binds the common
 * cards plus a sign-up card, while "LOGGED_USER" requests the profile and adds a logout header
 * action and a notification options card. Profile and Plus status updates both end in
 * initUserTypeViews, so the account label and Plus banner follow whichever arrives last. Confirmed
 * logout and any view-model error both go through navigateToSplashScreen, which clears session
 * data and finishes the task's activities.
 */
package com.garrivia.podu.feature.more

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.garrivia.podu.PoduApplication
import com.garrivia.podu.R
import com.garrivia.podu.data.local.SharedPref
import com.garrivia.podu.data.local.db.entities.UserProfileEntity
import com.garrivia.podu.data.models.SubscriptionDetails
import com.garrivia.podu.data.models.UserSubscriptionTypes
import com.garrivia.podu.feature.account.AccountFragment
import com.garrivia.podu.feature.account.AccountViewModel
import com.garrivia.podu.feature.choose_login_type.ChooseLoginTypeActivity
import com.garrivia.podu.feature.more.notification_options.NotificationOptionsFragment
import com.garrivia.podu.feature.navigation.NavigationDelegate
import com.garrivia.podu.feature.plus.SubscribePlusActivity
import com.garrivia.podu.feature.splash.SplashActivity
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.loadImageFromUrl
import com.garrivia.podu.utils.openWebPage
import com.garrivia.podu.utils.visible
import com.garrivia.podu.utils.LangUtils
import com.garrivia.podu.utils.PlusUserUtils
import kotlinx.android.synthetic.main.fragment_more_options.view.*

class MoreActionsFragment : Fragment() {

    // Because mainView is cached, onViewCreated can run again for the same view when the fragment
    // comes back; this flag makes views bind and observers register only once, since observing
    // with the fragment as owner would otherwise stack duplicate observers.
    private var isCreatedBefore = false

    // Scoped to this fragment and created on first access, which happens in initViews during the
    // first onViewCreated.
    private val accountViewModel: AccountViewModel by lazy {
        ViewModelProviders.of(this).get(AccountViewModel::class.java)
    }

    // The inflated view is kept and returned on every onCreateView, so listeners and card content
    // set once stay in place across view recreation.
    private var mainView: View? = null
    private lateinit var navigationDelegate: NavigationDelegate

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_more_options, container, false)
        }
        return mainView
    }

    // The host activity must implement NavigationDelegate; any other host fails here with a
    // ClassCastException naming the context, before the cards can use navigationDelegate.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            navigationDelegate = context as NavigationDelegate
        } catch (e: Exception) {
            throw ClassCastException("$context Must implement NavigationDelegate")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isCreatedBefore) {
            isCreatedBefore = true
            initViews()
            bindViewModel()
        }
    }

    private fun bindViewModel() {
        // Observed with the fragment as lifecycle owner, matching the cached view. Any value other
        // than the two literal strings binds no cards at all.
        accountViewModel.userType.observe(this) {
            if (it == "FREE_USER") {
                showCards()
                initSignUpCard()
                requireView().headerLayout.controlIcon(false)
            } else if (it == "LOGGED_USER") {
                // The fetched profile is not returned here; it arrives through the userProfile
                // observer below.
                accountViewModel.getUserProfile()
                showCards()
                bindLogoutCard()
                bindNotificationOptionsCard()
            }
        }
        accountViewModel.userProfile.observe(this) {
            initUserProfileViews(it)
        }
        // Any error emission, whatever its content, logs the user out and restarts at the splash
        // screen.
        accountViewModel.error.observe(this) {
            navigateToSplashScreen()
        }
        // Shared status, which navigateToSplashScreen resets to null; a null value falls into the
        // free branch of initUserTypeViews.
        PlusUserUtils.userPlusStatus.observe(this){
            initUserTypeViews(it)
        }
        // Requested after all observers are registered, so the answer reaches the observers above.
        accountViewModel.checkUserType()
    }

    private fun initSignUpCard() {
        requireView().freeUserDetailsContainer.visible()
        // The span runs from 0 to the full length, so the whole label is underlined; the same
        // applies to the sign-up label.
        requireView().tvLogin.text = SpannableString.valueOf(getString(R.string.str_login_profile)).apply {
            setSpan(UnderlineSpan(), 0, this.length, 0)
        }
        requireView().tvSignup.text = SpannableString.valueOf(getString(R.string.str_btn_sign_up_profile)).apply {
            setSpan(UnderlineSpan(), 0, this.length, 0)
        }
        // A tap anywhere on the container opens the login chooser with PARAM set to "SIGNUP",
        // whichever label was tapped.
        requireView().freeUserDetailsContainer.setOnClickListener {
            val intent = Intent(requireContext(), ChooseLoginTypeActivity::class.java)
            intent.putExtra(
                "PARAM",
                "SIGNUP"
            )
            startActivity(intent)
        }
    }

    private fun initUserProfileViews(profile: UserProfileEntity?) {
        // A null profile leaves the views as they were, and userDetailsContainer stays hidden
        // unless already shown.
        if (profile == null) return
        requireView().userDetailsContainer.visible()
        requireView().ivAvatar.loadImageFromUrl(profile.avatar?.avatar_url)
        requireView().tvUserName.text = profile.username
        // Reapplies the current Plus status because the profile can arrive after the status
        // observer has already fired.
        initUserTypeViews(PlusUserUtils.userPlusStatus.value)
    }

    private fun initUserTypeViews(userSubscriptionDetails: SubscriptionDetails?) {
        // Both Plus states show the Plus label without a banner. A null status or any other type
        // shows the free label in white and a banner that opens SubscribePlusActivity.
        when (userSubscriptionDetails?.userSubscriptionType) {
            UserSubscriptionTypes.PLUS_ACTIVE -> {
                requireView().tvAccountType.text = getString(R.string.text_acc_type_plus)
                requireView().tvAccountType.setTextColor(ContextCompat.getColor(requireContext(), R.color.subscribed_text_color))
                requireView().plusBannerContainer.gone()
            }
            UserSubscriptionTypes.PLUS_INACTIVE -> {
                requireView().tvAccountType.text = getString(R.string.text_acc_type_plus)
                requireView().tvAccountType.setTextColor(ContextCompat.getColor(requireContext(), R.color.subscribed_text_color))
                requireView().plusBannerContainer.gone()
            }
            else -> {
                requireView().tvAccountType.text = getString(R.string.text_acc_type_free)
                requireView().tvAccountType.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                requireView().plusBannerContainer.visible()
                requireView().plusBannerContainer.setOnClickListener {
                    startActivity(Intent(context, SubscribePlusActivity::class.java))
                }
            }
        }
    }

    // Common to both user types; logged-in users additionally get the logout action and
    // notification options card from bindViewModel.
    private fun showCards() {
        bindProfileCard()
        bindAdvertiseCard()
        bindBePodcasterCard()
        bindContactUsCard()
        bindRateUsCard()
        bindLangGuestCard()
    }

    private fun bindProfileCard() {
        requireView().userDetailsContainer.setOnClickListener {
            navigationDelegate.changeFragment(AccountFragment(), true)
        }
    }

    private fun bindAdvertiseCard() {
        requireView().advertiseBtn.apply {
            setIcon(R.drawable.megaphone)
            setTitle(R.string.str_advertise_label)
            setAction {
                // Through the nullable activity, so a tap while detached does nothing.
                activity?.openWebPage("https://app.example/contact/advertise-with-us")
            }
        }
    }

    private fun bindBePodcasterCard() {
        requireView().bePodcasterBtn.apply {
            setIcon(R.drawable.microphone_black_shape)
            setTitle(R.string.str_be_podcaster_label)
            setAction {
                activity?.openWebPage("https://app.example/contact/be-podcaster")
            }
        }
    }

    private fun bindContactUsCard() {
        requireView().contactUsBtn.apply {
            setIcon(R.drawable.contact_us)
            setTitle(R.string.str_contact_us_label)
            setAction {
                activity?.openWebPage("https://app.example/contact/us")
            }
        }
    }

    private fun bindRateUsCard() {
        requireView().rateUsBtn.apply {
            setIcon(R.drawable.ic_star)
            setTitle(R.string.str_rate_us_label)
            setAction {
                openPlayStore()
            }
        }
    }

    private fun bindNotificationOptionsCard() {
        requireView().notificationOptionsBtn.apply {
            visible()
            setIcon(R.drawable.ic_notifications_24px)
            setTitle(R.string.str_notification_options_title)
            // The arrow follows reading direction: left for Arabic, right for everything else.
            setArrowIcon(
                if (LangUtils.getCurrentLang() == LangUtils.LanguageType.Arabic) R.drawable.ic_keyboard_arrow_left_white_24dp
                else R.drawable.ic_keyboard_arrow_right_white_24dp
            )
            setAction {
                // This screen is opened with a back stack entry and without animation.
                navigationDelegate.changeFragment(NotificationOptionsFragment(), true, withAnimation = false)
            }
            hasDividerView(false)
        }
    }

    private fun bindLogoutCard() {
        // The header icon opens a confirmation dialog; only the positive button logs out, and the
        // negative button just closes it.
        requireView().headerLayout.setHeaderCustomIconWithAction(R.drawable.ic_logout_1, true) {
            AlertDialog.Builder(requireContext()).apply {
                setTitle(R.string.str_logout)
                setMessage(getString(R.string.str_logout_confirmation_message))
                setPositiveButton(
                    R.string.str_logout_confirmation_yes
                ) { _, _ ->
                    navigateToSplashScreen()
                }
                setNegativeButton(
                    R.string.str_logout_confirmation_no
                ) { _, _ -> }
            }.show()
        }
    }

    // Starts the splash screen first, then clears saved logins, finishes this activity and those
    // below it in the task, clears app-level data, and posts a null Plus status. postValue
    // delivers asynchronously, so observers see the reset later.
    private fun navigateToSplashScreen() {
        startActivity(Intent(activity, SplashActivity::class.java))
        SharedPref.logoutAllPlatforms()
        activity?.finishAffinity()
        PoduApplication.clearSavedData()
        PlusUserUtils.userPlusStatus.postValue(null)
    }

    // Offers the other language: Arabic shows the English option, any other language shows the
    // Arabic option. Switching clears history and falls back to the application context when the
    // fragment has no activity.
    private fun bindLangGuestCard() {
        requireView().langBtn.apply {
            setIcon(R.drawable.translation)
            when (LangUtils.getCurrentLang()) {
                LangUtils.LanguageType.Arabic -> {
                    setTitle(R.string.text_lang_english)
                    setArrowIcon(R.drawable.ic_keyboard_arrow_left_white_24dp)
                    setAction {
                        LangUtils.switchLanguage(
                            activity?.baseContext ?: PoduApplication.app,
                            LangUtils.LanguageType.English,
                            clearHistory = true
                        )
                    }
                }
                else -> {
                    setTitle(R.string.text_lang_arabic_force)
                    setAction {
                        LangUtils.switchLanguage(
                            activity?.baseContext ?: PoduApplication.app,
                            LangUtils.LanguageType.Arabic,
                            clearHistory = true
                        )
                    }
                    setArrowIcon(R.drawable.ic_keyboard_arrow_right_white_24dp)
                }
            }
            hasDividerView(true)
        }
    }

    // Tries the store app's market URI first; if no activity can handle it, the caught
    // ActivityNotFoundException falls back to the web store page. An exception from the fallback
    // is not caught.
    private fun openPlayStore() {
        try {
            startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.garrivia.podu")
            ))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.garrivia.podu")
            ))
        }
    }

    // Only triggers the user type check; bindViewModel triggers it again once its observers are
    // registered.
    private fun initViews() {
        accountViewModel.checkUserType()
    }
}
