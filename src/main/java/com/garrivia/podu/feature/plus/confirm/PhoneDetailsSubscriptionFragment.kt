/*
 * Collects a phone number and a mobile operator, then starts a subscription through PlusViewModel
 * using the operator's numeric code. When the confirm button is pressed, the subscription starts
 * at once if the entered number matches the profile number. Otherwise the profile phone is updated
 * first, and the AccountViewModel success observer starts the subscription afterwards. The states
 * of confirmationSMSLiveData then drive a loading dialog, navigation forward or an error dialog.
 * initViews runs before bindViewModels, and bindViewModels registers its observers before
 * requesting the profile.
 */
package com.garrivia.podu.feature.plus.confirm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.garrivia.podu.R
import com.garrivia.podu.data.states.Resource
import com.garrivia.podu.feature.account.AccountViewModel
import com.garrivia.podu.feature.plus.PlusViewModel
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.convertNumbersToArabic
import com.garrivia.podu.utils.fromHTML
import com.garrivia.podu.utils.isValidMobileNumber
import com.garrivia.podu.utils.realText
import com.garrivia.podu.utils.TOAST
import com.garrivia.podu.utils.validate
import kotlinx.android.synthetic.main.fragment_phone_info_subscription.*

class PhoneDetailsSubscriptionFragment : Fragment() {

    // Scoped to this fragment through ViewModelProviders.of(this), and created on first access.
    private val plusViewModel: PlusViewModel by lazy {
        ViewModelProviders.of(this).get(PlusViewModel::class.java)
    }

    private val accountViewModel: AccountViewModel by lazy {
        ViewModelProviders.of(this).get(AccountViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_phone_info_subscription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        bindViewModels()
    }

    private fun bindViewModels() {
        // This is the second step of the profile-update path in the click handler: once the new
        // phone is saved, the subscription starts with the current spinner selection. An index of
        // -1 means nothing is selected, so the subscription is skipped.
        accountViewModel.success.observe(viewLifecycleOwner) {
            if (spinnerNetworkOperator.selectedIndex != -1) {
                plusViewModel.subscribeWithMobileOperator(getPhoneOperatorCode(spinnerNetworkOperator.selectedIndex))
            }
        }

        accountViewModel.userProfile.observe(viewLifecycleOwner) {
            // The field is prefilled only when the profile holds a number; a null number leaves
            // the field's text unchanged.
            it.phoneNumber?.let { phone ->
                phoneField.setText(phone)
            }
        }
        accountViewModel.error.observe(viewLifecycleOwner) {
            it?.let { error ->
                DialogUtils.showErrorDialog(requireContext(), error)
                // Re-enables the field that the click handler disables while a profile update is
                // pending.
                phoneField.isEnabled = true
            }
        }

        // A loading dialog is shown for LOADING and hidden again on SUCCESS or ERROR. Any other
        // status is ignored.
        plusViewModel.confirmationSMSLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.Status.LOADING -> {
                    DialogUtils.showLoadingProgress(requireContext(), getString(R.string.str_loading))
                }
                Resource.Status.SUCCESS -> {
                    DialogUtils.hideLoadingProgress()
                    navigateToConfirmationFlow()
                }
                Resource.Status.ERROR -> {
                    DialogUtils.hideLoadingProgress()
                    DialogUtils.showErrorDialog(requireContext(), it.messageError)
                    // The user can then edit the number and try again.
                    phoneField.isEnabled = true
                }
                else -> {

                }
            }
        }

        // Called after the observers are registered, so the loaded profile reaches the prefill
        // observer.
        accountViewModel.getUserProfile()
    }

    private fun navigateToConfirmationFlow() {
        // Passes the spinner position, not the operator code, to the next destination.
        view?.findNavController()?.navigate(
            R.id.action_phoneDetailsSubscriptionFragment_to_confirmSubcriptionFragment,
            bundleOf(
                "SELECTED_OPERATOR_POSITION_KEY" to
                    spinnerNetworkOperator.selectedIndex
            )
        )
    }

    private fun initViews() {
        spinnerNetworkOperator.apply {
            lifecycleOwner = this@PhoneDetailsSubscriptionFragment
            setItems(R.array.mobile_operators)
            // Takes the code at the same position from mobile_operators_codes and inserts it twice
            // into the terms text, so both arrays must keep the same order and length.
            setOnSpinnerItemSelectedListener<String> { _, _, pos, _ ->
                val mobileOperatorCodes = resources.getStringArray(R.array.mobile_operators_codes)

                tvSubscriptionTerms.text = getString(
                    R.string.subscription_terms_etisalat,
                    mobileOperatorCodes.asList()[pos],
                    mobileOperatorCodes.asList()[pos]
                ).convertNumbersToArabic().fromHTML()
            }
        }
        tvPhoneNetworkTitle.text = tvPhoneNetworkTitle.text.toString().convertNumbersToArabic()
        tvPhoneNumberTitle.text = tvPhoneNumberTitle.text.toString().convertNumbersToArabic()
        tvPhoneStartNumbers.text = tvPhoneStartNumbers.text.toString().convertNumbersToArabic()

        btnConfirmSubscribe.setOnClickListener {
            // Because && short-circuits, the operator check and its toast run only once the phone
            // number is valid.
            if (phoneField.validate(String::isValidMobileNumber, resources.getString(R.string.error_message_phone))
                && validateSelectedOperator()
            ) {
                // Ensures a leading zero so the number compares with the stored profile number,
                // e.g. "1012345678" becomes "01012345678" while "01012345678" stays unchanged.
                val phoneNumber = if (phoneField.realText().startsWith("0"))
                    phoneField.realText() else "0" + phoneField.realText()


                // If the numbers differ, the profile is saved first and the field stays disabled
                // until the success or error observer acts.
                if (phoneNumber == accountViewModel.userProfile.value?.phoneNumber) {
                    plusViewModel.subscribeWithMobileOperator(getPhoneOperatorCode(spinnerNetworkOperator.selectedIndex))
                } else {
                    accountViewModel.updateProfileField("phone", phoneNumber)
                    phoneField.isEnabled = false
                }
            }
        }
    }

    private fun validateSelectedOperator(): Boolean {
        // Shows a toast when the index is -1 and reports that result as false.
        return (spinnerNetworkOperator.selectedIndex != -1).also { valid ->
            if (!valid) {
                TOAST(R.string.str_mobile_network_operator_must_be_selected)
            }
        }
    }

    // Returns the MCC + MNC code of the selected operator, or -1 if unknown
    private fun getPhoneOperatorCode(selectedOperatorIndex: Int): Int {
        // Matches by the operator's display text, not by its position. For example, an entry equal
        // to the operator_we string gives 60204. The index must be valid, and both callers check
        // for -1 first.
        val arrayOperators = resources.getStringArray(R.array.mobile_operators)
        val selectedOperator = arrayOperators.asList()[selectedOperatorIndex]
        return when (selectedOperator) {
            getString(R.string.operator_vodafone) -> 60202
            getString(R.string.operator_we) -> 60204
            getString(R.string.operator_etisalat) -> 60203
            getString(R.string.operator_orange) -> 60201
            else -> -1
        }
    }

    companion object {
        const val ETISALAT_POSITION = 2
    }

}
