/*
 * Shows a list of payment options, keeps the one the adapter reports as chosen, and when the
 * subscribe button is tapped sends that choice down one of three paths. Mobile balance navigates
 * to a phone-details screen. Card asks the account view model whether the email is activated, and
 * the observed result leads to email confirmation, an error dialog, or the hosting activity's
 * billing flow. The two alternative methods open the payment SDK activity with a configuration
 * built from the navigation arguments. The host activity must implement BillingDelegate, and every
 * billing path ends by navigating to the success screen.
 */
package com.garrivia.podu.feature.plus.payment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import com.garrivia.podu.R
import com.garrivia.podu.data.DataManager
import com.garrivia.podu.data.states.Resource
import com.garrivia.podu.feature.account.AccountViewModel
import com.garrivia.podu.feature.plus.BillingDelegate
import com.garrivia.podu.utils.DialogUtils
import com.garrivia.podu.utils.redirectToLogin
import com.payment.paymentsdk.PaymentSdkActivity
import com.payment.paymentsdk.PaymentSdkConfigBuilder
import com.payment.paymentsdk.integrationmodels.PaymentSdkApms
import com.payment.paymentsdk.integrationmodels.PaymentSdkBillingDetails
import com.payment.paymentsdk.integrationmodels.PaymentSdkError
import com.payment.paymentsdk.integrationmodels.PaymentSdkLanguageCode
import com.payment.paymentsdk.integrationmodels.PaymentSdkShippingDetails
import com.payment.paymentsdk.integrationmodels.PaymentSdkTransactionDetails
import com.payment.paymentsdk.sharedclasses.interfaces.CallbackPaymentInterface
import java.util.Locale

/**
 * Implements PaymentMethodCallback so the adapter can report taps, and CallbackPaymentInterface so
 * the payment SDK can return its results here.
 */
class PaymentMethodFragment : Fragment(), PaymentMethodCallback, CallbackPaymentInterface {

    private val accountViewModel: AccountViewModel by lazy {
        ViewModelProviders.of(this).get(AccountViewModel::class.java)
    }

    private val args: PaymentMethodFragmentArgs by navArgs()

    private lateinit var billingDelegate: BillingDelegate

    /**
     * Stays null until the adapter calls onPaymentMethod, and while it is null the subscribe
     * button does nothing.
     */
    private var selectedPayment: Payment? = null
    private var phoneNumber: String? = null

    /**
     * Filled from the observed user profile and empty until that profile arrives.
     */
    private var userName: String = ""
    private var email: String = ""

    private val TAG_PAYTABS = "PAYTABS"

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host is cast here so that a host without BillingDelegate fails at attach, with
            // the context in the message, rather than later when billing starts.
            billingDelegate = context as BillingDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException("$context Must implement BillingDelegate")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // bindViewModels also requests the profile, so each time a view is created another request
        // is made on top of this one.
        accountViewModel.getUserProfile()

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_payment_method, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The observers are tied to viewLifecycleOwner, so they are removed with the view and
        // registered again when the view is recreated.
        bindViewModels()

        accountViewModel.userProfile.observe(viewLifecycleOwner) { data ->
            userName = data.username
            email = data.email
            phoneNumber = data.phoneNumber
        }


        val payments = arrayListOf(
                PaymentMethod(
                        R.drawable.ic_card,
                        R.string.pay_by_card,
                        Payment.CARD
                ),
                PaymentMethod(
                        R.drawable.ic_fawry,
                        R.string.pay_by_fawry,
                        Payment.FAWRY
                ),
                PaymentMethod(
                        R.drawable.ic_aman,
                        R.string.pay_by_aman,
                        Payment.AMAN
                )
        )
        // The entry is inserted at index 1, giving the order card, mobile balance, FAWRY, AMAN;
        // without the flag the list has three entries.
        if (args.isMobileBalanceAvailable) {
            payments.add(
                    1, PaymentMethod(
                    R.drawable.ic_mobile_balance,
                    R.string.str_pay_by_mobile_balance,
                    Payment.MOBILE_BALANCE
            )
            )
        }
        view.findViewById<RecyclerView>(R.id.methodsRecyclerView).adapter =
                PaymentMethodAdapter(
                        payments, this
                )

