/*
 * Confirms a mobile-operator subscription with an SMS code. It also lets the user ask for the code
 * again, which is then blocked by a countdown. onViewCreated wires the views first, then registers
 * the observers and requests the user profile, whose phone number fills the subtitle and picks the
 * operator code sent with the confirmation. The subscribe result either re-enables the code field
 * for another try or navigates to the payment success screen. Every resend result, success or
 * error, starts a 61-second timer that disables the resend button until it finishes. The timer is
 * held in a field so onDestroyView can cancel it.
 */
package com.garrivia.podu.feature.plus.confirm

import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.garrivia.podu.R
import com.garrivia.podu.feature.account.AccountViewModel
import com.garrivia.podu.feature.plus.PlusViewModel
import com.garrivia.podu.data.states.Resource
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.convertNumbersToArabic
import com.garrivia.podu.utils.fromHTML
import com.garrivia.podu.utils.gone
import com.garrivia.podu.utils.realText
import com.garrivia.podu.utils.setOnSafeClickListener
import com.garrivia.podu.utils.validate
import com.garrivia.podu.utils.visible
import kotlinx.android.synthetic.main.fragment_confirm_subscription.*

class ConfirmSubscriptionFragment : Fragment() {
    // Latest resend countdown, reassigned by each showCounterToRetry call.
    private var timer: CountDownTimer? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_confirm_subscription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        bindViewModels()
    }

    private fun bindViewModels() {
        // Each profile emission rebuilds the subtitle around the phone number, then converts its
        // digits with convertNumbersToArabic.
        accountViewModel.userProfile.observe(viewLifecycleOwner, Observer { userProfileEntity ->
            tvCodeSubtitle.text =
                getString(R.string.str_we_have_sent_you_an_sms_on_2_s, userProfileEntity.phoneNumber)
                    .fromHTML()
            tvCodeSubtitle.text = tvCodeSubtitle.text.toString().convertNumbersToArabic()
        })

        // A null error emission is ignored, so no empty dialog is shown.
        accountViewModel.error.observe(viewLifecycleOwner, Observer {
            it?.let {
                DialogUtils.showErrorDialog(requireContext(), it)
            }
        })

        // ERROR re-enables the code field that the confirm click disabled, so the user can correct
        // the code and submit again.
        plusViewModel.subscribeLiveData.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Resource.Status.ERROR -> {
                    DialogUtils.hideLoadingProgress()
                    DialogUtils.showErrorDialog(requireContext(), it.messageError)
                    this.confirmationCodeField.isEnabled = true
                }
                Resource.Status.LOADING -> DialogUtils.showLoadingProgress(
                    requireContext(),
                    getString(R.string.str_loading)
                )
                Resource.Status.SUCCESS -> {
                    DialogUtils.hideLoadingProgress()
                    showPurchaseDoneFlow()
                }
            }
        })

        // Both ERROR and SUCCESS start the countdown, so a failed resend also locks the button for
        // the full period.
        plusViewModel.resendCodeLiveData.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Resource.Status.ERROR -> {
                    DialogUtils.hideLoadingProgress()
                    DialogUtils.showErrorDialog(requireContext(), it.messageError)
                    showCounterToRetry()
                }
                Resource.Status.LOADING -> DialogUtils.showLoadingProgress(
                    requireContext(),
                    getString(R.string.str_loading)
                )
                Resource.Status.SUCCESS -> {
                    DialogUtils.hideLoadingProgress()
                    DialogUtils.showSuccessDialog(requireContext(),getString(R.string.str_resend_code_success))
                    showCounterToRetry()
                }
            }
        })

        // Called after the observers are registered, so the observer above receives the loaded
        // profile.
        accountViewModel.getUserProfile()
    }

    private fun showCounterToRetry() {
        // Total 61,000 ms with 1,000 ms ticks. The first tick reads just under 61,000, so integer
        // division (e.g. 60998 / 1000 = 60) shows 60, then counts down.
        timer = object : CountDownTimer(60 * 1000 + 1000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                tvResendCodeCounter.text =
                    getString(R.string.try_again_after_60, millisUntilFinished / 1000)
            }

            // Unlocks the resend button and hides the counter once the countdown runs out.
            override fun onFinish() {
                controlResendButtonState(true)
                timer?.cancel()
                tvResendCodeCounter.gone()
            }
        }
        timer?.start()
        controlResendButtonState(false)
        tvResendCodeCounter.visible()
    }

    // Enabled means white text and clickable. Disabled means explore_button_color text and not
    // clickable.
    private fun controlResendButtonState(isEnabled: Boolean) {
        if (isEnabled) {
            btnResendCode.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            btnResendCode.isEnabled = true
        } else {
            btnResendCode.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.explore_button_color
                )
            )
            btnResendCode.isEnabled = false
        }
    }

    private fun showPurchaseDoneFlow() {
        // If the view is already gone, navigation is skipped.
        view?.findNavController()
            ?.navigate(R.id.action_confirmSubcriptionFragment_to_paymentSuccessFragment)
    }

    // Scoped to this fragment and created on first access, which happens in initViews or
    // bindViewModels.
    private val plusViewModel by lazy {
        ViewModelProviders.of(this).get(PlusViewModel::class.java)
    }

    private val accountViewModel by lazy {
        ViewModelProviders.of(this).get(AccountViewModel::class.java)
    }

    private fun initViews() {
        tvCodeTitle.text = tvCodeTitle.text.toString().convertNumbersToArabic()
        btnConfirmSubscribe.setOnClickListener {
            // Accepts only a code of exactly SMS_VERIFICATION_SIZE (6) characters. The length > 0
            // test is covered by that. When validation fails, no request is sent.
            if (this.confirmationCodeField.validate(
                    validator = { s -> ((s.length > 0) && (s.length == SMS_VERIFICATION_SIZE)) },
                    message = getString(R.string.error_message_empty_field)
                )
            ) {
                // Reads the profile's current value. If the profile has not loaded yet, the empty
                // phone gives operator code 0.
                plusViewModel.confirmSubscriptionWithOperator(
                    this.confirmationCodeField.realText(), phoneOperatorCode = getPhoneOperatorCode(
                        accountViewModel.userProfile.value?.phoneNumber ?: ""
                    )
                )
                // Stays disabled until the subscribe observer gets ERROR. SUCCESS navigates away
                // instead.
                this.confirmationCodeField.isEnabled = false
            }
        }

        // The button starts enabled and is locked only by the countdown.
        controlResendButtonState(true)
        btnResendCode.text = SpannableString.valueOf(getString(R.string.resend_code)).apply {
            setSpan(UnderlineSpan(), 0, length, 0)
        }

        // Hides any old counter while the request runs. The resend observer shows it again with a
        // new countdown.
        btnResendCode.setOnSafeClickListener {
            plusViewModel.resendCodeToUser()
            tvResendCodeCounter.gone()
        }

        // The position indexes mobile_operators_codes. An index outside that array makes get
        // throw.
        val selectedOperatorPosition = arguments?.getInt(SELECTED_OPERATOR_POSITION_KEY) ?: 0
        val selectedOperatorCode = resources.getStringArray(R.array.mobile_operators_codes).asList().get(selectedOperatorPosition)
        // The same operator code fills both placeholders. Digits are converted before the HTML is
        // parsed.
        tvSubscriptionTerms.text =
            getString(R.string.subscription_terms_etisalat, selectedOperatorCode, selectedOperatorCode)
                .convertNumbersToArabic().fromHTML()
    }

    // Maps the phone number prefix to the operator code, 0 when unknown
    private fun getPhoneOperatorCode(phone: String): Int {
        var operatorCode = 0
        // Needs at least 4 characters, though only the first 3 are compared. For example,
        // "01012345678" has prefix "010" and gives 60202, while a 3-character phone such as "015"
        // returns 0.
        if (phone.length >= 4) {
            val prefix = phone.subSequence(0, 3)
            when (prefix) {
                "015" -> {
                    operatorCode = 60204
                }
                "012" -> {
                    operatorCode = 60201
                }
                "010" -> {
                    operatorCode = 60202
                }
                "011" -> {
                    operatorCode = 60203
                }
            }
        }
        return operatorCode

    }

    companion object {
        /**
         * The callers put the operator position under this public key in the fragment arguments.
         */
        private const val SMS_VERIFICATION_SIZE = 6
        const val SELECTED_OPERATOR_POSITION_KEY = "SELECTED_OPERATOR_POSITION_KEY"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onTick writes to views, so the timer must not outlive the fragment's view. It runs on
        // while the app is in the background; cancelling skips onFinish.
        timer?.cancel()
    }
}
