// Stand-in for the PayTabs payment SDK entry points (not served by any registry): no payment screen, every payment answers cancelled.
package com.payment.paymentsdk

import android.app.Activity
import com.payment.paymentsdk.integrationmodels.PaymentSdkApms
import com.payment.paymentsdk.integrationmodels.PaymentSdkBillingDetails
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.integrationmodels.PaymentSdkLanguageCode
import com.payment.paymentsdk.integrationmodels.PaymentSdkShippingDetails
import com.payment.paymentsdk.sharedclasses.interfaces.CallbackPaymentInterface

class PaymentSdkActivity {
    companion object {
        @JvmStatic
        fun startAlternativePaymentMethods(
            context: Activity,
            ptConfigData: PaymentSdkConfigurationDetails,
            callback: CallbackPaymentInterface
        ) {
            // Reports cancel before returning, while the SDK reports only after its screen closes.
            callback.onPaymentCancel()
        }
    }
}

/**
 * Arguments are ignored and build gives an empty configuration, while the SDK builder keeps these
 * values.
 */
class PaymentSdkConfigBuilder(
    profileId: String,
    serverKey: String,
    clientKey: String,
    amount: Double,
    currencyCode: String
) {

    fun setCartDescription(cartDescription: String) = this
    fun setLanguageCode(languageCode: PaymentSdkLanguageCode?) = this
    fun setMerchantCountryCode(merchantCountryCode: String) = this
    fun setCartId(cartId: String) = this
    fun showBillingInfo(show: Boolean) = this
    fun showShippingInfo(show: Boolean) = this
    fun forceShippingInfo(force: Boolean) = this
    fun setBillingData(billingData: PaymentSdkBillingDetails) = this
    fun setShippingData(shippingData: PaymentSdkShippingDetails) = this
    fun setScreenTitle(screenTitle: String) = this
    fun setAlternativePaymentMethods(apms: List<PaymentSdkApms>) = this

    fun build() = PaymentSdkConfigurationDetails()
}