        view.findViewById<TextView>(R.id.btnSubscribe).setOnClickListener { clickedView ->
            selectedPayment?.let {
                when (it) {
                    Payment.MOBILE_BALANCE -> {
                        clickedView?.findNavController()?.navigate(R.id.action_paymentMethodFragment_to_phoneDetailsSubscriptionFragment)
                    }

                    Payment.CARD -> {
                        // Billing does not start here; it continues in the emailActivatedLiveData
                        // observer once the check resolves.
                        accountViewModel.checkIfMailIsActivated()
                    }

                    Payment.FAWRY -> {
                        startAlternativePaymentFlow(PaymentSdkApms.FAWRY)
                    }
                    Payment.AMAN -> {
                        startAlternativePaymentFlow(PaymentSdkApms.AMAN)
                    }
                }
            }
        }
    }

    override fun onPaymentMethod(payment: Payment) {
        selectedPayment = payment
    }

    /**
     * Builds the payment SDK configuration with fixed billing and shipping data.
     */
    private fun getConfig(): PaymentSdkConfigBuilder {
        // Only "ar" selects Arabic, and any other language, for example "fr", falls back to EN.
        val local = Locale.getDefault().language
        var language: PaymentSdkLanguageCode? = null
        if (local == "ar")
            language = PaymentSdkLanguageCode.AR
        else language = PaymentSdkLanguageCode.EN
        // The navigation amount is converted to a Double and charged in EGP.
        val amount = args.amount

        val shippingDetails = PaymentSdkShippingDetails(
                "Cairo", "EG", "contact@merchant.example", "Sample Merchant",
                "01000000000", "state", "address street", "zip"
        )

        val billingDetails = PaymentSdkBillingDetails(
                "Cairo", "EG", "contact@merchant.example", "Sample Merchant",
                "01000000000", "state", "address street", "zip"
        )

        // The builder is returned unbuilt so callers can add settings before build(). The billing
        // and shipping forms are hidden, and the fixed details above are supplied in their place.
        return PaymentSdkConfigBuilder(
                "YOUR_PROFILE_ID", "YOUR_SERVER_KEY", "YOUR_CLIENT_KEY",
                amount.toDouble(), "EGP"
        )
                .setCartDescription("cart description")
                .setLanguageCode(language)
                .setMerchantCountryCode("EG")
                .setCartId("1")
                .showBillingInfo(false)
                .showShippingInfo(false)
                .forceShippingInfo(false)
                .setBillingData(billingDetails)
                .setShippingData(shippingDetails)
                .setScreenTitle(" ")

    }

    private fun startAlternativePaymentFlow(paymentMethod: PaymentSdkApms) {
        // Restricts the SDK screen to the single alternative method that was chosen.
        val configuration = getConfig().setAlternativePaymentMethods(listOf(paymentMethod)).build()
        PaymentSdkActivity.startAlternativePaymentMethods(requireActivity(), configuration, this)
    }

    /**
     * The SDK outcomes are only logged under TAG_PAYTABS. Nothing here navigates or calls the
     * billing delegate.
     */
    override fun onError(error: PaymentSdkError) {
        Log.d(TAG_PAYTABS, "onError: $error")

    }

    override fun onPaymentCancel() {
        Log.d(TAG_PAYTABS, "onPaymentCancel:")
    }

    /**
     * On payment Finish callback
     */
    override fun onPaymentFinish(paymentSdkTransactionDetails: PaymentSdkTransactionDetails) {
        Log.d(TAG_PAYTABS, "onPaymentFinish: $paymentSdkTransactionDetails")

    }

    private fun bindViewModels() {
        accountViewModel.emailActivatedLiveData.observe(viewLifecycleOwner) { networkState ->
            when (networkState.status) {
                Resource.Status.LOADING -> {
                    DialogUtils.showLoadingProgress(requireContext(), getString(R.string.str_loading))
                }

                Resource.Status.ERROR -> {
                    DialogUtils.hideLoadingProgress()

                    // The exact message "NOT_ACTIVE" separates an unverified email, which leads to
                    // confirmation, from other errors, whose message is shown as is.
                    if (networkState.messageError == "NOT_ACTIVE") {
                        view?.findNavController()
                                ?.navigate(R.id.action_paymentMethodFragment_to_confirmEmailFragment)
                    } else {
                        DialogUtils.showErrorDialog(requireContext(), networkState.messageError)
                    }
                }

                Resource.Status.SUCCESS -> {
                    DialogUtils.hideLoadingProgress()

                    // A result of -1 means getUserIdOrLogoutUser has already requested the profile
                    // from the network, and the userProfileNetwork observer below continues
                    // billing.
                    val userId = getUserIdOrLogoutUser()
                    if (userId != -1)
                        billingDelegate.startBillingFlow(userId, args.cardSKU) {
                            view?.findNavController()
                                    ?.navigate(R.id.action_paymentMethodFragment_to_paymentSuccessFragment)
                        }
                }
            }
        }

        // Second route into billing, used when the id had to be fetched from the network. On error
        // the user is sent to login, on success billing starts with the fetched id, which may be
        // null, and loading is ignored.
        accountViewModel.userProfileNetwork.observe(viewLifecycleOwner){ networkState ->
            when (networkState.status) {
                Resource.Status.ERROR -> {
                    requireActivity().redirectToLogin()
                }
                Resource.Status.SUCCESS -> {
                    billingDelegate.startBillingFlow(networkState.data?.id, args.cardSKU) {
                        view?.findNavController()
                                ?.navigate(R.id.action_paymentMethodFragment_to_paymentSuccessFragment)
                    }
                }
                else -> {}
            }
        }

        accountViewModel.getUserProfile()

    }

    /**
     * Resolves the id in this order: the cached profile, then DataManager, then a network request.
     * For example, with a null profile id and DataManager returning 42, the result is 42. If
     * DataManager returns -1, a network fetch is started and -1 is returned.
     */
    private fun getUserIdOrLogoutUser(): Int {
        var userId = accountViewModel.userProfile.value?.id
        if (userId == null || userId == -1)
            userId = DataManager.getUserId()

        if (userId == -1) {
            accountViewModel.getUserProfileNetwork()
            return -1
        }
        return userId

    }
}
